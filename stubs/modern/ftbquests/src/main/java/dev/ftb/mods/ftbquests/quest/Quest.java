// Stand-in for FTB Quests' quest: title, subtitle and description lines in FTB rich text.
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.List;

import dev.ftb.mods.ftbquests.util.TextUtils;

import net.minecraft.network.chat.Component;

public class Quest extends QuestObjectBase {
    private final Chapter chapter;
    private final String rawSubtitle = "";
    private final List<String> rawDescription = new ArrayList<>();

    public Quest(long id, Chapter chapter) {
        super(id);
        this.chapter = chapter;
    }

    @Override
    public QuestObjectType getObjectType() {
        return QuestObjectType.QUEST;
    }

    @Override
    public Chapter getQuestChapter() {
        return chapter;
    }

    public String getRawSubtitle() {
        return rawSubtitle;
    }

    public List<String> getRawDescription() {
        return rawDescription;
    }

    public Component getSubtitle() {
        return TextUtils.parseRawText(rawSubtitle, holderLookup());
    }

    public List<Component> getDescription() {
        List<Component> lines = new ArrayList<>();
        for (String line : rawDescription) lines.add(TextUtils.parseRawText(line, holderLookup()));
        return lines;
    }
}
