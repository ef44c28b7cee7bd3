/*
 * Masker swaps the fragments a translator must keep (URLs, printf specifiers, section-sign and
 * ampersand codes, braces, backticks, slash commands and resource ids) for numbered [[Pn]]
 * placeholders, and can wrap styled runs in [[Rn]]…[[/Rn]] tags. mask and maskRuns build a
 * MaskedText whose placeholder list is indexed by token number, and slice renumbers one piece of
 * it. restore normalizes token spacing and checks placeholders, numbers, markup, line count,
 * length and commentary in a fixed order. It then puts the originals back, split into runs when
 * the source was masked in run mode. The only shared state is a per-profile cache of compiled
 * patterns.
 */
package me.jalvirel.autotranslation.core.mask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.jalvirel.autotranslation.core.util.Compat;

/**
 * Makes source text translation-safe with opaque placeholders and verifies answers before they are restored.
 */
public final class Masker {
    /**
     * Whitespace inside the brackets is tolerated, so an answer's "[[ P 3 ]]" still matches;
     * normalizeTokens later rewrites it to "[[P3]]".
     */
    private static final Pattern PLACEHOLDER_TOKEN = Pattern.compile("\\[\\[\\s*P\\s*(\\d+)\\s*]]");
    /**
     * Group 1 holds "/" for a closing tag or is empty for an opening one; group 2 is the run
     * index.
     */
    private static final Pattern RUN_TAG = Pattern.compile("\\[\\[\\s*(/?)\\s*R\\s*(\\d+)\\s*]]");
    /**
     * Matches either kind of token in any spacing, so it finds sources whose own text could not be
     * told apart from generated tokens.
     */
    private static final Pattern ANY_TOKEN_LIKE = Pattern.compile("\\[\\[\\s*/?\\s*[PR]\\s*\\d+\\s*]]");
    private static final Pattern DIGITS = Pattern.compile("\\d+");
    private static final Pattern LETTER = Pattern.compile("\\p{L}");
    /**
     * Catches progress or ratio pairs such as "3/10" or "12 : 30"; whitespace is removed before
     * they are compared.
     */
    private static final Pattern COMPOUND_NUMBER = Pattern.compile("\\d+\\s*[/:]\\s*\\d+");

    /**
     * An answer whose stripped, lowercased visible text begins with one of these phrases is
     * rejected as commentary, unless the source begins the same way.
     */
    private static final List<String> PREAMBLES = Compat.listOf(
        "here is the translation", "here's the translation", "sure,", "sure!", "certainly",
        "of course", "translation:", "translated text:", "i'm sorry", "i am sorry", "as an ai",
        "elbette", "tabii", "\u00e7eviri:", "ceviri:", "i\u015fte \u00e7eviri", "iste ceviri",
        "i\u015fte t\u00fcrk\u00e7e", "\u00fczg\u00fcn\u00fcm"
    );

    private static final String URL = "(?:https?://|www\\.)[^\\s<>\"'`]*[^\\s<>\"'`.,;:!?)\\]]";
    private static final String DOLLAR_COMMAND = "\\$\\([^)\\n]*\\)";
    private static final String BRACES = "\\{[^{}\\n]*}";
    private static final String ESCAPES = "\\\\[&{}n]";
    private static final String PRINTF =
        "%%|%(?:\\d+\\$)?[-#+0,(]*\\d*(?:\\.\\d+)?[sdfxXoeEgGcbnS]";
    private static final String SECTION_HEX = "\u00a7x(?:\u00a7[0-9a-fA-F]){6}";
    private static final String SECTION_CODE = "\u00a7[0-9a-fk-orA-FK-OR]";
    private static final String AMP_CODE = "&#[0-9a-fA-F]{6}|&[0-9a-fk-orA-FK-OR]";
    private static final String BACKTICKS = "`[^`\\n]+`";
    private static final String COMMAND =
        "(?<![\\w/:.])/[A-Za-z][A-Za-z0-9_]*(?:[ ]+(?:[@~^][^\\s]*|\\d[^\\s]*|[^\\s]*:[^\\s]+))*";
    // Namespaced resource ids. The lookbehind keeps a match from starting inside
    // a word, path or anchor; the trailing lookbehind drops a dangling '.', '/' or '-'.
    private static final String RESOURCE_ID =
        "(?<![\\w:/.#-])#?[a-z][a-z0-9_.-]*:[a-z0-9_][a-z0-9_./-]*(?<![./-])";

    /**
     * Each profile's pattern is compiled once; the concurrent map lets threads share one Masker.
     */
    private final Map<MaskProfile, Pattern> patterns = new ConcurrentHashMap<>();

    /**
     * At any position Java's alternation takes the first alternative that matches, so the order
     * parts are added in decides which fragment wins an overlap.
     */
    private Pattern patternFor(MaskProfile profile) {
        return patterns.computeIfAbsent(profile, p -> {
            List<String> parts = new ArrayList<>();
            parts.add(URL);               // URLs first: dots/slashes inside must not match RESOURCE_ID
            if (p.dollarCommands) parts.add(DOLLAR_COMMAND);
            if (p == MaskProfile.FTB_RICH || p == MaskProfile.PATCHOULI)
                parts.add(ESCAPES);
            parts.add(BRACES);
            parts.add(PRINTF);
            parts.add(SECTION_HEX);
            parts.add(SECTION_CODE);
            if (p.ampersandCodes) parts.add(AMP_CODE);
            parts.add(BACKTICKS);
            parts.add(COMMAND);
            parts.add(RESOURCE_ID);       // last: yields to URL/COMMAND by ordering
            return Pattern.compile(String.join("|", parts));
        });
    }

    /**
     * Masks a whole text. A source that already looks like a token becomes unsafe and must pass through.
     */
    public MaskedText mask(String source, MaskProfile profile) {
        // A null source is treated as empty text with no placeholders.
        if (source == null) source = "";
        if (ANY_TOKEN_LIKE.matcher(source).find()) return MaskedText.unsafe(source, profile);
        List<String> placeholders = new ArrayList<>();
        String masked = maskInto(source, profile, placeholders);
        // A run count of 0 marks single-text mode for restore.
        return new MaskedText(source, masked, Compat.listCopyOf(placeholders), 0, false, profile);
    }

    /**
     * Masks styled text runs, wrapping each in run boundary markers.
     */
    public MaskedText maskRuns(List<String> runs, MaskProfile profile) {
        StringBuilder original = new StringBuilder();
        for (String run : runs) {
            // One token-like run makes the whole input unsafe, with all runs joined (nulls as
            // empty) as its text.
            if (run != null && ANY_TOKEN_LIKE.matcher(run).find()) {
                return MaskedText.unsafe(runs.stream().map(r -> r == null ? "" : r).collect(Collectors.joining()), profile);
            }
            original.append(run == null ? "" : run);
        }
        // One placeholder list serves every run, so numbering is global: ["a %s", "b %d"] becomes
        // "[[R0]]a [[P0]][[/R0]][[R1]]b [[P1]][[/R1]]".
        List<String> placeholders = new ArrayList<>();
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < runs.size(); i++) {
            String run = runs.get(i) == null ? "" : runs.get(i);
            masked.append("[[R").append(i).append("]]")
                .append(maskInto(run, profile, placeholders))
                .append("[[/R").append(i).append("]]");
        }
        return new MaskedText(original.toString(), masked.toString(),
            Compat.listCopyOf(placeholders), runs.size(), false, profile);
    }

    /**
     * Appends to the caller's list and numbers new tokens from its current size, which keeps
     * indexes unique across runs.
     */
    private String maskInto(String source, MaskProfile profile, List<String> placeholders) {
        Matcher m = patternFor(profile).matcher(source);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            // A zero-length match would create an empty placeholder, so that position is left as
            // plain text.
            if (m.end() == m.start()) continue;
            out.append(source, last, m.start()).append("[[P").append(placeholders.size()).append("]]");
            placeholders.add(m.group());
            last = m.end();
        }
        out.append(source, last, source.length());
        return out.toString();
    }

    /**
     * Builds a standalone masked text from a piece of a larger one, renumbering its placeholders locally.
     */
    public MaskedText slice(MaskedText whole, String maskedPiece) {
        // Local placeholder texts in first-seen order, plus the map from global index to local
        // index.
        List<String> local = new ArrayList<>();
        Map<Integer, Integer> renumber = new HashMap<>();
        Matcher m = PLACEHOLDER_TOKEN.matcher(maskedPiece);
        StringBuilder masked = new StringBuilder(), original = new StringBuilder();
        int last = 0;
        while (m.find()) {
            int global = Integer.parseInt(m.group(1));
            // The first occurrence of a global index takes the next local number and repeats reuse
            // it, so "[[P4]] x [[P7]]" becomes "[[P0]] x [[P1]]". Every global index must exist in
            // the whole's list.
            int idx = renumber.computeIfAbsent(global, g -> {
                local.add(whole.placeholders().get(g));
                return local.size() - 1;
            });
            String between = maskedPiece.substring(last, m.start());
            masked.append(between).append("[[P").append(idx).append("]]");
            // The original is rebuilt with each placeholder's source text, so the slice stays
            // self-contained and can be restored on its own.
            original.append(between).append(whole.placeholders().get(global));
            last = m.end();
        }
        String tail = maskedPiece.substring(last);
        masked.append(tail); original.append(tail);
        return new MaskedText(original.toString(), masked.toString(), Compat.listCopyOf(local),
            0, false, whole.profile());
    }

    /**
     * Returns the masked text with run tags removed and placeholders replaced by spaces.
     */
    public String visibleText(MaskedText masked) {
        // Run tags vanish outright while placeholders become a space, so the words on either side
        // of a placeholder do not merge.
        String text = RUN_TAG.matcher(masked.masked()).replaceAll("");
        return PLACEHOLDER_TOKEN.matcher(text).replaceAll(" ");
    }

    /**
     * Tells whether a piece has no text worth answering.
     */
    public boolean hasNoTranslatableLetters(MaskedText masked) {
        // \p{L} matches a letter of any script; a piece made only of placeholders, digits and
        // punctuation has none.
        return !LETTER.matcher(visibleText(masked)).find();
    }

    /**
     * Restores a model answer after placeholder, run structure, and safety checks.
     */
    public RestoreResult restore(MaskedText source, String translated) {
        return restore(source, translated, true);
    }

    /**
     * Passing checkCommentary as false skips only the forbidden-markup and preamble checks. The
     * first failing check supplies the reason.
     */
    public RestoreResult restore(MaskedText source, String translated, boolean checkCommentary) {
        if (source.unsafe()) return RestoreResult.failure("source contains token-like text");
        if (translated == null || Compat.isBlank(translated)) return RestoreResult.failure("empty translation");
        // Everything below, including substitution, relies on the canonical token spelling
        // produced here.
        String normalized = normalizeTokens(translated);
        String problem = checkPlaceholders(source, normalized);
        if (problem != null) return RestoreResult.failure(problem);

        // Only visible text is compared, so digits inside masked fragments such as "%1$s" do not
        // count.
        String visibleSource = stripTokens(source.masked());
        String visibleTarget = stripTokens(normalized);
        // Digit runs are compared as sorted multisets: "3 of 10" to "10 of 3" passes, but "5"
        // turning into "6" or vanishing fails.
        if (!digitRuns(visibleSource).equals(digitRuns(visibleTarget)))
            return RestoreResult.failure("numbers changed");
        // "3 / 10" equals "3/10" after whitespace removal, but "10/3" fails here even though its
        // digit runs match.
        if (!compoundNumbers(visibleSource).equals(compoundNumbers(visibleTarget)))
            return RestoreResult.failure("progress or ratio numbers changed");

        // Answers must not gain markup characters that the source did not have.
        if (source.profile() != null && source.profile().forbiddenInVisibleText != null
            && checkCommentary) {
            Pattern forbidden = source.profile().forbiddenInVisibleText;
            // Only markup the answer gained fails; markup already present in the source is allowed
            // through.
            if (forbidden.matcher(visibleTarget).find() && !forbidden.matcher(visibleSource).find()) {
                return RestoreResult.failure(
                    "answer contains markup characters that were not in the source");
            }
        }

        // Newlines are counted over the full texts, tokens included, so each source line must map
        // to exactly one answer line.
        if (count(source.masked(), '\n') != count(normalized, '\n'))
            return RestoreResult.failure("line structure changed");
        // Sources under 12 stripped visible characters skip this check. A 20-character source
        // accepts answers of 4 to 100 characters.
        if (Compat.strip(visibleSource).length() >= 12) {
            double ratio = (double) Compat.strip(visibleTarget).length()
                / Math.max(1, Compat.strip(visibleSource).length());
            if (ratio < 0.2 || ratio > 5.0) return RestoreResult.failure("implausible length");
        }
        String lowerTarget = Compat.strip(visibleTarget).toLowerCase(Locale.ROOT);
        String lowerSource = Compat.strip(visibleSource).toLowerCase(Locale.ROOT);
        for (String preamble : PREAMBLES) {
            if (checkCommentary && lowerTarget.startsWith(preamble) && !lowerSource.startsWith(preamble))
                return RestoreResult.failure("answer starts with commentary");
        }

        if (!source.isRunMode()) {
            // The answer is stripped first, and the source's own edge spacing is then copied back
            // around it.
            String restored = substitute(Compat.strip(normalized), source.placeholders());
            return RestoreResult.success(copyEdgeWhitespace(source.original(), restored));
        }
        return restoreRuns(source, normalized);
    }

    /**
     * Text before the first opening tag is prepended to the first run. Text after a closing tag
     * goes to the run just closed. Runs are listed in answer order, which may differ from source
     * order, and each keeps its source index.
     */
    private RestoreResult restoreRuns(MaskedText source, String normalized) {
        List<RestoreResult.Run> runs = new ArrayList<>();
        boolean[] opened = new boolean[source.runCount()];
        boolean[] closed = new boolean[source.runCount()];
        Matcher m = RUN_TAG.matcher(normalized);
        int cursor = 0;
        int current = -1;
        StringBuilder leading = new StringBuilder();
        StringBuilder body = new StringBuilder();
        while (m.find()) {
            String between = normalized.substring(cursor, m.start());
            boolean closing = !m.group(1).isEmpty();
            int index = Integer.parseInt(m.group(2));
            if (index < 0 || index >= source.runCount()) return RestoreResult.failure("unknown run tag");
            if (!closing) {
                if (current != -1) return RestoreResult.failure("nested run tags");
                if (opened[index]) return RestoreResult.failure("duplicated run tag");
                opened[index] = true;
                current = index;
                // Only text after the opening tag belongs to the run being built.
                body.setLength(0);
                // For "x[[R0]]a[[/R0]]y[[R1]]b[[/R1]]z" this yields runs (0,"ay") and (1,"bz"),
                // and "x" is added to the first run below.
                if (runs.isEmpty()) leading.append(between); else appendToLast(runs, between);
            } else {
                if (current != index) return RestoreResult.failure("unbalanced run tags");
                if (closed[index]) return RestoreResult.failure("duplicated run tag");
                closed[index] = true;
                body.append(between);
                runs.add(new RestoreResult.Run(index, body.toString()));
                current = -1;
            }
            cursor = m.end();
        }
        String tail = normalized.substring(cursor);
        if (current != -1) return RestoreResult.failure("unclosed run tag");
        appendToLast(runs, tail);
        // Every source run must be opened and closed; duplicates were already rejected inside the
        // loop.
        for (int i = 0; i < source.runCount(); i++) {
            if (!opened[i] || !closed[i]) return RestoreResult.failure("run tag missing");
        }
        // Leading text is attached only after the loop, once the first run exists.
        if (!runs.isEmpty() && leading.length() > 0) {
            RestoreResult.Run first = runs.get(0);
            runs.set(0, new RestoreResult.Run(first.styleIndex(), leading + first.text()));
        }
        List<RestoreResult.Run> restored = new ArrayList<>(runs.size());
        for (RestoreResult.Run run : runs) {
            // Substitution happens after the structure checks; checkPlaceholders has already
            // bounded every index.
            restored.add(new RestoreResult.Run(run.styleIndex(),
                substitute(run.text(), source.placeholders())));
        }
        return RestoreResult.success(restored);
    }

    /**
     * Nothing is attached before any run has closed. Runs are immutable, so the last one is
     * replaced with a longer copy.
     */
    private static void appendToLast(List<RestoreResult.Run> runs, String extra) {
        if (extra.isEmpty() || runs.isEmpty()) return;
        RestoreResult.Run last = runs.get(runs.size() - 1);
        runs.set(runs.size() - 1, new RestoreResult.Run(last.styleIndex(), last.text() + extra));
    }

    private String checkPlaceholders(MaskedText source, String normalized) {
        int expected = source.placeholders().size();
        // Each placeholder must appear exactly once. With no expected placeholders, any token
        // found is reported as invented.
        int[] seen = new int[expected];
        Matcher m = PLACEHOLDER_TOKEN.matcher(normalized);
        while (m.find()) {
            int index = Integer.parseInt(m.group(1));
            if (index >= expected) return "invented placeholder";
            seen[index]++;
        }
        for (int count : seen) {
            if (count == 0) return "placeholder lost";
            if (count > 1) return "placeholder duplicated";
        }
        // In run mode, tags are checked later by restoreRuns; in single mode, any tag is an error.
        if (!source.isRunMode() && RUN_TAG.matcher(normalized).find())
            return "unexpected run tag";
        return null;
    }

    /**
     * Two passes rewrite spaced placeholders and run tags into canonical form, such as "[[ / R 1
     * ]]" becoming "[[/R1]]". quoteReplacement keeps the replacement text literal.
     */
    private static String normalizeTokens(String text) {
        Matcher p = PLACEHOLDER_TOKEN.matcher(text);
        StringBuffer canonical = new StringBuffer();
        while (p.find()) p.appendReplacement(canonical,
            Matcher.quoteReplacement("[[P" + p.group(1) + "]]"));
        p.appendTail(canonical);
        Matcher r = RUN_TAG.matcher(canonical);
        StringBuffer result = new StringBuffer();
        while (r.find()) r.appendReplacement(result,
            Matcher.quoteReplacement("[[" + r.group(1) + "R" + r.group(2) + "]]"));
        r.appendTail(result);
        return result.toString();
    }

    /**
     * Masked fragments go back in literally; every index must be within the list.
     */
    private static String substitute(String text, List<String> placeholders) {
        Matcher m = PLACEHOLDER_TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            out.append(text, last, m.start()).append(placeholders.get(Integer.parseInt(m.group(1))));
            last = m.end();
        }
        out.append(text, last, text.length());
        return out.toString();
    }

    /**
     * Same result as visibleText, but it works on a plain string.
     */
    private static String stripTokens(String text) {
        String t = RUN_TAG.matcher(text).replaceAll("");
        return PLACEHOLDER_TOKEN.matcher(t).replaceAll(" ");
    }

    private static List<String> digitRuns(String text) {
        List<String> runs = new ArrayList<>();
        Matcher m = DIGITS.matcher(text); while (m.find()) runs.add(m.group());
        // Sorting makes the comparison ignore order. Runs are compared as strings, so "05" and "5"
        // differ.
        String[] array = runs.toArray(new String[0]); Arrays.sort(array);
        return Arrays.asList(array);
    }

    private static List<String> compoundNumbers(String text) {
        List<String> found = new ArrayList<>();
        Matcher m = COMPOUND_NUMBER.matcher(text);
        while (m.find()) found.add(m.group().replaceAll("\\s+", ""));
        Collections.sort(found);
        return found;
    }

    private static int count(String text, char c) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) == c) n++;
        return n;
    }

    /**
     * Copies the source's leading and trailing whitespace but stops at a newline. "  Hello "
     * restored as "Hola" becomes "  Hola ".
     */
    private static String copyEdgeWhitespace(String original, String translated) {
        int start = 0;
        while (start < original.length() && Character.isWhitespace(original.charAt(start))
            && original.charAt(start) != '\n') start++;
        int end = original.length();
        while (end > start && Character.isWhitespace(original.charAt(end - 1))
            && original.charAt(end - 1) != '\n') end--;
        return original.substring(0, start) + translated + original.substring(end);
    }
}
