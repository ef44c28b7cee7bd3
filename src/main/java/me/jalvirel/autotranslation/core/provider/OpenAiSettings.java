package me.jalvirel.autotranslation.core.provider;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.jalvirel.autotranslation.core.util.Compat;
import me.jalvirel.autotranslation.core.util.Secret;

/** Connection settings of an OpenAI-compatible chat-completions service. */
public final class OpenAiSettings {
    private static final String CHAT_PATH = "/chat/completions";

    private final String endpoint;
    private final String model;
    private final Secret apiKey;
    private final int connectTimeoutMillis;
    private final int requestTimeoutMillis;
    private final double temperature;
    private final int maxOutputTokens;
    private final boolean jsonResponseFormat;
    private final Map<String, String> extraParameters;
    private final List<String> fallbackModels;

    /**
     * @param endpoint    the service base such as {@code https://api.openai.com/v1}, or the full
     *                    chat-completions address
     * @param temperature NaN leaves the field out of the request
     * @param maxOutputTokens 0 or less leaves the field out of the request
     */
    public OpenAiSettings(String endpoint, String model, Secret apiKey, int connectTimeoutMillis,
            int requestTimeoutMillis, double temperature, int maxOutputTokens, boolean jsonResponseFormat,
            Map<String, String> extraParameters, List<String> fallbackModels) {
        this.endpoint = chatUrl(endpoint);
        this.model = model;
        this.apiKey = apiKey;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.requestTimeoutMillis = requestTimeoutMillis;
        this.temperature = temperature;
        this.maxOutputTokens = maxOutputTokens;
        this.jsonResponseFormat = jsonResponseFormat;
        this.extraParameters = extraParameters;
        this.fallbackModels = fallbackModels;
    }

    /** The chat-completions address, built from the base once; already complete addresses stay. */
    private static String chatUrl(String base) {
        String url = Compat.strip(base);
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url.isEmpty() || url.endsWith(CHAT_PATH) ? url : url + CHAT_PATH;
    }

    /** The address requests are posted to. */
    public String endpoint() { return endpoint; }

    public String model() { return model; }

    public Secret apiKey() { return apiKey; }

    public int connectTimeoutMillis() { return connectTimeoutMillis; }

    public int requestTimeoutMillis() { return requestTimeoutMillis; }

    public double temperature() { return temperature; }

    public int maxOutputTokens() { return maxOutputTokens; }

    public boolean jsonResponseFormat() { return jsonResponseFormat; }

    public Map<String, String> extraParameters() { return extraParameters; }

    public List<String> fallbackModels() { return fallbackModels; }

    /** The endpoint's host; "unknown" without one and "invalid" for an unparseable address. */
    public String host() {
        try {
            String host = URI.create(endpoint).getHost();
            return host == null ? "unknown" : host;
        } catch (RuntimeException e) {
            return "invalid";
        }
    }

    /** An http(s) endpoint with a host, a model and a key are all present. */
    public boolean looksConfigured() {
        String lower = endpoint.toLowerCase(Locale.ROOT);
        String host = host();
        return (lower.startsWith("https://") || lower.startsWith("http://"))
                && !host.equals("unknown") && !host.equals("invalid")
                && !Compat.isBlank(model) && !apiKey.isEmpty();
    }

    /** The same settings for another model. */
    public OpenAiSettings withModel(String other) {
        return new OpenAiSettings(endpoint, other, apiKey, connectTimeoutMillis, requestTimeoutMillis,
                temperature, maxOutputTokens, jsonResponseFormat, extraParameters, fallbackModels);
    }
}
