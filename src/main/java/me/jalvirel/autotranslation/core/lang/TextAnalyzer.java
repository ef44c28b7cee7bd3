/*
 * Decides whether a visible string should be sent for translation or skipped. analyze rejects
 * blank and identifier-like strings, splits the rest into letter words, and scores English and
 * Turkish cues per word while ignoring configured excluded words. For a Turkish target it compares
 * those two scores; otherwise checkNonTurkishTarget looks for the target's script and, for five
 * Latin-script languages, for target function words and accents. fold strips diacritics so that
 * accented words match the accentless word lists.
 */
package me.jalvirel.autotranslation.core.lang;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.jalvirel.autotranslation.core.util.Compat;

/** Conservative language detector deciding whether visible text needs translation. */
public final class TextAnalyzer {
    public enum Decision {
        TRANSLATE, SKIP_BLANK, SKIP_NO_WORDS, SKIP_IDENTIFIER, SKIP_ALREADY_TARGET, SKIP_EXCLUDED
    }

    /**
     * Entries are accentless because words are folded before lookup; English words are matched
     * lowercased but unfolded.
     */
    private static final Set<String> TURKISH_WORDS = Compat.setOf(
            "ve", "bir", "bu", "icin", "ile", "ama", "gibi", "daha", "cok", "kadar", "sonra", "hic", "olarak",
            "olan", "yok", "degil", "veya", "bunu", "buna", "bunun", "size", "bana", "beni", "sana", "seni", "oyuncu",
            "gorev", "esya", "icinde", "uzerinde", "ayni", "yeni", "eski", "tum", "bazi", "sadece", "ancak", "fakat",
            "cunku", "diger", "iki", "ilk", "lutfen", "hadi", "evet", "hayir", "nasil", "neden", "nerede", "hangi",
            "baslat", "bitir", "tamamla", "odul", "bolum", "kitap", "sunucu", "oyun", "dunya", "blok", "alet",
            "silah", "zirh", "yemek");

    private static final Set<String> ENGLISH_WORDS = Compat.setOf(
            "the", "and", "to", "of", "a", "in", "is", "it", "you", "that", "for", "on", "with", "as", "are", "be",
            "this", "your", "will", "can", "have", "from", "or", "by", "at", "an", "not", "all", "but", "if",
            "when", "use", "get", "make", "each", "more", "new", "has", "was", "were", "which", "their", "them",
            "they", "then", "than", "into", "out", "up", "any", "only", "also", "just", "must", "should", "would",
            "could", "complete", "collect", "craft", "obtain", "place", "kill", "reward", "quest", "chapter", "click",
            "open");

    /**
     * A word is a run of letters, optionally joined to a second run by one straight or curly
     * apostrophe, so "don't" is one word and digits or underscores split words.
     */
    private static final Pattern WORD = Pattern.compile("\\p{L}+(?:['\u2019]\\p{L}+)?");
    /**
     * A word matching STRONG_TURKISH adds 4 to the Turkish score; otherwise a WEAK_TURKISH match
     * adds 2.
     */
    private static final Pattern STRONG_TURKISH = Pattern.compile("[\u011f\u011e\u0131\u0130\u015f\u015e]");
    private static final Pattern WEAK_TURKISH = Pattern.compile("[\u00e7\u00c7\u00f6\u00d6\u00fc\u00dc]");
    private static final Pattern CYRILLIC = Pattern.compile("[\\u0400-\\u04FF]");
    private static final Pattern HAN = Pattern.compile("[\\u4E00-\\u9FFF]");
    /**
     * This range also contains the HAN range, so text with only Han characters counts as already
     * Japanese for a ja target.
     */
    private static final Pattern JA_SCRIPT = Pattern.compile("[\\u3040-\\u30FF\\u4E00-\\u9FFF]");
    private static final Pattern HANGUL = Pattern.compile("[\\uAC00-\\uD7AF\\u1100-\\u11FF]");
    private static final Pattern ARABIC = Pattern.compile("[\\u0600-\\u06FF]");
    private static final Pattern HEBREW = Pattern.compile("[\\u0590-\\u05FF]");
    private static final Pattern GREEK = Pattern.compile("[\\u0370-\\u03FF]");
    private static final Pattern THAI = Pattern.compile("[\\u0E00-\\u0E7F]");

    private static final Set<String> FRENCH_WORDS = Compat.setOf(
            "les", "des", "une", "dans", "pour", "avec", "sur", "pas", "plus", "vous", "nous", "mais", "aux",
            "cette", "sont", "est", "etre", "avoir", "faire", "tout", "comme", "votre", "leurs", "et", "du", "au",
            "qui", "que", "ces", "besoin", "de");
    private static final Pattern FRENCH_ACCENTS =
            Pattern.compile("[\u00e9\u00e8\u00ea\u00eb\u00e0\u00e2\u00f9\u00fb\u00ee\u00ef\u00f4\u0153\u00e6\u00c9\u00c8\u00ca\u00cb\u00c0\u00c2\u00d9\u00db\u00ce\u00cf\u00d4\u0152\u00c6]");
    private static final Set<String> GERMAN_WORDS = Compat.setOf(
            "und", "der", "die", "das", "nicht", "mit", "auf", "fur", "ein", "eine", "einer", "einem", "einen",
            "oder", "auch", "sind", "ist", "wird", "kann", "nach", "aus", "dem", "den", "von", "vom", "zu",
            "zum", "zur", "bei", "im", "am");
    private static final Pattern GERMAN_ACCENTS = Pattern.compile("[\u00e4\u00f6\u00fc\u00df\u00c4\u00d6\u00dc]");
    private static final Set<String> SPANISH_WORDS = Compat.setOf(
            "los", "las", "una", "del", "para", "con", "por", "como", "pero", "mas", "esta", "este", "son",
            "todo", "puede", "sus", "sin", "de", "en", "que");
    private static final Pattern SPANISH_ACCENTS = Pattern.compile("[\u00e1\u00e9\u00ed\u00f3\u00fa\u00f1\u00bf\u00a1\u00c1\u00c9\u00cd\u00d3\u00da\u00d1]");
    private static final Set<String> PORTUGUESE_WORDS = Compat.setOf(
            "uma", "dos", "das", "para", "com", "por", "como", "mais", "nao", "esta", "sao", "voce", "seus",
            "pelo", "de", "em", "que");
    private static final Pattern PORTUGUESE_ACCENTS = Pattern.compile("[\u00e3\u00f5\u00e1\u00e9\u00ed\u00f3\u00fa\u00e2\u00ea\u00f4\u00c3\u00d5\u00c1\u00c9\u00cd\u00d3\u00da\u00c2\u00ca\u00d4]");
    private static final Set<String> ITALIAN_WORDS = Compat.setOf(
            "gli", "una", "nel", "della", "delle", "degli", "con", "per", "come", "sono", "puo", "questo",
            "questa", "anche", "alla", "di", "che", "ed");
    private static final Pattern ITALIAN_ACCENTS = Pattern.compile("[\u00e0\u00e8\u00e9\u00ec\u00f2\u00f9\u00c0\u00c8\u00c9\u00cc\u00d2\u00d9]");

    /**
     * Matches, case-sensitively and against the whole stripped text, a namespace:path form with
     * optional leading #, a name with three or more dot-separated segments, or a path ending in a
     * two-to-four-letter extension, such as "minecraft:stone", "item.mod.name" or "icon.png".
     */
    private static final Pattern IDENTIFIER = Pattern.compile(
            "^(?:#?[a-z0-9_.-]+:[a-z0-9_./-]+|[a-z0-9_-]+(?:\\.[a-z0-9_-]+){2,}|[a-z0-9_./-]+\\.[a-z]{2,4})$");

    private final Pattern extraTargetFeature;
    private final Set<String> excludedWords;

    /**
     * An invalid regex is ignored and leaves no extra feature; excluded words are compared with
     * root-lowercased words, so an entry containing capitals never matches.
     */
    public TextAnalyzer(String extraTargetFeatureRegex, Set<String> excludedWords) {
        Pattern parsed = null;
        if (extraTargetFeatureRegex != null && !Compat.isBlank(extraTargetFeatureRegex)) {
            try { parsed = Pattern.compile(extraTargetFeatureRegex); } catch (RuntimeException ignored) {}
        }
        this.extraTargetFeature = parsed;
        this.excludedWords = excludedWords == null ? Compat.setOf() : Compat.setCopyOf(excludedWords);
    }

    public TextAnalyzer() { this(null, Compat.setOf()); }

    public Decision analyze(String visibleText, LanguageProfile target) {
        if (visibleText == null || Compat.isBlank(visibleText)) return Decision.SKIP_BLANK;
        String text = Compat.strip(visibleText);
        // A lowercase key such as "gui.menu.title" is skipped before any word scoring.
        if (IDENTIFIER.matcher(text).matches()) return Decision.SKIP_IDENTIFIER;

        int words = 0;
        int englishScore = 0;
        int turkishScore = 0;
        // The word list is needed only for non-Turkish targets.
        List<String> nonExcludedWords = target.isTurkish() ? null : new ArrayList<>();
        Matcher matcher = WORD.matcher(text);
        int excluded = 0;
        while (matcher.find()) {
            String word = matcher.group();
            words++;
            String lower = word.toLowerCase(Locale.ROOT);
            // Excluded words still count in words but add no score, so text made only of them is
            // skipped as excluded.
            if (excludedWords.contains(lower)) {
                excluded++;
                continue;
            }
            if (ENGLISH_WORDS.contains(lower)) englishScore += 2;
            String folded = fold(lower);
            if (TURKISH_WORDS.contains(folded)) turkishScore += 2;
            if (STRONG_TURKISH.matcher(word).find()) turkishScore += 4;
            else if (WEAK_TURKISH.matcher(word).find()) turkishScore += 2;
            if (nonExcludedWords != null) nonExcludedWords.add(word);
        }
        if (words == 0) return Decision.SKIP_NO_WORDS;
        if (excluded == words) return Decision.SKIP_EXCLUDED;
        // The extra feature counts as Turkish evidence here; for other targets it is checked again
        // in checkNonTurkishTarget.
        if (extraTargetFeature != null && extraTargetFeature.matcher(text).find()) turkishScore += 2;
        if (target.isTurkish()) {
            // For example, "bu bir test" scores Turkish 4 and English 0, so it is skipped; "this
            // is a test" scores English 6 and Turkish 0, so it is translated.
            return turkishScore >= 3 && turkishScore > 2 * englishScore
                    ? Decision.SKIP_ALREADY_TARGET
                    : Decision.TRANSLATE;
        }
        return checkNonTurkishTarget(text, target, nonExcludedWords, englishScore);
    }

    private Decision checkNonTurkishTarget(String text, LanguageProfile target,
                                           List<String> words, int englishScore) {
        String lang = target.languageOnly();
        // Script checks run only when no English list word was seen, so one English word in mixed
        // text forces the word-based path.
        if (englishScore == 0) {
            if (("ru".equals(lang) || "uk".equals(lang) || "bg".equals(lang) || "be".equals(lang)
                    || "sr".equals(lang) || "mk".equals(lang) || "kk".equals(lang))
                    && CYRILLIC.matcher(text).find()) return Decision.SKIP_ALREADY_TARGET;
            if ("zh".equals(lang) && HAN.matcher(text).find()) return Decision.SKIP_ALREADY_TARGET;
            if ("ja".equals(lang) && JA_SCRIPT.matcher(text).find()) return Decision.SKIP_ALREADY_TARGET;
            if ("ko".equals(lang) && HANGUL.matcher(text).find()) return Decision.SKIP_ALREADY_TARGET;
            if (("ar".equals(lang) || "fa".equals(lang) || "ur".equals(lang))
                    && ARABIC.matcher(text).find()) return Decision.SKIP_ALREADY_TARGET;
            if ("he".equals(lang) && HEBREW.matcher(text).find()) return Decision.SKIP_ALREADY_TARGET;
            if ("el".equals(lang) && GREEK.matcher(text).find()) return Decision.SKIP_ALREADY_TARGET;
            if ("th".equals(lang) && THAI.matcher(text).find()) return Decision.SKIP_ALREADY_TARGET;
        }
        Set<String> targetWords = null;
        Pattern targetAccents = null;
        Set<String> sharedWords = Compat.setOf();
        // sharedWords are words valid in both English and the target; each occurrence takes back
        // the 2 English points it earned.
        if ("fr".equals(lang)) {
            targetWords = FRENCH_WORDS;
            targetAccents = FRENCH_ACCENTS;
            sharedWords = Compat.setOf("a", "on");
        } else if ("de".equals(lang)) {
            targetWords = GERMAN_WORDS;
            targetAccents = GERMAN_ACCENTS;
            sharedWords = Compat.setOf("in", "an");
        } else if ("es".equals(lang)) {
            targetWords = SPANISH_WORDS;
            targetAccents = SPANISH_ACCENTS;
            sharedWords = Compat.setOf("a");
        } else if ("pt".equals(lang)) {
            targetWords = PORTUGUESE_WORDS;
            targetAccents = PORTUGUESE_ACCENTS;
            sharedWords = Compat.setOf("a", "as");
        } else if ("it".equals(lang)) {
            targetWords = ITALIAN_WORDS;
            targetAccents = ITALIAN_ACCENTS;
            sharedWords = Compat.setOf("a", "in");
        }
        if (targetWords != null && words != null) {
            int targetScore = 0;
            int effectiveEnglish = englishScore;
            for (String word : words) {
                String lower = word.toLowerCase(Locale.ROOT);
                if (sharedWords.contains(lower) && ENGLISH_WORDS.contains(lower)) {
                    effectiveEnglish = Math.max(0, effectiveEnglish - 2);
                }
                String folded = fold(lower);
                if (targetWords.contains(folded)) targetScore += 2;
                if (targetAccents != null && targetAccents.matcher(word).find()) targetScore += 2;
            }
            // For a French target, "vous avez besoin de pierre" scores 2 each for "vous", "besoin"
            // and "de", giving 6 against English 0, so it is skipped.
            if (targetScore >= 4 && targetScore > 2 * effectiveEnglish) {
                return Decision.SKIP_ALREADY_TARGET;
            }
        }
        // Last fallback: the extra feature alone marks the text as target language only when no
        // English word was seen.
        if (extraTargetFeature != null && extraTargetFeature.matcher(text).find()
                && englishScore == 0) return Decision.SKIP_ALREADY_TARGET;
        return Decision.TRANSLATE;
    }

    /**
     * Maps dotless i to i, decomposes with NFD and removes combining marks, so "için" becomes
     * "icin" and matches the Turkish list.
     */
    private static String fold(String lower) {
        String replaced = lower
                .replace('\u0131', 'i');
        String decomposed = Normalizer.normalize(replaced, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}+", "");
    }
}
