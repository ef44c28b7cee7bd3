// Stand-in for FTB Quests' chapter: a title and subtitle lines.
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.List;

public class Chapter extends QuestObjectBase {
    public final BaseQuestFile file;
    public final ChapterGroup group;
    private final List<String> rawSubtitle = new ArrayList<>();

    public Chapter(long id, BaseQuestFile file, ChapterGroup group) {
        super(id);
        this.file = file;
        this.group = group;
    }

    @Override
    public QuestObjectType getObjectType() {
        return QuestObjectType.CHAPTER;
    }

    @Override
    public Chapter getQuestChapter() {
        return this;
    }

    public List<String> getRawSubtitle() {
        return rawSubtitle;
    }
}
