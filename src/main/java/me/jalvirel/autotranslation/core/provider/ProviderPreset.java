package me.jalvirel.autotranslation.core.provider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The translation services a player can pick by id; {@link ProviderSelection} resolves them. */
public enum ProviderPreset {
    /** Gemini with a key, otherwise keyless machine translation. */
    AUTO("auto", "", ""),
    /** Google's Gemini through its OpenAI-compatible address. */
    GEMINI("gemini", "https://generativelanguage.googleapis.com/v1beta/openai",
            "https://aistudio.google.com/apikey"),
    /** Keyless machine translation; GoogleFreeProvider posts to this address. */
    GOOGLE_FREE("google-free", "https://translate.googleapis.com/translate_a/t", ""),
    /** Any OpenAI-compatible service, at the endpoint and model of the settings. */
    CUSTOM("custom", "", "");

    private final String id;
    private final String baseUrl;
    private final String keyUrl;

    ProviderPreset(String id, String baseUrl, String keyUrl) {
        this.id = id;
        this.baseUrl = baseUrl;
        this.keyUrl = keyUrl;
    }

    /** The preset with this id, ignoring case and surrounding spaces; null for unknown ids. */
    public static ProviderPreset byId(String id) {
        if (id == null) return null;
        String wanted = id.trim().toLowerCase(Locale.ROOT);
        for (ProviderPreset preset : values()) {
            if (preset.id.equals(wanted)) return preset;
        }
        return null;
    }

    public static List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (ProviderPreset preset : values()) ids.add(preset.id);
        return ids;
    }

    public String id() { return id; }

    /** The service address; empty where the settings supply it. */
    public String baseUrl() { return baseUrl; }

    /** The page where a key is made; empty when the service needs none. */
    public String keyUrl() { return keyUrl; }
}
