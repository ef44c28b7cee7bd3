/*
 * Runs the mod's smoke check in a separate JVM through host.FabricHost and judges that run by its
 * log and the JSON report it writes. The mod jar, its libraries and the jars that hold the FTB
 * Quests and Patchouli classes make up the child's class path. The test passes when the child
 * stops within two minutes, its log has both success lines and no mixin error, and the report's
 * "ok" field is true.
 */
package me.jalvirel.autotranslation.mc;

import com.google.gson.JsonParser;

import dev.ftb.mods.ftbquests.quest.Quest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vazkii.patchouli.client.book.BookPage;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The smoke test in the Fabric host, which applies the mixins, with the FTB Quests and Patchouli stand-ins. */
class SmokeRunTest {
    @Test
    void everySmokeCheckPassesAndTheClientStops(@TempDir Path game) throws Exception {
        String classPath = String.join(File.pathSeparator, "target/autotranslation-26.1.2.jar", "target/lib/*",
                jar(Quest.class), jar(BookPage.class));
        Path report = game.resolve("smoke.json");
        Path log = game.resolve("log.txt");
        // Standard error is merged into the output and both go to the log file, so the child never
        // blocks on a full pipe that nobody reads; the game directory and "tr_tr" are the host's
        // two arguments.
        Process host = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dautotranslation.smoketest=true", "-Dautotranslation.smoketest.output=" + report,
                "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=9",
                "-cp", classPath, "host.FabricHost", game.toString(), "tr_tr")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();

        // waitFor returns false on timeout, and destroyForcibly then ends a hung child; for a
        // child that has already exited, it changes nothing.
        boolean stopped = host.waitFor(120, TimeUnit.SECONDS);
        host.destroyForcibly();
        assertTrue(stopped, "the client stops");
        String output = Files.readString(log);
        // The whole log is the failure message, so a failed check shows what the host printed.
        assertTrue(output.contains("ALL CHECKS PASSED") && output.contains("Client stopped") && !output.contains("mixin/ERROR"), output);
        assertTrue(JsonParser.parseString(Files.readString(report)).getAsJsonObject().get("ok").getAsBoolean(), output);
    }

    /**
     * The file path of the jar or class folder the type was loaded from, taken from its code
     * source.
     */
    private static String jar(Class<?> type) throws Exception {
        return Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }
}
