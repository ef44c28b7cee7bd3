/*
 * Runs the packaged mod jar in a separate JVM through host.LegacyForgeHost twice: once with only
 * the mod in the mods folder, and once with the jar or folder that holds QuestTranslation copied
 * in beside it. Each run gets its own game directory, writes its combined output to log.txt and is
 * told where to write a JSON report. A run passes only if the process exits before the timeout,
 * the log holds both success markers and the report's "ok" field is true.
 */
package me.jalvirel.autotranslation.legacy;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import betterquesting.api2.utils.QuestTranslation;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The smoke test through the stand-in host, with and without the optional-mod stand-ins. */
class HostSmokeTest {
    @TempDir
    Path dir;

    @Test
    void everySmokeCheckPassesAndTheClientStops() throws Exception {
        // The optional-mod classes are found through QuestTranslation's code source, the location
        // it was loaded from on the test classpath.
        Path optionalMods = Paths.get(QuestTranslation.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (boolean withMods : new boolean[] {false, true}) {
            // A separate folder per run keeps the second run from reading the first run's log or
            // report.
            Path game = dir.resolve("game-" + withMods);
            Path mods = Files.createDirectories(game.resolve("mods"));
            // The relative path resolves against the working directory, so the packaged jar must
            // already be built under target.
            Files.copy(Paths.get("target/autotranslation-forge-1.12.2.jar"), mods.resolve("autotranslation.jar"));
            if (withMods) {
                Files.copy(optionalMods, mods.resolve("optional-mods.jar"));
            }
            Path report = game.resolve("smoke.json");
            // The child uses the same java executable as the test JVM, and its HTTPS proxy
            // properties point at a loopback address.
            Process host = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dautotranslation.smoketest=true", "-Dautotranslation.smoketest.output=" + report,
                    "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=9",
                    "-cp", "target/lib/*", "host.LegacyForgeHost", game.toString(), "tr_tr")
                    .redirectErrorStream(true).redirectOutput(game.resolve("log.txt").toFile()).start();

            // waitFor returns false when the 120 seconds run out, which fails the assertion below.
            boolean stopped = host.waitFor(120, TimeUnit.SECONDS);
            // Killing the process here stops a hung child from outliving the test; after a normal
            // exit it has no effect.
            host.destroyForcibly();
            assertTrue(stopped, "the client stops");
            String log = new String(Files.readAllBytes(game.resolve("log.txt")), StandardCharsets.UTF_8);
            // The whole log is the failure message, so a failed run shows its output.
            assertTrue(log.contains("ALL CHECKS PASSED") && log.contains("(the game was shut down)"), log);
            assertTrue(JsonParser.parseString(new String(Files.readAllBytes(report), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("ok").getAsBoolean());
        }
    }
}
