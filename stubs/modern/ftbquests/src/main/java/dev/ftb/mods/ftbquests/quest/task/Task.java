// Stand-in for FTB Quests' task, part of a quest.
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObjectBase;
import dev.ftb.mods.ftbquests.quest.QuestObjectType;

public class Task extends QuestObjectBase {
    private final Quest quest;

    public Task(long id, Quest quest) {
        super(id);
        this.quest = quest;
    }

    @Override
    public QuestObjectType getObjectType() {
        return QuestObjectType.TASK;
    }

    public Quest getQuest() {
        return quest;
    }

    @Override
    public Chapter getQuestChapter() {
        return quest.getQuestChapter();
    }
}
