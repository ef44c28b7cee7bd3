package me.jalvirel.autotranslation.forge.tr.ftb;

import dev.ftb.mods.ftblibrary.ui.ScreenWrapper;
import dev.ftb.mods.ftbquests.client.ClientQuestFile;
import dev.ftb.mods.ftbquests.client.gui.quests.QuestScreen;
import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObjectBase;
import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.task.Task;
import dev.ftb.mods.ftbquests.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.accessor.MutableComponentAccessor;
import me.jalvirel.autotranslation.core.mask.MaskProfile;
import me.jalvirel.autotranslation.core.service.Types;
import me.jalvirel.autotranslation.core.util.CoreLog;
import me.jalvirel.autotranslation.tr.TextSupport;
import me.jalvirel.autotranslation.tr.TranslationBridge;
import me.jalvirel.autotranslation.tr.TranslationRuntime;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * FTB Quests integration: translates quest titles, subtitles, descriptions and
 * chapter subtitles into FTB rich-text components.
 */
public final class FtbQuestsSupport {
    private FtbQuestsSupport() {}

    /**
     * Makes the edit-mode notice log once per stretch of edit mode; it is re-armed whenever
     * editing is seen to be off.
     */
    private static volatile boolean loggedEditPause;

    /** Whether quest text is translated; optionally paused while quest edit mode is active. */
    public static boolean enabled() {
        if (!TranslationRuntime.questsEnabled()) {
            return false;
        }
        if (AutoTranslation.CONFIG.turkish.pauseWhileEditingQuests) {
            try {
                // With no client quest file loaded there is no edit mode to respect, so
                // translation stays on.
                if (!ClientQuestFile.exists()) {
                    return true;
                }
                if (!ClientQuestFile.INSTANCE.canEdit()) {
                    loggedEditPause = false;
                    return true;
                }
                if (!loggedEditPause) {
                    loggedEditPause = true;
                    CoreLog.info("FTB Quests edit mode (/ftbquests editing_mode) is active; quest translation is paused while editing (set pauseWhileEditingQuests=false in settings.json to translate anyway)");
                }
                return false;
            } catch (Throwable t) {
                // Any failure while checking edit state counts as not editing, so translation
                // continues.
                return true;
            }
        }
        return true;
    }

    /** Translated replacement for a quest object's title, or null to keep {@code raw}. */
    public static Component title(QuestObjectBase object, String raw) {
        TranslationRuntime.markHook("ftbquests.title");
        // A null result from the bridge flows through build as null, which tells the caller to
        // keep the raw title.
        String translated = TranslationBridge.translate(raw, content(object, "title", describe(object) + " title"), MaskProfile.FTB_RICH);
        return build(translated, raw);
    }

    /** Translated replacement for a quest subtitle, or null to keep {@code raw}. */
    public static Component subtitle(Quest quest, String raw) {
        TranslationRuntime.markHook("ftbquests.subtitle");
        String translated = TranslationBridge.translate(raw, content(quest, "subtitle", "quest subtitle"), MaskProfile.FTB_RICH);
        return build(translated, raw);
    }

    /** Translated replacement for a quest description, or null to keep {@code rawLines}. */
    public static List<Component> description(Quest quest, List<String> rawLines) {
        TranslationRuntime.markHook("ftbquests.description");
        List<String> snapshot = new ArrayList<>(rawLines); // copy of the raw lines
        // translateLines returns null when no result is ready, which leaves the raw lines in
        // place.
        List<String> translated = TranslationBridge.translateLines(snapshot, content(quest, "description", "quest description"), MaskProfile.FTB_RICH);
        if (translated == null) {
            return null;
        }
        List<Component> result = new ArrayList<>(snapshot.size());
        // Relies on the translated list having at least one entry per snapshot line; a shorter
        // list throws here.
        for (int i = 0; i < snapshot.size(); i++) {
            String line = translated.get(i);
            // Unchanged lines are still parsed and marked so they are not translated again, and
            // they get no original-text suffix.
            result.add(line.equals(snapshot.get(i)) ? markTranslated(TextUtils.parseRawText(line)) : build(line, snapshot.get(i)));
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    /** Translated chapter subtitle lines, or {@code raw} when there is nothing to translate or no result yet. */
    public static List<String> chapterSubtitle(Chapter chapter, List<String> raw) {
        // Null or empty input comes back as the same object, with no hook mark.
        if (!enabled() || raw == null || raw.isEmpty()) {
            return raw;
        }
        TranslationRuntime.markHook("ftbquests.chapter-subtitle");
        List<String> translated = TranslationBridge.translateLines(new ArrayList<>(raw), content(chapter, "subtitle", "chapter subtitle"), MaskProfile.FTB_RICH);
        return translated == null ? raw : translated;
    }

    /** Marks the component and all its siblings so they are not translated again. */
    public static Component markTranslated(Component component) {
        if (component instanceof MutableComponentAccessor accessor) {
            accessor.at$shouldTranslate(false);
        }
        // Recurses into nested siblings too, so the whole tree is marked.
        for (Component sibling : component.m_7360_()) {
            markTranslated(sibling);
        }
        return component;
    }

    private static Component build(String translated, String raw) {
        if (translated == null) {
            return null;
        }
        Component component = markTranslated(TextUtils.parseRawText(translated));
        if (TranslationRuntime.showOriginal()) {
            // With showOriginal on, the plain raw text is added in gray, e.g. "Eisenzeit (Iron
            // Age)"; marking again covers the added part.
            component = markTranslated(component.m_6881_().m_7220_(
                    Component.m_237113_(" (" + TextSupport.plainFtb(raw) + ")").m_130940_(ChatFormatting.GRAY)));
        }
        return component;
    }

    private static String describe(QuestObjectBase object) {
        if (object instanceof Chapter) return "chapter";
        if (object instanceof Quest) return "quest";
        if (object instanceof Task) return "quest task";
        if (object instanceof Reward) return "quest reward";
        return "quest object";
    }

    // The id is built from the object type, code string and part; the context
    // carries the enclosing chapter and quest titles and is not part of the id.
    private static Types.Content content(QuestObjectBase object, String part, String contentType) {
        String id;
        String context;
        try {
            // Example: type id "quest", code "1A2B" and part "title" give
            // "ftbquests:quest:1A2B:title".
            id = "ftbquests:" + object.getObjectType().getId() + ":" + object.getCodeString() + ":" + part;
            context = contextOf(object);
        } catch (Throwable t) {
            // fall back to an id from the class name, without context
            id = "ftbquests:" + object.getClass().getSimpleName() + ":" + part;
            context = "";
        }
        return new Types.Content("ftbquests", contentType, id, context);
    }

    // Titles of the enclosing chapter (unless the object is the chapter) and
    // quest (unless the object is the quest).
    private static String contextOf(QuestObjectBase object) {
        StringBuilder sb = new StringBuilder();
        Chapter chapter = object.getQuestChapter();
        // A chapter does not list itself as its own context.
        if (chapter != null && chapter != object) {
            append(sb, "chapter", chapter);
        }
        Quest quest = null;
        if (object instanceof Task task) {
            quest = task.getQuest();
        } else if (object instanceof Reward reward) {
            quest = reward.getQuest();
        } else if (object instanceof Quest q) {
            quest = q;
        }
        // A quest does not list itself; tasks and rewards get their parent quest's title.
        if (quest != null && quest != object) {
            append(sb, "quest", quest);
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String label, QuestObjectBase object) {
        String raw = object.getRawTitle();
        // Blank titles add neither a label nor a separator.
        if (raw == null || raw.isBlank()) {
            return;
        }
        // Example result: "chapter: Iron Age; quest: Smelting".
        if (!sb.isEmpty()) {
            sb.append("; ");
        }
        sb.append(label).append(": ").append(TextSupport.plainFtb(raw));
    }

    // Rebuilds the panels of an open quest screen so newly arrived translations show.
    public static void refreshOpenScreen() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        // Does nothing unless the open screen is an FTB quest screen.
        if (screen instanceof ScreenWrapper wrapper
                && wrapper.getGui() instanceof QuestScreen questScreen) {
            questScreen.refreshChapterPanel();
            questScreen.refreshQuestPanel();
            // The view panel is refreshed only while a quest is open in it.
            if (questScreen.isViewingQuest()) {
                questScreen.refreshViewQuestPanel();
            }
        }
    }
}
