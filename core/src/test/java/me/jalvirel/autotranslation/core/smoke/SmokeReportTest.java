/*
 * Runs the OpenAI-compatible provider against FakeOpenAiServer, then builds a SmokeReport from one
 * check and one wait, writes it as JSON and reads it back. The written report carries the checks
 * and what the server saw: the request count and whether an Authorization header arrived. A wait
 * whose condition never holds turns ok false once its ticks run out.
 */
package me.jalvirel.autotranslation.core.smoke;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.jalvirel.autotranslation.core.lang.LanguageProfile;
import me.jalvirel.autotranslation.core.provider.OpenAiCompatibleProvider;
import me.jalvirel.autotranslation.core.provider.OpenAiSettings;
import me.jalvirel.autotranslation.core.provider.ProviderRequest;
import me.jalvirel.autotranslation.core.provider.TranslationContext;
import me.jalvirel.autotranslation.core.util.Compat;
import me.jalvirel.autotranslation.core.util.Secret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SmokeReportTest {
    @TempDir
    Path dir;

    @Test
    void theReportCarriesTheChecksAndWhatTheServerSaw() throws Exception {
        FakeOpenAiServer server = new FakeOpenAiServer();
        try {
            OpenAiCompatibleProvider provider = new OpenAiCompatibleProvider(() -> new OpenAiSettings(
                    "http://127.0.0.1:" + server.port() + "/v1", "smoke-model", Secret.of("smoke-key-1"),
                    2000, 5000, Double.NaN, 0, true, Map.of(), List.of()));
            // Two segments, one with a newline and a placeholder; the fake answers "TR| " plus
            // each segment, unchanged.
            List<String> out = provider.translate(new ProviderRequest(LanguageProfile.TURKISH,
                    List.of("Hello brave miner", "Line one\nline [[P0]]two"), TranslationContext.none(), false));
            assertEquals(List.of("TR| Hello brave miner", "TR| Line one\nline [[P0]]two"), out);

            SmokeReport report = new SmokeReport();
            report.check("pipeline translates", out.get(0).equals("TR| Hello brave miner"), "");
            // The wait stays pending until tickPending runs, and with a condition that is already
            // true the first tick reports true.
            report.waitFor("arrives later", () -> true, 3, () -> "never");
            assertTrue(report.tickPending());
            Path file = dir.resolve("reports").resolve("smoke-result.json");
            // Only dir exists, so write must create the reports folder, as the read-back shows.
            report.write(file, report.toJson(server));

            JsonObject written = Compat.parseJson(Files.readString(file)).getAsJsonObject();
            assertTrue(written.get("ok").getAsBoolean());
            assertEquals(1, written.get("providerRequests").getAsInt());
            assertTrue(written.get("authorizationHeaderSent").getAsBoolean());
            // Two checks: the direct check and the resolved wait.
            assertEquals(2, written.getAsJsonArray("checks").size());

            // With one tick allowed and a condition that never holds, the wait counts as failed
            // after one tick and ok turns false.
            report.waitFor("never arrives", () -> false, 1, () -> "timed out");
            report.tickPending();
            assertFalse(report.toJson(server).get("ok").getAsBoolean());
        } finally {
            server.close();
        }
    }
}
