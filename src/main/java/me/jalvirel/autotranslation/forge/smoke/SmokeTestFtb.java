/*
 * Checks at runtime that the FTB Quests hooks are woven in and behave as expected. It first
 * asserts through SmokeTest that the added fields and a chapter-button method exist. It then
 * builds a client quest file with one group, chapter and quest holding a formatted title, a
 * subtitle and a three-line description. One immediate check confirms the untranslated title shows
 * first. Four pending checks go on SmokeTest.WAITING, each with a condition, a limit of 600 and a
 * failure callback: translated title, description, subtitle, and raw data and colour left intact.
 * Any throwable during setup is reported as one failed check.
 */
package me.jalvirel.autotranslation.forge.smoke;

import dev.ftb.mods.ftbquests.client.ClientQuestFile;
import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.ChapterGroup;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.util.TextUtils;

import java.util.List;

import me.jalvirel.autotranslation.smoke.SmokeTest;
import me.jalvirel.autotranslation.tr.TranslationRuntime;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;

/**
 * Functional smoke test for the FTB Quests mixins.
 */
public final class SmokeTestFtb {
    /**
     * Its formatting codes must yield a gold "Iron" segment, which the last pending check looks
     * for in the translated title.
     */
    private static final String ORIGINAL_TITLE = "Collect &6Iron&r Ingots";

    private SmokeTestFtb() {
    }

    public static void run() {
        // These names match the @Unique fields of QuestObjectBaseMixin and QuestMixin, so renaming
        // those fields fails these checks.
        SmokeTest.expectField("dev.ftb.mods.ftbquests.quest.QuestObjectBase", "at$title",
                "ftbquests: QuestObjectBase mixin applied");
        SmokeTest.expectField("dev.ftb.mods.ftbquests.quest.Quest", "at$description",
                "ftbquests: Quest mixin applied");
        SmokeTest.expectMethod("dev.ftb.mods.ftbquests.client.gui.quests.ChapterPanel$ChapterButton",
                "translateChapterSubtitle", "ftbquests: chapter button redirect applied");

        try {
            ClientQuestFile file = new ClientQuestFile();
            ChapterGroup group = new ChapterGroup(16L, file);
            Chapter chapter = new Chapter(32L, file, group);
            chapter.setRawTitle("Getting Started");
            Quest quest = new Quest(48L, chapter);
            quest.setRawTitle(ORIGINAL_TITLE);
            quest.setRawSubtitle("A short subtitle for this quest");
            quest.getRawDescription().add("Mine some iron ore and smelt it in a furnace.");
            quest.getRawDescription().add("{@pagebreak}");
            quest.getRawDescription().add("Bring 25 ingots back to the village.");
            // Captured before any getter runs, so the last check can show translation left the
            // quest's code string unchanged.
            String codeBefore = quest.getCodeString();

            // This call happens before any translation can be ready, so it must return the source
            // text without the "TR|" prefix that translated text carries in this test.
            Component first = quest.getTitle();
            SmokeTest.check("ftbquests: original title is shown while translation is pending",
                    first.getString().contains("Collect")
                            && !first.getString().startsWith("TR|"), first.getString());
            // getString flattens the component, so the expected text has no formatting codes even
            // though the raw title contains them.
            SmokeTest.WAITING.add(new SmokeTest.Pending(
                    "ftbquests: title translated through FTB Quests -> pipeline -> provider",
                    () -> quest.getTitle().getString()
                            .startsWith("TR| Collect Iron Ingots"),
                    600,
                    () -> SmokeTest.check("ftbquests: title translated through FTB Quests -> pipeline -> provider",
                            false, "title stayed: " + quest.getTitle().getString()
                                    + " | last error: " + TranslationRuntime.service().stats().lastError())
            ));

            SmokeTest.WAITING.add(new SmokeTest.Pending(
                    "ftbquests: description translated with page break and line count preserved",
                    () -> {
                        List<Component> lines = quest.getDescription();
                        // Three lines in, three lines out; the middle line must equal what
                        // TextUtils.parseRawText makes of the page break, showing it was passed
                        // through rather than translated.
                        return lines.size() == 3
                                && lines.get(0).getString().startsWith("TR| Mine some iron")
                                && lines.get(1).getString().equals(TextUtils.parseRawText("{@pagebreak}").getString())
                                && lines.get(2).getString().startsWith("TR| Bring 25 ingots");
                    },
                    600,
                    () -> SmokeTest.check("ftbquests: description translated with page break and line count preserved",
                            false, quest.getDescription().stream().map(Component::getString).toList().toString())
            ));

            SmokeTest.WAITING.add(new SmokeTest.Pending("ftbquests: subtitle translated",
                    () -> quest.getSubtitle().getString()
                            .startsWith("TR| A short subtitle"),
                    600,
                    () -> SmokeTest.check("ftbquests: subtitle translated", false, quest.getSubtitle().getString())
            ));

            SmokeTest.WAITING.add(new SmokeTest.Pending(
                    "ftbquests: data untouched (raw text, id, colour style)",
                    () -> {
                        // Compares the raw title, subtitle, description list and code string with
                        // their setup values, proving the hooks only changed what the getters
                        // return.
                        boolean raw = quest.getRawTitle().equals(ORIGINAL_TITLE)
                                && quest.getRawSubtitle().equals("A short subtitle for this quest")
                                && quest.getRawDescription().equals(List.of(
                                        "Mine some iron ore and smelt it in a furnace.",
                                        "{@pagebreak}",
                                        "Bring 25 ingots back to the village."))
                                && quest.getCodeString().equals(codeBefore);
                        // The translated title must keep the gold colour on "Iron"
                        boolean gold = quest.getTitle().m_7360_().stream()
                                .anyMatch(s -> s.getString().equals("Iron")
                                        && s.m_7383_().m_131135_() != null
                                        && s.m_7383_().m_131135_().equals(
                                        TextColor.m_131270_(ChatFormatting.GOLD)));
                        // Also requiring the "TR|" prefix keeps this check from passing early on
                        // the untranslated title, which already has a gold "Iron" and unchanged
                        // data.
                        return raw && gold && quest.getTitle().getString().startsWith("TR|");
                    },
                    600,
                    () -> SmokeTest.check("ftbquests: data untouched (raw text, id, colour style)",
                            false, quest.getTitle().toString())
            ));
        } catch (Throwable t) {
            // Catching Throwable turns errors as well as exceptions from setup into a failed check
            // instead of letting them escape run.
            SmokeTest.check("ftbquests: functional test setup", false, t.toString());
        }
    }
}
