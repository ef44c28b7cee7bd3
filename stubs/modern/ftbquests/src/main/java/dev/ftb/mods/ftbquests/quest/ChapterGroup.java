// Stand-in for FTB Quests' chapter group.
package dev.ftb.mods.ftbquests.quest;

public class ChapterGroup {
    public final long id;
    public final BaseQuestFile file;

    public ChapterGroup(long id, BaseQuestFile file) {
        this.id = id;
        this.file = file;
    }
}
