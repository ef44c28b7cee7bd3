/*
 * Static entry points that swap displayed text for engine translations: quest text, Patchouli book
 * text, language-file values and generic font text. Each one returns its input unchanged when the
 * text is null, the engine is absent or the matching setting is off. Any Throwable is swallowed
 * the same way, and langValue and font keep only the first failure in lastProblem. Translations
 * returned by langValue and font go into PRODUCED, so when they reach the font again they are not
 * translated a second time. Font results are cached per engine generation, and WRAPPED tracks
 * wrapped lines so that their fragments are left alone.
 */
package me.jalvirel.autotranslation.legacy;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.jalvirel.autotranslation.core.mask.MaskProfile;
import me.jalvirel.autotranslation.core.service.Types;
import me.jalvirel.autotranslation.engine.Engine;
import me.jalvirel.autotranslation.engine.LineFragments;

import net.minecraft.client.resources.I18n;

public final class Hooks {

    private static final Types.Content BETTERQUESTING = new Types.Content("betterquesting", "quest text",
            "betterquesting:text", "");
    private static final Types.Content FTBQUESTS = new Types.Content("ftbquests", "quest text",
            "ftbquests:text", "");
    private static final Types.Content PATCHOULI_TEXT = new Types.Content("patchouli", "book page text",
            "patchouli:text", "");
    private static final Types.Content PATCHOULI_NAME = new Types.Content("patchouli", "book entry or category title",
            "patchouli:name", "");
    private static final Types.Content PATCHOULI_LABEL = new Types.Content("patchouli", "book page title",
            "patchouli:label", "");

    private Hooks() {
    }

    public static String betterQuesting(String text) {
        try {
            Engine engine = Engine.get();
            if (text == null || engine == null || !engine.questsEnabled() || looksLikeKey(text)) {
                return text;
            }
            // Text for which I18n.func_188566_a is true is returned untranslated; only the
            // BetterQuesting path makes this check.
            if (I18n.func_188566_a(text)) {
                return text;
            }
            engine.markHook("betterquesting.text");
            return show(engine, text, engine.translate(text, BETTERQUESTING, MaskProfile.PLAIN));
        } catch (Throwable t) {
            return text;
        }
    }

    public static String ftbQuests(String text) {
        try {
            Engine engine = Engine.get();
            if (text == null || engine == null || !engine.questsEnabled() || looksLikeKey(text)) {
                return text;
            }
            engine.markHook("ftbquests.text");
            return show(engine, text, engine.translate(text, FTBQUESTS, MaskProfile.FTB_RICH));
        } catch (Throwable t) {
            return text;
        }
    }

    public static String patchouliText(String text) {
        return patchouli(text, PATCHOULI_TEXT, "patchouli.page-text");
    }

    public static String patchouliName(String text) {
        return patchouli(text, PATCHOULI_NAME, "patchouli.names");
    }

    public static String patchouliLabel(String text) {
        return patchouli(text, PATCHOULI_LABEL, "patchouli.labels");
    }

    private static String patchouli(String text, Types.Content content, String hook) {
        try {
            Engine engine = Engine.get();
            if (text == null || engine == null || !engine.booksEnabled() || looksLikeKey(text)) {
                return text;
            }
            engine.markHook(hook);
            return show(engine, text, engine.translate(text, content, MaskProfile.PATCHOULI));
        } catch (Throwable t) {
            return text;
        }
    }

    private static String show(Engine engine, String original, String translated) {
        if (translated == null) {
            return original;
        }
        // With showOriginal on, the original follows in gray parentheses with every § turned into
        // &, so its formatting codes print as text; for example, §aHello translated as Merhaba
        // becomes "Merhaba §7(&aHello)".
        return engine.showOriginal() ? translated + " §7(" + original.replace('§', '&') + ")" : translated;
    }

    private static final Types.Content LANGUAGE = new Types.Content("game", "language file",
            "lang", "");

    /** Game-interface text, translated at the font. */
    private static final Types.Content INTERFACE = new Types.Content("game", "interface text",
            "ui", "");

    /** One result per English string; gated screens simply never get here. */
    private static final ConcurrentHashMap<String, String> FONT_CACHE = new ConcurrentHashMap<>();
    /**
     * Starts at -1, so unless the engine reports -1 the first font call that reaches the check
     * clears FONT_CACHE and adopts the engine's generation.
     */
    private static volatile long fontGeneration = -1;
    /**
     * Every translated string we handed out, cleared once it grows past 60000 entries. A string on
     * this list reaching the font is shown as-is rather than translated again.
     */
    private static final Set<String> PRODUCED = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** The first failure seen. */
    static volatile String lastProblem = "";

    private static String produced(String translated) {
        // Once the set has passed 60000 entries it is emptied before the new string is added,
        // after which earlier translations can reach the engine again.
        if (PRODUCED.size() > 60000) {
            PRODUCED.clear();
        }
        PRODUCED.add(translated);
        return translated;
    }

    /** A single value from a language file, translated by its key. */
    public static String langValue(String key, String value) {
        try {
            Engine engine = Engine.get();
            // Values shorter than two characters or equal to their own key are passed through, the
            // same filter LanguageFiles applies when it builds the pretranslation list.
            if (key == null || value == null || value.equals(key) || value.length() < 2
                    || engine == null || !engine.genericEnabled()) {
                return value;
            }
            if (PRODUCED.contains(value)) {
                return value;
            }
            // A null result means there is no translation, and the English value is shown.
            String translated = engine.translateLegacy(key, value, null);
            return translated == null ? value : produced(translated);
        } catch (Throwable t) {
            if (lastProblem.isEmpty()) {
                lastProblem = "langValue: " + t;
            }
            return value;
        }
    }

    /** Strings recently passed through the wrapping call, so their fragments are recognised. */
    private static final LineFragments WRAPPED = new LineFragments(24);

    public static String fontText(String text) {
        return font(text, false);
    }

    /** Used where the string is going to be wrapped. */
    public static String fontWrapText(String text) {
        return font(text, true);
    }

    private static String font(String text, boolean wrap) {
        try {
            Engine engine = Engine.get();
            if (text == null || text.length() < 2 || engine == null || !engine.genericEnabled()) {
                return text;
            }
            if (!GenericGate.screenAllowed()) {
                return text;
            }
            // Checked before the cache so that a handed-out translation never goes back to
            // translate; in wrap mode it is still remembered so that its fragments are recognised.
            if (PRODUCED.contains(text)) {
                if (wrap) {
                    WRAPPED.remember(text);
                }
                // Already a translation we handed out; not translated again.
                return text;
            }
            long generation = engine.generation();
            // A new engine generation, or more than 60000 cached entries, empties the cache, so
            // translations are looked up again after the engine changes generation.
            if (generation != fontGeneration || FONT_CACHE.size() > 60000) {
                FONT_CACHE.clear();
                fontGeneration = generation;
            }
            String cached = FONT_CACHE.get(text);
            if (cached == null) {
                // Reached only on a cache miss: a string that is already cached is shown from the
                // cache even if it is also a fragment.
                if (WRAPPED.isFragment(text)) {
                    // A fragment of a wrapped line; a translation comes out a different width and
                    // cuts off across the wrapped neighbours. Leave it.
                    return text;
                }
                String translated = engine.translate(text, INTERFACE, MaskProfile.PLAIN);
                // A null translation is cached as an empty string, so the miss is remembered and
                // the original is shown until the next clear.
                cached = translated == null ? "" : produced(translated);
                FONT_CACHE.put(text, cached);
            }
            String shown = cached.isEmpty() ? text : cached;
            if (wrap) {
                // Registered on the returned string too: a later pass can hand us the translation
                // itself, and it has to mean the same line.
                WRAPPED.remember(text);
                WRAPPED.remember(shown);
            }
            return shown;
        } catch (Throwable t) {
            if (lastProblem.isEmpty()) {
                lastProblem = "fontText: " + t;
            }
            return text;
        }
    }

    /**
     * Text counts as a key when it has no space, no newline and a dot after its first character:
     * quest.title.1 is a key, while .hidden and "Hello world." are not.
     */
    private static boolean looksLikeKey(String text) {
        return text.indexOf(' ') < 0 && text.indexOf('.') > 0 && text.indexOf('\n') < 0;
    }
}
