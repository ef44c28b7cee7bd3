package me.jalvirel.autotranslation.core.glossary;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import me.jalvirel.autotranslation.core.util.Compat;

/**
 * English->Turkish index built from the game's own language files: for every
 * key present in both languages it maps the English value to the Turkish one.
 *
 * <p>Only translation-convention keys (item./block./gui./... prefixes) are
 * indexed, and entries are sanity-filtered: format templates, multi-line
 * values, identical English and Turkish values and over-long values are
 * skipped, and English values with conflicting translations are dropped.
 */
public final class GameLanguageIndex {

    private static final Set<String> NAME_PREFIXES = Compat.setOf(
        "item.", "block.", "entity.", "effect.", "enchantment.", "biome.",
        "attribute.", "itemGroup.", "advancements.", "stat.", "gui.",
        "container."
    );

    private final Map<String, String> byEnglish;

    private GameLanguageIndex(Map<String, String> byEnglish) {
        this.byEnglish = byEnglish;
    }

    public static GameLanguageIndex empty() {
        return new GameLanguageIndex(Compat.mapOf());
    }

    /**
     * Builds the index from the two language maps (key -> translation value,
     * the shape Minecraft's lang JSON files use).
     */
    public static GameLanguageIndex build(Map<String, String> english, Map<String, String> turkish) {
        Map<String, String> result = new LinkedHashMap<>();
        Set<String> conflicting = new HashSet<>();

        for (Map.Entry<String, String> e : english.entrySet()) {
            String key = e.getKey();
            String en = e.getValue();
            String tr = turkish.get(key);
            if (tr == null || en == null || Compat.isBlank(en)) {
                continue;
            }
            if (Compat.isBlank(tr) || en.equals(tr)) {
                continue;
            }
            // Format templates and multi-line values are not plain names.
            if (en.indexOf('%') >= 0 || en.indexOf('\n') >= 0) {
                continue;
            }
            if (en.length() > 48 || tr.length() > 64) {
                continue;
            }
            if (!isNameKey(key)) {
                continue;
            }
            // The first Turkish value for an English value is kept. A later, different value marks
            // it conflicting, and the whole entry is dropped. A repeated identical value is
            // harmless.
            String previous = result.putIfAbsent(en, tr);
            if (previous != null && !previous.equals(tr)) {
                conflicting.add(en);
            }
        }
        // Conflicts are removed only after the loop; removing them inside it would let a later
        // entry with the same English value put it back via putIfAbsent.
        conflicting.forEach(result::remove);
        return new GameLanguageIndex(new HashMap<>(result));
    }

    /** Whether the key follows the names-and-labels translation convention. */
    public static boolean isNameKey(String key) {
        for (String p : NAME_PREFIXES) {
            if (key.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    /** Vanilla Turkish name for an English name, when the index knows it. */
    public String lookup(String english) {
        if (english == null) {
            return null;
        }
        // Index keys are English values exactly as read, without stripping; only the query is
        // stripped, so an entry stored with surrounding whitespace never matches.
        return byEnglish.get(Compat.strip(english));
    }

    /** The underlying English->Turkish map. */
    public Map<String, String> asMap() {
        return byEnglish;
    }

    public int size() {
        return byEnglish.size();
    }
}
