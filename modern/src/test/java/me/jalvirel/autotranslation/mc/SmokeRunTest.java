package me.jalvirel.autotranslation.mc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** M6: the smoke test, driven through its ticks, writes its report and stops the client. */
class SmokeRunTest {
    @Test
    void smokeTestWritesItsReport(@TempDir Path game) throws Exception {
        Path report = game.resolve("smoke.json");
        System.setProperty("autotranslation.smoketest", "true");
        System.setProperty("autotranslation.smoketest.output", report.toString());
        Minecraft mc = Client.start(game, "en_us", "http://127.0.0.1:9");
        mc.setScreen(new TitleScreen());
        for (int tick = 0; tick < 5000 && mc.isRunning(); tick++) {
            Client.tick(mc);
        }
        assertFalse(mc.isRunning());

        Map<String, Boolean> checks = new HashMap<>();
        for (JsonElement check : JsonParser.parseString(Files.readString(report)).getAsJsonObject().getAsJsonArray("checks")) {
            JsonObject c = check.getAsJsonObject();
            checks.put(c.get("name").getAsString(), c.get("ok").getAsBoolean());
        }
        assertEquals(true, checks.get("translation engine started"));
        assertEquals(true, checks.get("provider configured against local fake endpoint"));
        assertEquals(true, checks.get("pipeline translates a plain text through the HTTP provider"));
        assertTrue(checks.get("ftbquests: detection agrees with classpath"));
        assertTrue(checks.get("patchouli: detection agrees with classpath"));
    }
}
