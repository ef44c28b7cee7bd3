package me.jalvirel.autotranslation.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small text helpers shared by platform render/read hooks. */
public final class TextSupport {

    /** Patchouli "$(...)" spans: color codes, variables and formatting commands. */
    private static final Pattern PATCHOULI_COMMAND = Pattern.compile("\\$\\([^)]*\\)");

    /**
     * FTB Quests "&#RRGGBB" color macros and single "&x"/"§x" formatting codes.
     */
    private static final Pattern FTB_CODE =
            Pattern.compile("&#[0-9a-fA-F]{6}|&[0-9a-fk-orA-FK-OR]|\u00a7[0-9a-fk-orA-FK-OR]");
    /**
     * Matches an optional "N$" index, then flags, width, precision and a conversion letter.
     * Examples are "%1$s", "%-5d" and "%.2f".
     */
    private static final Pattern PRINTF_TOKEN =
            Pattern.compile("%(?:(\\d+)\\$)?[-#+ 0,(]*\\d*(?:\\.\\d+)?[sSdDfFgGeExXoOcCbBhHaA]");

    private TextSupport() {}

    /**
     * Keep only printf placeholders that the original also has; any other
     * percent sign in the translation is escaped as "%%", unless the same
     * literal percent with its neighbours appears in the original.
     */
    public static String sanitizePrintf(String translation, String original) {
        // Null input, or a translation with no percent sign, is returned unchanged.
        if (translation == null || original == null || translation.indexOf('%') < 0) return translation;
        // Each placeholder in the original may be used only once. For example, "%s of %s" allows
        // two "%s" and no third.
        List<String> allowedTokens = new ArrayList<>();
        Matcher src = PRINTF_TOKEN.matcher(original);
        // The original takes as many arguments as its highest "N$" index or its count of plain tokens.
        int arguments = 0, plain = 0;
        while (src.find()) {
            allowedTokens.add(src.group());
            arguments = Math.max(arguments, src.group(1) != null ? Integer.parseInt(src.group(1)) : ++plain);
        }
        int len = translation.length();
        StringBuilder out = new StringBuilder(len + 4);
        Matcher m = PRINTF_TOKEN.matcher(translation);
        for (int i = 0; i < len; i++) {
            char c = translation.charAt(i);
            if (c != '%') {
                out.append(c);
                continue;
            }
            // An escaped percent is prose, not an argument marker.
            if (i + 1 < len && translation.charAt(i + 1) == '%') {
                out.append("%%");
                i++;
                continue;
            }
            // Anchors lookingAt at this percent so the token must start exactly here.
            m.region(i, len);
            if (m.lookingAt()) {
                String token = m.group();
                int found = indexOfMatchingToken(allowedTokens, token);
                if (found >= 0) {
                    // Consumed, so a token used more often than in the original gets escaped.
                    allowedTokens.remove(found);
                    out.append(token);
                    // Set to end minus one because the loop increment moves past the token.
                    i = m.end() - 1;
                } else if (m.group(1) != null && Integer.parseInt(m.group(1)) <= arguments) {
                    // Numbered translations may reuse any argument the original takes.
                    // Non-numbered extras are still escaped as prose.
                    out.append(token);
                    i = m.end() - 1;
                } else {
                    // Only the percent is escaped. The rest of the token is copied as plain
                    // characters, so an unknown "%d" becomes "%%d".
                    out.append("%%");
                }
                continue;
            }
            // A lone percent is kept only if it appears in the original with the same previous
            // character and up to two following characters. At the end of the string there is no
            // following character, so it is always escaped.
            String prev = i > 0 ? String.valueOf(translation.charAt(i - 1)) : "";
            String next = translation.substring(i + 1, Math.min(len, i + 3));
            if (!next.isEmpty() && original.contains(prev + "%" + next)) out.append('%');
            else out.append("%%");
        }
        return out.toString();
    }

    /**
     * Matching is exact, so "%s" does not match "%1$s".
     */
    private static int indexOfMatchingToken(List<String> tokens, String token) {
        for (int i = 0; i < tokens.size(); i++)
            if (tokens.get(i).equals(token)) return i;
        return -1;
    }

    /**
     * Sanitize the translation and, if requested, append the original in grey
     * with its percent signs escaped as "%%". Multi-line texts with matching
     * line counts get the original appended line by line.
     */
    public static String appendOriginal(String translation, String original, boolean append) {
        String safe = sanitizePrintf(translation, original);
        if (!append) return safe;
        // Collapsing "%%" first keeps already-escaped percents from being quadrupled. For example,
        // "5%% or 5%" becomes "5%% or 5%%".
        String escaped = original.replace("%%", "%").replace("%", "%%");
        if (!safe.contains("\n")) return safe + " \u00a77* (" + escaped + ")";
        // split drops trailing empty strings, so a trailing newline does not add a line.
        String[] t = safe.split("\n"), o = escaped.split("\n");
        // When the line counts differ, the whole original is appended once after the text.
        if (t.length != o.length) return safe + " \u00a77* (" + escaped + ")";
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < t.length; i++) {
            r.append(t[i]).append(" \u00a77* (").append(o[i]).append(')');
            if (i < t.length - 1) r.append('\n');
        }
        return r.toString();
    }

    /**
     * Strip FTB color/format codes and replace literal "\n" escapes with spaces
     * in display text, then trim the result.
     */
    public static String plainFtb(String raw) {
        // Literal backslash-n sequences are replaced before the codes are stripped. A null
        // argument throws.
        return FTB_CODE.matcher(raw.replace("\\n", " ")).replaceAll("").trim();
    }

    /**
     * Append the original text, with Patchouli commands removed, as a grey
     * line below the translation.
     */
    public static String appendOriginalPatchouli(String translated, String original) {
        // Commands become spaces before whitespace is collapsed, so "a$(l)b" reads "a b" instead
        // of "ab".
        String plain = PATCHOULI_COMMAND.matcher(original).replaceAll(" ").replaceAll("\\s+", " ").trim();
        // If the original has nothing but commands, the translation is returned unchanged.
        if (plain.isEmpty()) return translated;
        return translated + "$(br2)$(#888)(" + plain + ")$()";
    }

}
