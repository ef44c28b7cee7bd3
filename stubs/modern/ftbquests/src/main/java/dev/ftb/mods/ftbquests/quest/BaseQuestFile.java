// Stand-in for FTB Quests' quest file base type.
package dev.ftb.mods.ftbquests.quest;

public class BaseQuestFile {
}
