package me.jalvirel.autotranslation.mc.ftb;

import dev.ftb.mods.ftbquests.client.ClientQuestFile;
import dev.ftb.mods.ftbquests.client.gui.quests.QuestScreen;
import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObjectBase;
import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.task.Task;
import dev.ftb.mods.ftbquests.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jalvirel.autotranslation.core.mask.MaskProfile;
import me.jalvirel.autotranslation.core.service.Types;
import me.jalvirel.autotranslation.core.util.CoreLog;
import me.jalvirel.autotranslation.engine.Engine;
import me.jalvirel.autotranslation.engine.TextSupport;
import me.jalvirel.autotranslation.mc.Texts;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.network.chat.Component;

/**
 * Bridges FTB Quests objects to the shared translation engine.
 *
 * <p>FTB Quests content uses its own rich-text parser, so every translated
 * component is produced with {@link TextUtils#parseRawText}.
 */
public final class FtbQuestsSupport {

    private FtbQuestsSupport() {
    }

    /**
     * Whether FTB Quests translation is currently allowed.
     *
     * <p>Also false while the {@code pauseWhileEditingQuests} option is on and
     * the client is in FTB Quests edit mode.
     */
    public static boolean enabled() {
        // Order matters. No engine or quests disabled means off. A missing or non-editable quest
        // file means on. Only confirmed edit mode pauses.
        Engine engine = Engine.get();
        if (engine == null || !engine.questsEnabled()) {
            return false;
        }
        if (engine.settings().pauseWhileEditingQuests) {
            try {
                if (!ClientQuestFile.exists()) {
                    return true;
                }
                if (!ClientQuestFile.getInstance().canEdit()) {
                    // Leaving edit mode re-arms the log line, so the next time edit mode is
                    // entered it is logged again.
                    loggedEditPause = false;
                    return true;
                }
                logEditPause();
                return false;
            } catch (Throwable e) {
                // Quest file state unavailable: translate as usual.
            }
        }
        return true;
    }

    private static volatile boolean loggedEditPause;

    /** One info line per engagement with edit mode (reset above on disengage). */
    private static void logEditPause() {
        if (!loggedEditPause) {
            loggedEditPause = true;
            CoreLog.info("FTB Quests edit mode (/ftbquests editing_mode) is active; quest translation "
                    + "is paused while editing (set pauseWhileEditingQuests=false in settings.json "
                    + "to translate anyway)");
        }
    }

    /** Translates a quest object's title. */
    public static Component title(QuestObjectBase object, String raw) {
        // Engine.get() must be non-null here. Unlike chapterSubtitle, this method does not check
        // enabled().
        Engine engine = Engine.get();
        engine.markHook("ftbquests.title");
        // A null translation makes build() return null.
        String translated = engine.translate(raw, content(object, "title", describe(object) + " title"), MaskProfile.FTB_RICH);
        return build(engine, object, translated, raw);
    }

    /** Translates a quest subtitle. */
    public static Component subtitle(Quest quest, String raw) {
        Engine engine = Engine.get();
        engine.markHook("ftbquests.subtitle");
        String translated = engine.translate(raw, content(quest, "subtitle", "quest subtitle"), MaskProfile.FTB_RICH);
        return build(engine, quest, translated, raw);
    }

    /** Translates a quest description, or returns {@code null} to keep the original. */
    public static List<Component> description(Quest quest, List<String> rawLines) {
        Engine engine = Engine.get();
        engine.markHook("ftbquests.description");
        // The copy gives the engine and the per-index comparison one fixed list. translated is
        // read by index, so it must hold at least snapshot.size() lines.
        List<String> snapshot = new ArrayList<>(rawLines);
        List<String> translated = engine.translateLines(snapshot, content(quest, "description", "quest description"), MaskProfile.FTB_RICH);
        if (translated == null) {
            return null;
        }
        List<Component> result = new ArrayList<>(snapshot.size());
        for (int i = 0; i < snapshot.size(); i++) {
            String line = translated.get(i);
            Component component = line.equals(snapshot.get(i))
                    // Unchanged line: parse the original as-is
                    // (no "(original)" duplication).
                    ? parse(quest, line)
                    : build(engine, quest, line, snapshot.get(i));
            if (component == null) {
                // Invalid translation: fall back to the caller's original string
                // rather than applying a partial result.
                return null;
            }
            result.add(component);
        }
        // The returned list is read-only.
        return Collections.unmodifiableList(result);
    }

    /** Translates a chapter subtitle. */
    public static List<String> chapterSubtitle(Chapter chapter, List<String> raw) {
        // Null or empty input is returned unchanged. So is the input when translation is off or
        // the engine returns null.
        if (!enabled() || raw == null || raw.isEmpty()) {
            return raw;
        }
        Engine engine = Engine.get();
        engine.markHook("ftbquests.chapter-subtitle");
        List<String> translated = engine.translateLines(new ArrayList<>(raw), content(chapter, "subtitle", "chapter subtitle"), MaskProfile.FTB_RICH);
        return translated == null ? raw : translated;
    }

    private static Component build(Engine engine, QuestObjectBase object, String translated, String raw) {
        if (translated == null) {
            return null;
        }
        Component component = parse(object, translated);
        if (component == null) {
            return null;
        }
        // Appends the plain original in gray. For example, "Eisenzeit" from raw "Iron Age" shows
        // as "Eisenzeit (Iron Age)".
        if (engine.showOriginal()) {
            // copy() yields a mutable component that can be appended to.
            component = component.copy().append(Texts.literal(" (" + TextSupport.plainFtb(raw) + ")").withStyle(ChatFormatting.GRAY));
        }
        return component;
    }

    /**
     * Parses FTB Quests rich-text markup into a component, or returns
     * {@code null} when the text cannot be parsed so the caller keeps the
     * original text.
     */
    private static Component parse(QuestObjectBase object, String text) {
        try {
            // The lookup resolves registry references in the markup.
            return TextUtils.parseRawText(text, lookup(object));
        } catch (RuntimeException e) {
            // A translator can return an invalid FTB Quests tag.
            CoreLog.debug("Invalid FTB Quests translation; using original text: " + e.getClass().getSimpleName());
            return null;
        }
    }

    /** The object's holder lookup, with a vanilla fallback when that fails. */
    static HolderLookup.Provider lookup(QuestObjectBase object) {
        try {
            return object.holderLookup();
        } catch (RuntimeException e) {
            // Falls back to the vanilla registries when the object cannot supply its own lookup.
            return VanillaRegistries.createLookup();
        }
    }

    /**
     * This label feeds the title content type, for example "quest task title".
     */
    private static String describe(QuestObjectBase object) {
        if (object instanceof Chapter) {
            return "chapter";
        }
        if (object instanceof Quest) {
            return "quest";
        }
        if (object instanceof Task) {
            return "quest task";
        }
        if (object instanceof Reward) {
            return "quest reward";
        }
        return "quest object";
    }

    /** Stable id from the object identity; context describes the enclosing quest/chapter. */
    private static Types.Content content(QuestObjectBase object, String part, String contentType) {
        String id;
        String context;
        try {
            // Example: "ftbquests:<type id>:<code string>:title". Each part of an object gets its
            // own id.
            id = "ftbquests:" + object.getObjectType().getId() + ":" + object.getCodeString() + ":" + part;
            // Inside the try, so a failure here also selects the class-name id with an empty
            // context.
            context = contextOf(object);
        } catch (Throwable t) {
            // Fall back to the class name when the object's id is unavailable.
            id = "ftbquests:" + object.getClass().getSimpleName() + ":" + part;
            context = "";
        }
        return new Types.Content("ftbquests", contentType, id, context);
    }

    /**
     * Lists the enclosing chapter first, then the quest, for example "chapter: Getting Started;
     * quest: Iron Age". An object is never listed as its own context.
     */
    private static String contextOf(QuestObjectBase object) {
        StringBuilder sb = new StringBuilder();
        Chapter chapter = object.getQuestChapter();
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
        if (quest != null && quest != object) {
            append(sb, "quest", quest);
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String label, QuestObjectBase object) {
        String raw = object.getRawTitle();
        // Blank titles are skipped entirely, so they add no "; " separator.
        if (raw == null || raw.trim().isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append("; ");
        }
        sb.append(label).append(": ").append(TextSupport.plainFtb(raw));
    }

    /** Refreshes the panels of the open quest screen. */
    public static void refreshOpenScreen() {
        Object screen = Minecraft.getInstance().screen;
        QuestScreen questScreen = null;
        if (screen instanceof QuestScreen qs) {
            questScreen = qs;
        } else if (screen != null) {
            // Some screens wrap the quest screen; reach it reflectively through getGui().
            try {
                Object gui = screen.getClass().getMethod("getGui").invoke(screen);
                if (gui instanceof QuestScreen qs) {
                    questScreen = qs;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        if (questScreen != null) {
            questScreen.refreshChapterPanel();
            questScreen.refreshQuestPanel();
            // The view panel is refreshed only while a quest is open.
            if (questScreen.isViewingQuest()) {
                questScreen.refreshViewQuestPanel();
            }
        }
    }
}
