/*
 * Runs smoke checks for the FTB Quests integration. First it uses reflection to confirm that the
 * mixins added their fields and the chapter button method. It then builds a quest inside a new
 * client quest file and polls FtbQuestsSupport until the title comes back translated, with the raw
 * title unchanged and the gold colour kept. Finally it stores in-memory corrections to check that
 * a malformed translation yields null and a valid one renders. All results are recorded in the
 * SmokeReport.
 */
package me.jalvirel.autotranslation.mc.smoke;

import dev.ftb.mods.ftbquests.client.ClientQuestFile;
import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.ChapterGroup;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.util.TextUtils;

import java.util.Arrays;
import java.util.List;

import me.jalvirel.autotranslation.core.smoke.SmokeReport;
import me.jalvirel.autotranslation.engine.Engine;
import me.jalvirel.autotranslation.mc.ftb.FtbQuestsSupport;

import net.minecraft.ChatFormatting;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;

/**
 * Functional checks for the FTB Quests integration, run against a freshly built
 * quest inside a client quest file.
 */
final class SmokeFtb {
    /**
     * Contains &-codes that turn "Iron" gold and then reset, so the plain string is "Collect Iron
     * Ingots".
     */
    private static final String ORIGINAL_TITLE = "Collect &6Iron&r Ingots";

    private SmokeFtb() {}

    static void run(SmokeReport report) {
        var cl = SmokeFtb.class.getClassLoader();
        // These names match the @Unique fields the mixins add, so finding them shows the mixins
        // were applied.
        report.expectField(cl, "dev.ftb.mods.ftbquests.quest.QuestObjectBase", "at$title",
                "ftbquests: QuestObjectBase mixin applied");
        report.expectField(cl, "dev.ftb.mods.ftbquests.quest.Quest", "at$description",
                "ftbquests: Quest mixin applied");
        report.expectMethod(cl,
                "dev.ftb.mods.ftbquests.client.gui.quests.ChapterPanel$ChapterButton",
                "translateChapterSubtitle",
                "ftbquests: chapter button redirect applied");
        try {
            // Each object is built with id 0 and linked in the order file, group, chapter, quest.
            var file = new ClientQuestFile();
            var group = new ChapterGroup(0L, file);
            var chapter = new Chapter(0L, file, group);
            var quest = new Quest(0L, chapter);

            // The raw title is set here so the later check can confirm translation never writes
            // back to it.
            quest.setRawTitle(ORIGINAL_TITLE);
            // Nothing has been translated yet, so no translated title is available.
            report.check("ftbquests: nothing translated yet (pending)",
                    FtbQuestsSupport.title(quest, ORIGINAL_TITLE) == null, "");

            // Once the pipeline resolves the request, the translated title must come back.
            report.waitFor("ftbquests: title translated through FTB Quests support -> pipeline -> provider", () -> {
                var title = FtbQuestsSupport.title(quest, ORIGINAL_TITLE);
                // getString drops the formatting codes, so the expected text is the marker "TR|"
                // followed by the stripped title.
                return title != null && title.getString().startsWith("TR| Collect Iron Ingots");
            }, 600, () -> "no translation yet; last error unknown");

            // The raw &-string must stay untouched and the gold "Iron" span must keep its colour.
            report.waitFor("ftbquests: data untouched (raw text, colour style)", () -> {
                var title = FtbQuestsSupport.title(quest, ORIGINAL_TITLE);
                if (title == null) {
                    return false;
                }
                var ironStyled = false;
                // The colour lives on the sibling component that holds "Iron", not on the root.
                for (var sibling : title.getSiblings()) {
                    if (sibling.getString().equals("Iron") && sibling.getStyle().getColor() != null
                            && sibling.getStyle().getColor()
                            .equals(TextColor.fromLegacyFormat(ChatFormatting.GOLD))) {
                        ironStyled = true;
                    }
                }
                return quest.getRawTitle().equals(ORIGINAL_TITLE)
                        && ironStyled && title.getString().startsWith("TR|");
            }, 600, () -> "raw title or colour style changed");

            // Runs only when setup and the earlier checks did not throw.
            checkInvalidRussianTranslation(report, quest);
        } catch (Throwable t) {
            report.check("ftbquests: functional test setup", false, t.toString());
        }
    }

    private static void checkInvalidRussianTranslation(SmokeReport report, Quest quest) {
        var engine = Engine.get();
        var source = "Collect &6Copper&r Ingots";
        // Contains a literal backslash-u followed by non-hex characters, which is not a valid
        // escape; the checks expect all three lookups to reject it.
        var malformed = "Соберите &6медь&r \\uZZZZ";
        // Every correction is followed by applyConfig before any lookup is made.
        engine.corrections().putInMemory(source, malformed, null);
        engine.applyConfig();

        // Each lookup is wrapped on its own, so one that throws is recorded as a failure without
        // skipping the others.
        try {
            report.check("ftbquests: malformed Russian title falls back to original",
                    FtbQuestsSupport.title(quest, source) == null, "");
        } catch (RuntimeException e) {
            report.check("ftbquests: malformed Russian title falls back to original", false, e.toString());
        }
        try {
            report.check("ftbquests: malformed Russian subtitle falls back to original",
                    FtbQuestsSupport.subtitle(quest, source) == null, "");
        } catch (RuntimeException e) {
            report.check("ftbquests: malformed Russian subtitle falls back to original", false, e.toString());
        }
        try {
            // The source is placed between a blank line and a page-break token, as in a real
            // description.
            report.check("ftbquests: malformed Russian description falls back to original",
                    FtbQuestsSupport.description(quest, Arrays.asList("", source, "{@pagebreak}")) == null, "");
        } catch (RuntimeException e) {
            report.check("ftbquests: malformed Russian description falls back to original", false, e.toString());
        }

        // This replaces the malformed correction for the same source; once the codes are stripped
        // it renders as "Соберите медь".
        engine.corrections().putInMemory(source, "Соберите &6медь&r", null);
        engine.applyConfig();
        // This lookup and the description one after it are not wrapped, so an exception here
        // reaches the catch in run.
        var translated = FtbQuestsSupport.title(quest, source);
        report.check("ftbquests: valid Cyrillic translation still renders",
                translated != null && translated.getString().equals("Соберите медь"), "");

        // Expects three lines: the blank line still blank, the translated middle line, and the
        // page break matching what FTB Quests' own parser produces for the token.
        var descriptionLines = Arrays.asList("", source, "{@pagebreak}");
        var description = FtbQuestsSupport.description(quest, descriptionLines);
        // The parser needs registry access, which VanillaRegistries.createLookup provides without
        // a running world.
        var expectedBreak = TextUtils.parseRawText("{@pagebreak}", VanillaRegistries.createLookup());
        report.check("ftbquests: valid description keeps blank lines and page breaks",
                description != null
                        && description.size() == descriptionLines.size()
                        && description.get(0).getString().isEmpty()
                        && description.get(1).getString().equals("Соберите медь")
                        && description.get(2).getString().equals(expectedBreak.getString()),
                description == null ? "description unavailable" : description.toString());
    }
}
