package me.jalvirel.autotranslation.core.glossary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.jalvirel.autotranslation.core.util.Compat;
import me.jalvirel.autotranslation.core.util.Hashing;

/**
 * Terminology memory. Holds two tiers of terms:
 *
 * <ul>
 *   <li><b>Strict terms</b> ({@link #replaceTerms}/{@link #put}): detected at
 *       word boundaries case-insensitively, longest first.</li>
 *   <li><b>Prompt hints</b> ({@link #replaceHints}): pairs matched against
 *       whole words of the text. Hints are shadowed by strict terms of the
 *       same spelling.</li>
 * </ul>
 *
 * {@link #version()} is a fingerprint of the strict terms.
 *
 * <p>Updates are serialized by a lock; readers see volatile snapshots.
 */
public final class Glossary {

    /** A source/target term pair. */
    public static final class Term {
        private final String source;
        private final String target;

        public Term(String source, String target) {
            this.source = source;
            this.target = target;
        }

        public String source() {
            return source;
        }

        public String target() {
            return target;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Term other = (Term) o;
            return Objects.equals(source, other.source) && Objects.equals(target, other.target);
        }

        @Override
        public int hashCode() {
            return Objects.hash(source, target);
        }

        @Override
        public String toString() {
            return "Term[source=" + source + ", target=" + target + "]";
        }
    }

    private static final class Compiled {
        private final Term term;
        private final Pattern pattern;

        public Compiled(Term term, Pattern pattern) {
            this.term = term;
            this.pattern = pattern;
        }

        public Term term() {
            return term;
        }

        public Pattern pattern() {
            return pattern;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Compiled other = (Compiled) o;
            return Objects.equals(term, other.term) && Objects.equals(pattern, other.pattern);
        }

        @Override
        public int hashCode() {
            return Objects.hash(term, pattern);
        }

        @Override
        public String toString() {
            return "Compiled[term=" + term + ", pattern=" + pattern + "]";
        }
    }

    private final Object lock = new Object();
    private volatile Map<String, String> terms = Compat.mapOf();
    private volatile Map<String, String> hints = Compat.mapOf();
    private volatile List<Compiled> compiled = Compat.listOf();
    private volatile Map<String, Term> hintIndex = Compat.mapOf();
    private volatile String version = "0";

    public Glossary() {
        rebuild(new LinkedHashMap<>(), Compat.mapOf());
    }

    public static Glossary of(Map<String, String> terms) {
        Glossary g = new Glossary();
        g.replaceTerms(terms);
        return g;
    }

    /** Replaces the strict terms; null or blank entries are dropped. */
    public void replaceTerms(Map<String, String> newTerms) {
        synchronized (lock) {
            // Hints are passed as stored, including currently shadowed ones, so removing a strict
            // term later lets its same-spelled hint become active again.
            rebuild(clean(newTerms), hints);
        }
    }

    /** Replaces the prompt hints; null or blank entries are dropped. */
    public void replaceHints(Map<String, String> newHints) {
        synchronized (lock) {
            rebuild(new LinkedHashMap<>(terms), clean(newHints));
        }
    }

    public void put(String source, String target) {
        if (source == null || Compat.isBlank(source) || target == null || Compat.isBlank(target)) {
            return;
        }
        synchronized (lock) {
            Map<String, String> copy = new LinkedHashMap<>(terms);
            // Drops an existing key differing only in case or surrounding whitespace, so the new
            // spelling replaces it instead of adding a near-duplicate; with no such key this
            // removes null, which is a no-op.
            copy.remove(findKey(copy, source));
            copy.put(Compat.strip(source), Compat.strip(target));
            rebuild(copy, hints);
        }
    }

    public void remove(String source) {
        if (source == null) {
            return;
        }
        synchronized (lock) {
            Map<String, String> copy = new LinkedHashMap<>(terms);
            String key = findKey(copy, source);
            // No rebuild happens when nothing matched, so the version stays the same.
            if (key != null) {
                copy.remove(key);
                rebuild(copy, hints);
            }
        }
    }

    public Map<String, String> terms() {
        return terms;
    }

    public String version() {
        return version;
    }

    /** Number of prompt hints. */
    public int hintCount() {
        return hints.size();
    }

    /**
     * Terms appearing in the text, at most {@code limit}: strict terms first
     * (longest first, whole-word, case-insensitive), then hints matched
     * against runs of up to four words.
     */
    public Map<String, String> matching(String text, int limit) {
        Map<String, String> found = new LinkedHashMap<>();
        if (text == null || Compat.isBlank(text) || limit <= 0) {
            return found;
        }
        // Each pattern matches independently, so "Iron" inside "Iron Golem" is also reported if
        // the limit allows; longest-first only decides who wins when the limit is reached.
        for (Compiled c : compiled) {
            if (found.size() >= limit) {
                break;
            }
            if (c.pattern().matcher(text).find()) {
                found.put(c.term().source(), c.term().target());
            }
        }
        // Hints only fill the slots left by strict terms.
        Map<String, Term> hintsNow = hintIndex;
        if (found.size() < limit && !hintsNow.isEmpty()) {
            // Look up word runs, longest first, against the normalized hint keys.
            List<String> words = new ArrayList<>();
            Matcher m = WORD.matcher(text);
            while (m.find()) {
                words.add(m.group().toLowerCase(Locale.ROOT));
            }
            // Runs go from four words down to one. A hint only matches if its key normalizes to
            // the same lower-cased words WORD yields, so keys of more than four words never match.
            for (int n = Math.min(4, words.size()); n >= 1 && found.size() < limit; n--) {
                for (int i = 0; i + n <= words.size() && found.size() < limit; i++) {
                    Term term = hintsNow.get(String.join(" ", words.subList(i, i + n)));
                    if (term != null) {
                        // A hint hit by several runs is recorded once.
                        found.putIfAbsent(term.source(), term.target());
                    }
                }
            }
        }
        return found;
    }

    /**
     * A word starts with a letter or digit and may continue with letters, digits, hyphens and
     * straight or curly apostrophes, so "Jack-o'-Lantern" is one word.
     */
    private static final Pattern WORD = Pattern.compile(
        "[\\p{L}\\p{N}][\\p{L}\\p{N}'\u2019-]*"
    );

    /** Lower-cases and collapses whitespace so hint keys compare like tokenized text. */
    private static String normalizeKey(String key) {
        // Example: "  Iron\tGolem " becomes "iron golem".
        return String.join(" ", Compat.strip(key.toLowerCase(Locale.ROOT)).split("\\s+"));
    }

    private void rebuild(Map<String, String> newTerms, Map<String, String> newHints) {
        Map<String, Term> hintMap = new HashMap<>();
        for (Map.Entry<String, String> hint : newHints.entrySet()) {
            // Strict terms shadow hints of the same spelling.
            if (findKey(newTerms, hint.getKey()) == null) {
                // Hints normalizing to the same key collapse; the later one in insertion order
                // wins.
                hintMap.put(normalizeKey(hint.getKey()), new Term(hint.getKey(), hint.getValue()));
            }
        }
        hintIndex = hintMap;
        List<Compiled> list = new ArrayList<>(newTerms.size());
        for (Map.Entry<String, String> e : newTerms.entrySet()) {
            // Whole-word match: no letter or digit directly before or after.
            Pattern p = Pattern.compile(
                "(?<![\\p{L}\\p{N}])"
                    + Pattern.quote(e.getKey())
                    + "(?![\\p{L}\\p{N}])",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
            );
            list.add(new Compiled(new Term(e.getKey(), e.getValue()), p));
        }
        // Longest terms first.
        list.sort(Comparator.comparingInt((Compiled c) -> c.term().source().length()).reversed());

        // Version fingerprint over the strict terms, independent of insertion order and key case.
        StringBuilder canonical = new StringBuilder();
        // Case-insensitive ordering makes the fingerprint independent of insertion order. Keys are
        // lower-cased but targets kept as is, so changing a target's case changes the version.
        // Hints never contribute.
        Map<String, String> sorted = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        sorted.putAll(newTerms);
        sorted.forEach((k, v) ->
            canonical.append(k.toLowerCase(Locale.ROOT)).append('\0').append(v).append('\n')
        );

        terms = Collections.unmodifiableMap(new LinkedHashMap<>(newTerms));
        hints = Collections.unmodifiableMap(new LinkedHashMap<>(newHints));
        compiled = Compat.listCopyOf(list);
        version = Hashing.sha256(canonical.toString()).substring(0, 12);
    }

    private static Map<String, String> clean(Map<String, String> input) {
        Map<String, String> out = new LinkedHashMap<>();
        if (input == null) {
            return out;
        }
        input.forEach((k, v) -> {
            if (k != null && v != null && !Compat.isBlank(k) && !Compat.isBlank(v)) {
                // Stripped keys can collide; for "Iron " and "Iron" only the later value is kept.
                out.put(Compat.strip(k), Compat.strip(v));
            }
        });
        return out;
    }

    /** Existing key equal to the given one, ignoring case and surrounding whitespace. */
    private static String findKey(Map<String, String> map, String key) {
        if (key == null) {
            return null;
        }
        for (String existing : map.keySet()) {
            if (existing.equalsIgnoreCase(Compat.strip(key))) {
                return existing;
            }
        }
        return null;
    }
}
