// Stand-in for FTB Quests' chapter list; a chapter button shows the chapter's subtitle lines.
package dev.ftb.mods.ftbquests.client.gui.quests;

import java.util.List;

import dev.ftb.mods.ftbquests.quest.Chapter;

public class ChapterPanel {
    public static class ChapterButton {
        public final List<String> subtitle;

        public ChapterButton(Chapter chapter) {
            subtitle = chapter.getRawSubtitle();
        }
    }
}
