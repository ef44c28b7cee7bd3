// Stand-in for FTB Quests' reward, part of a quest.
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObjectBase;
import dev.ftb.mods.ftbquests.quest.QuestObjectType;

public class Reward extends QuestObjectBase {
    private final Quest quest;

    public Reward(long id, Quest quest) {
        super(id);
        this.quest = quest;
    }

    @Override
    public QuestObjectType getObjectType() {
        return QuestObjectType.REWARD;
    }

    public Quest getQuest() {
        return quest;
    }

    @Override
    public Chapter getQuestChapter() {
        return quest.getQuestChapter();
    }
}
