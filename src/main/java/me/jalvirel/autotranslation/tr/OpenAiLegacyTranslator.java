package me.jalvirel.autotranslation.tr;

import java.util.List;
import java.util.Map;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.core.lang.LanguageProfile;
import me.jalvirel.autotranslation.core.provider.ProviderException;
import me.jalvirel.autotranslation.core.provider.ProviderRequest;
import me.jalvirel.autotranslation.core.provider.TranslationContext;
import me.jalvirel.autotranslation.translate.ITranslator;

/**
 * Adapter behind the legacy {@link ITranslator} name {@code OpenAI}: translates single strings through the
 * provider currently configured in {@link TranslationRuntime}.
 */
public final class OpenAiLegacyTranslator implements ITranslator {

    @Override
    public void init() {
    }

    @Override
    public boolean ready() {
        return TranslationRuntime.providerConfigured();
    }

    /** Maximum length of a single chunk. */
    @Override
    public int maxLength() {
        // translate itself does not check this length or split the text.
        return 3000;
    }

    @Override
    public String translate(String text, String tl, String sl) {
        // Returns null rather than throwing; null is also the result for an empty reply or a
        // ProviderException.
        if (!TranslationRuntime.providerConfigured()) {
            return null;
        }
        // Only ProviderException is caught; other runtime exceptions reach the caller.
        try {
            LanguageProfile target = LanguageProfile.of(tl);
            // The legacy SPI translates a single string without a stable id; only the target language is provided.
            TranslationContext context = new TranslationContext("", "language file", "", "", "",
                    Map.of());
            List<String> out = TranslationRuntime.provider().translate(
                    new ProviderRequest(target, List.of(text), context, false));
            // Only the first output of the one-element batch is used.
            return out.isEmpty() ? null : out.get(0);
        } catch (ProviderException e) {
            AutoTranslation.LOGGER.warn("OpenAI translation failed: {}", e.getMessage());
            return null;
        }
    }
}
