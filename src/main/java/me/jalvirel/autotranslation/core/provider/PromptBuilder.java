/*
 * Builds the two chat messages for one translation batch. systemPrompt fixes the target language,
 * the JSON answer format and the placeholder rules, and on the strict round adds a warning that an
 * earlier answer broke them. userPrompt writes the non-blank context fields, then the glossary,
 * then the masked segments. userPrompt always ends with the TEXTS header and, after one line
 * break, the segments as a single-line JSON array; FakeOpenAiServer reads the text after the
 * prompt's last line break as that array.
 */
package me.jalvirel.autotranslation.core.provider;

import com.google.gson.JsonArray;

import java.util.Map;

import me.jalvirel.autotranslation.core.lang.LanguageProfile;
import me.jalvirel.autotranslation.core.util.Compat;

/**
 * Writes the chat prompt. The answer is read back as {@code {"translations":[...]}}, one string
 * per segment in order, and each must then pass the placeholder checks of the Masker.
 */
final class PromptBuilder {
    /** Heads the last line of the user prompt: the segments as one JSON array. */
    private static final String TEXTS = "Texts (JSON array):";

    private PromptBuilder() {
    }

    static String systemPrompt(LanguageProfile target, boolean strict) {
        // The language is named both ways, in the form "English name (native name)", taken from
        // the target profile.
        String language = target.englishName() + " (" + target.nativeName() + ")";
        StringBuilder prompt = new StringBuilder()
                .append("You translate text from a Minecraft game and its mods from English into ")
                .append(language).append(".\n")
                .append("Answer with JSON only, in the form {\"translations\":[\"...\"]}: exactly one ")
                .append("translated string per input text, in the same order.\n")
                .append("Rules:\n")
                .append("- Keep every placeholder such as [[P0]] exactly once and unchanged.\n")
                .append("- Keep every pair such as [[R0]]...[[/R0]] around the words it styles.\n")
                .append("- Keep the same line breaks, and every number and n/m pair unchanged.\n")
                .append("- Add no markup of your own: no \u00a7, &, {, }, \\ or $( characters.\n")
                .append("- Use the glossary terms given. The context is only for understanding; ")
                .append("do not translate it.\n")
                .append("- Write no preamble, note or explanation.");
        // The stricter wording goes at the end, so the base rules read the same in both rounds.
        if (strict) {
            prompt.append("\nAn earlier answer to these texts broke these rules. Follow them exactly: every ")
                    .append("placeholder, pair, line break and number must be as in the input.");
        }
        return prompt.toString();
    }

    static String userPrompt(ProviderRequest request) {
        TranslationContext context = request.context();
        StringBuilder prompt = new StringBuilder();
        line(prompt, "Mod", context.sourceMod());
        line(prompt, "Content", context.contentType());
        line(prompt, "Title", context.titleContext());
        line(prompt, "Context before (do not translate)", context.contextBefore());
        line(prompt, "Context after (do not translate)", context.contextAfter());
        Map<String, String> glossary = context.glossary();
        // A null or empty glossary writes no "Glossary:" header; each entry becomes one "- term =
        // translation" line, in the map's iteration order.
        if (glossary != null && !glossary.isEmpty()) {
            prompt.append("Glossary:\n");
            for (Map.Entry<String, String> term : glossary.entrySet()) {
                prompt.append("- ").append(term.getKey()).append(" = ").append(term.getValue()).append('\n');
            }
        }
        // Each segment is added as a JSON string, and the array's toString escapes quotes,
        // backslashes and line breaks, so a segment such as "a\nb" stays on the final line.
        JsonArray texts = new JsonArray();
        for (String segment : request.segments()) {
            texts.add(segment);
        }
        // One line: JSON escapes the line breaks inside the segments.
        return prompt.append(TEXTS).append('\n').append(texts).toString();
    }

    /**
     * Null and blank values are skipped, so missing context adds no empty labels; a value is
     * written as given.
     */
    private static void line(StringBuilder prompt, String label, String value) {
        if (value != null && !Compat.isBlank(value)) {
            prompt.append(label).append(": ").append(value).append('\n');
        }
    }
}
