package me.jalvirel.autotranslation.core.provider;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import me.jalvirel.autotranslation.core.lang.LanguageProfile;
import me.jalvirel.autotranslation.core.service.TranslationService;
import me.jalvirel.autotranslation.core.util.Compat;
import me.jalvirel.autotranslation.core.util.Secret;

/** The service, model and limits that the provider settings come to. */
public final class ProviderSelection {
    /** Gemini's free tier allows about ten requests a minute on its flash models. */
    private static final int GEMINI_REQUESTS_PER_MINUTE = 10;

    private final String presetId;
    private final String baseUrl;
    private final String model;
    private final int requestsPerMinute;
    private final boolean keyless;
    private final boolean sendTemperature;
    private final int maxOutputTokens;
    private final Map<String, String> extraParameters;
    private final List<String> fallbackModels;

    private ProviderSelection(String presetId, String baseUrl, String model, int requestsPerMinute,
            boolean keyless, boolean sendTemperature, int maxOutputTokens, Map<String, String> extraParameters,
            List<String> fallbackModels) {
        this.presetId = presetId;
        this.baseUrl = baseUrl;
        this.model = model;
        this.requestsPerMinute = requestsPerMinute;
        this.keyless = keyless;
        this.sendTemperature = sendTemperature;
        this.maxOutputTokens = maxOutputTokens;
        this.extraParameters = extraParameters;
        this.fallbackModels = fallbackModels;
    }

    /**
     * Resolves a provider id; null or unknown ids count as "auto", which takes Gemini when a key
     * is set and keyless machine translation otherwise. Only "custom" uses the endpoint and model
     * given here.
     */
    public static ProviderSelection resolve(String provider, Secret apiKey, String endpoint, String model, int rpm) {
        ProviderPreset preset = ProviderPreset.byId(provider);
        if (preset == null || preset == ProviderPreset.AUTO) {
            preset = apiKey.isEmpty() ? ProviderPreset.GOOGLE_FREE : ProviderPreset.GEMINI;
        }
        switch (preset) {
            case GEMINI:
                // Thinking is switched off: it spends output tokens and time on short game texts.
                return new ProviderSelection(preset.id(), preset.baseUrl(), "gemini-2.5-flash",
                        Math.min(rpm, GEMINI_REQUESTS_PER_MINUTE), false, true, 8192,
                        Collections.singletonMap("reasoning_effort", "none"), Compat.listOf("gemini-2.5-flash-lite"));
            case GOOGLE_FREE:
                return new ProviderSelection(preset.id(), preset.baseUrl(), "gtx", rpm, true, false, 0,
                        Compat.<String, String>mapOf(), Compat.<String>listOf());
            default:
                return new ProviderSelection(preset.id(), endpoint == null ? "" : endpoint,
                        model == null ? "" : model, rpm, false, true, 0,
                        Compat.<String, String>mapOf(), Compat.<String>listOf());
        }
    }

    public String presetId() { return presetId; }

    public String baseUrl() { return baseUrl; }

    public String model() { return model; }

    public int requestsPerMinute() { return requestsPerMinute; }

    public boolean usesKeylessMachineTranslation() { return keyless; }

    public boolean sendTemperature() { return sendTemperature; }

    /** 0 leaves the limit to the service. */
    public int maxOutputTokens() { return maxOutputTokens; }

    public Map<String, String> extraParameters() { return extraParameters; }

    public List<String> fallbackModels() { return fallbackModels; }

    public int maxBatchChars() {
        return TranslationService.Settings.defaults(LanguageProfile.TURKISH).maxBatchChars();
    }

    public int maxSegmentsPerBatch() {
        return TranslationService.Settings.defaults(LanguageProfile.TURKISH).maxSegmentsPerBatch();
    }
}
