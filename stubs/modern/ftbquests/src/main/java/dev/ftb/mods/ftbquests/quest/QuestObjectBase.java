// Stand-in for FTB Quests' QuestObjectBase: an id and a raw title in FTB's &-coded rich text.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.util.TextUtils;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.network.chat.Component;

public abstract class QuestObjectBase {
    public final long id;
    private String rawTitle = "";

    protected QuestObjectBase(long id) {
        this.id = id;
    }

    public abstract QuestObjectType getObjectType();

    public String getRawTitle() {
        return rawTitle;
    }

    public void setRawTitle(String rawTitle) {
        this.rawTitle = rawTitle;
    }

    public String getCodeString() {
        return String.format("%016X", id);
    }

    public Chapter getQuestChapter() {
        return null;
    }

    public HolderLookup.Provider holderLookup() {
        return VanillaRegistries.createLookup();
    }

    public Component getTitle() {
        return TextUtils.parseRawText(getRawTitle(), holderLookup());
    }
}
