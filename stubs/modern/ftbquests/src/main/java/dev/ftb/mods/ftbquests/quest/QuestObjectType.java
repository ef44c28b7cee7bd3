// Stand-in for FTB Quests' quest object types, named by their ids.
package dev.ftb.mods.ftbquests.quest;

import java.util.Locale;

public enum QuestObjectType {
    CHAPTER, QUEST, TASK, REWARD;

    public String getId() {
        return name().toLowerCase(Locale.ROOT);
    }
}
