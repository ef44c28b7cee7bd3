// Stand-in for FTB Quests' quest screen. Its panels are not drawn in the stand-in, so a refresh
// has nothing to rebuild.
package dev.ftb.mods.ftbquests.client.gui.quests;

import dev.ftb.mods.ftbquests.quest.Quest;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class QuestScreen extends Screen {
    private final Quest viewedQuest;

    /** The quest whose page is open, or null for the chapter view. */
    public QuestScreen(Quest viewedQuest) {
        super(Component.literal("Quests"));
        this.viewedQuest = viewedQuest;
    }

    public boolean isViewingQuest() {
        return viewedQuest != null;
    }

    public void refreshChapterPanel() {
    }

    public void refreshQuestPanel() {
    }

    public void refreshViewQuestPanel() {
    }
}
