/*
 * Formats translated text for display. appendOriginal puts the source text after the translation
 * in a grey §7 suffix, line by line when both split into the same number of lines. plainFtb strips
 * color codes, and appendOriginalPatchouli appends the original with its $(...) commands removed.
 */
package me.jalvirel.autotranslation.tr;

import java.util.regex.Pattern;

public final class TextSupport {
    private static final Pattern PATCHOULI_COMMAND = Pattern.compile("\\$\\([^)]*\\)");
    private static final Pattern FTB_CODE = Pattern.compile("&#[0-9a-fA-F]{6}|&[0-9a-fk-orA-FK-OR]|§[0-9a-fk-orA-FK-OR]");

    private TextSupport() {}

    public static String sanitizePrintf(String translation, String original) {
        return me.jalvirel.autotranslation.engine.TextSupport.sanitizePrintf(translation, original);
    }

    public static String appendOriginal(String translation, String original, boolean append) {
        String safe = sanitizePrintf(translation, original);
        if (!append) return safe;
        // Collapses doubled percent signs and then doubles every one, so "50%" and "50%%" both
        // become "50%%" and a later format call prints a single literal percent.
        String escaped = original.replace("%%", "%").replace("%", "%%");
        if (!safe.contains("\n")) return safe + " §7* (" + escaped + ")";

        String[] t = safe.split("\n");
        String[] o = escaped.split("\n");
        // If the line counts differ, for example two translated lines against three original ones,
        // a single suffix goes after the whole text.
        if (t.length != o.length) return safe + " §7* (" + escaped + ")";

        StringBuilder r = new StringBuilder();
        for (int i = 0; i < t.length; i++) {
            r.append(t[i]).append(" §7* (").append(o[i]).append(')');
            if (i < t.length - 1) r.append('\n');
        }
        return r.toString();
    }

    /** Plain text without FTB color codes; escaped line breaks become spaces. */
    public static String plainFtb(String raw) {
        return FTB_CODE.matcher(raw.replace("\\n", " "))
                .replaceAll("").strip();
    }

    public static String appendOriginalPatchouli(String translated, String original) {
        String plain = PATCHOULI_COMMAND.matcher(original).replaceAll(" ")
                .replaceAll("\\s+", " ").strip();
        // An original made only of commands and whitespace adds nothing, so the translation is
        // returned unchanged.
        if (plain.isEmpty()) return translated;
        return translated + "$(br2)$(#888)(" + plain + ")$()";
    }
}
