/*
 * Tests ProviderSelection presets and both providers against loopback servers. For the keyless
 * provider it checks the form-encoded batch and the nested-array reply. For the OpenAI-compatible
 * provider it checks fallback models, remembered dropped parameters and failure classification by
 * HTTP status. Each server records request bodies, so body counts show how many HTTP calls a
 * translate made, failed ones included.
 */
package me.jalvirel.autotranslation.core.provider;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;

import me.jalvirel.autotranslation.Support;
import me.jalvirel.autotranslation.core.lang.LanguageProfile;
import me.jalvirel.autotranslation.core.util.Secret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Provider presets and selection, and the two providers against loopback servers. */
class ProvidersTest {
    private static final Secret KEY = Secret.of("local-key-0815");

    /**
     * Builds a request for the Turkish profile with no translation context; the last flag is false
     * in every test here.
     */
    private static ProviderRequest request(String... segments) {
        return new ProviderRequest(LanguageProfile.TURKISH, List.of(segments), TranslationContext.none(), false);
    }

    @Test
    void presetsResolveFromTheSettings() {
        // An explicit custom preset keeps the given endpoint, model and rate unchanged.
        ProviderSelection custom = ProviderSelection.resolve("custom", KEY, "http://127.0.0.1:9/v1", "my-model", 120);
        assertEquals(List.of("custom", "http://127.0.0.1:9/v1", "my-model"),
                List.of(custom.presetId(), custom.baseUrl(), custom.model()));
        assertEquals(120, custom.requestsPerMinute());
        assertFalse(custom.usesKeylessMachineTranslation());

        // With a key, auto picks gemini and ignores the given endpoint and model, taking the
        // preset's base URL and at least one fallback model.
        ProviderSelection keyed = ProviderSelection.resolve("auto", KEY, "http://ignored/v1", "ignored", 60);
        assertEquals("gemini", keyed.presetId());
        assertEquals(ProviderPreset.byId("gemini").baseUrl(), keyed.baseUrl());
        assertFalse(keyed.fallbackModels().isEmpty());

        // With an empty secret, auto resolves to the keyless google-free preset.
        ProviderSelection keyless = ProviderSelection.resolve("auto", Secret.empty(), "http://ignored/v1", "x", 60);
        assertEquals("google-free", keyless.presetId());
        assertTrue(keyless.usesKeylessMachineTranslation());
        assertTrue(ProviderPreset.byId("google-free").baseUrl().startsWith("https://"));

        // An unknown id with no key also lands on google-free, and that preset batches at most 24
        // segments.
        ProviderSelection unknown = ProviderSelection.resolve("no-such-service", Secret.empty(), "", "", 60);
        assertEquals("google-free", unknown.presetId());
        assertEquals(24, unknown.maxSegmentsPerBatch());
        // The preset order is fixed, so adding a preset changes this list.
        assertEquals(List.of("auto", "gemini", "google-free", "custom"), ProviderPreset.ids());
    }

    @Test
    void keylessProviderSpeaksTheMachineTranslationFormat() throws Exception {
        // The handler splits the form body on & and strips the two-character "q=" from each field.
        // It echoes each decoded segment with a "TR| " prefix, as one [text, "en"] entry.
        try (Support.Server google = new Support.Server("/translate_a/t", (path, query, body) -> {
            JsonArray answer = new JsonArray();
            for (String field : body.split("&")) {
                JsonArray entry = new JsonArray();
                entry.add("TR| " + URLDecoder.decode(field.substring(2), StandardCharsets.UTF_8));
                entry.add("en");
                answer.add(entry);
            }
            // Only the exact query client=gtx&sl=en&tl=tr gets a 200, so a wrong language code
            // makes translate fail on the 400.
            return new Support.Answer(query.equals("client=gtx&sl=en&tl=tr") ? 200 : 400, answer.toString());
        })) {
            GoogleFreeProvider provider = new GoogleFreeProvider(() -> google.url() + "/translate_a/t", () -> 5000);

            // Placeholders and run tags come back unchanged, so segments are sent as they are, one
            // q field each.
            assertEquals(List.of("TR| Hello [[P0]]world", "TR| [[R0]]Bye[[/R0]]"),
                    provider.translate(request("Hello [[P0]]world", "[[R0]]Bye[[/R0]]")));
            assertTrue(google.bodies.get(0).startsWith("q="), google.bodies.get(0));
        }
    }

    @Test
    void aQuotaOnThePrimaryModelMovesToTheFallbackModel() throws Exception {
        // Any body naming model "primary" gets a 429 with a per-day limit message; every other
        // body gets a normal answer.
        try (Support.Server service = new Support.Server("/v1/chat/completions", (path, query, body) ->
                body.contains("\"model\":\"primary\"")
                        ? new Support.Answer(429, "{\"error\":\"limit of requests per day reached\"}")
                        : new Support.Answer(200, Support.chatAnswer("Merhaba")))) {
            OpenAiCompatibleProvider provider = new OpenAiCompatibleProvider(() -> new OpenAiSettings(
                    service.url() + "/v1", "primary", KEY, 2000, 5000, 0.2, 0, true, Map.of(), List.of("backup")));

            // On the first call primary gets the 429 and backup then answers, so two bodies are
            // recorded.
            assertEquals(List.of("Merhaba"), provider.translate(request("Hello")));
            assertEquals(2, service.bodies.size());
            // The exhausted model is skipped while its quota lasts.
            assertEquals(List.of("Merhaba"), provider.translate(request("Hello")));
            // The second call goes straight to backup: one more body makes three, and the third
            // names backup.
            assertEquals(3, service.bodies.size());
            assertTrue(service.bodies.get(2).contains("\"model\":\"backup\""));
        }
    }

    @Test
    void aRejectedOptionalParameterIsDroppedAndRemembered() throws Exception {
        // Any body that carries response_format is refused with a 400 naming that parameter.
        try (Support.Server service = new Support.Server("/v1/chat/completions", (path, query, body) ->
                body.contains("response_format")
                        ? new Support.Answer(400, "{\"error\":\"Unknown parameter: response_format\"}")
                        : new Support.Answer(200, Support.chatAnswer("Merhaba")))) {
            // The base URL has a trailing slash here and still reaches the /v1/chat/completions
            // context.
            OpenAiCompatibleProvider provider = new OpenAiCompatibleProvider(() -> new OpenAiSettings(
                    service.url() + "/v1/", "m", KEY, 2000, 5000, Double.NaN, 0, true, Map.of(), List.of()));

            assertEquals(List.of("Merhaba"), provider.translate(request("Hello")));
            assertEquals(List.of("Merhaba"), provider.translate(request("Hello")));
            // Three bodies in all: the first call sends response_format, is refused and retries
            // without it, and the second call leaves it out from the start.
            assertEquals(3, service.bodies.size());
        }
    }

    @Test
    void failuresAreClassifiedAndOnlyPassingOnesRetried() throws Exception {
        // A one-element array, so the handler lambda can read a status that the test changes
        // between calls.
        int[] status = {401};
        try (Support.Server service = new Support.Server("/v1/chat/completions",
                (path, query, body) -> new Support.Answer(status[0], "{\"error\":\"no\"}"))) {
            OpenAiCompatibleProvider provider = new OpenAiCompatibleProvider(() -> new OpenAiSettings(
                    service.url() + "/v1", "m", KEY, 2000, 5000, Double.NaN, 0, false, Map.of(), List.of()));
            // A 401 maps to AUTH and is not retryable.
            ProviderException auth = assertThrows(ProviderException.class, () -> provider.translate(request("Hi")));
            assertEquals(ProviderException.Kind.AUTH, auth.kind());
            assertFalse(auth.retryable());

            // Switching the same server to 503 gives SERVER, which is marked retryable.
            status[0] = 503;
            ProviderException server = assertThrows(ProviderException.class, () -> provider.translate(request("Hi")));
            assertEquals(ProviderException.Kind.SERVER, server.kind());
            assertTrue(server.retryable());
        }
        // An empty answer is a bad answer, which may come out well when asked again.
        ProviderException empty = assertThrows(ProviderException.class, () -> OpenAiCompatibleProvider.parseResponse(
                "{\"choices\":[{\"message\":{\"content\":\"\"},\"finish_reason\":\"stop\"}]}", 1));
        assertTrue(empty.retryable());
        // With an empty secret the provider reports itself unconfigured, and translate throws
        // NOT_CONFIGURED; the .invalid host is a reserved name that never resolves.
        OpenAiCompatibleProvider unset = new OpenAiCompatibleProvider(() -> new OpenAiSettings(
                "https://example.invalid/v1", "m", Secret.empty(), 2000, 5000, Double.NaN, 0, true, Map.of(), List.of()));
        assertFalse(unset.isConfigured());
        assertEquals(ProviderException.Kind.NOT_CONFIGURED,
                assertThrows(ProviderException.class, () -> unset.translate(request("Hi"))).kind());
    }
}
