/*
 * Builds a game folder with an English lang file and a partly filled Turkish one for a "demo"
 * namespace, creates the Minecraft instance for tr_tr, then runs the mod's preInit and checks that
 * it wrote settings.json. The engine's live settings are then pointed at a local Support.Server
 * that answers every request with 500, and one END client tick is posted on the Forge event bus.
 * The test waits until the request bodies mention both untranslated English values, and checks
 * that the value whose key already has a tr_tr entry is never sent.
 */
package me.jalvirel.autotranslation.legacy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.jalvirel.autotranslation.Support;
import me.jalvirel.autotranslation.engine.Engine;
import me.jalvirel.autotranslation.engine.EngineSettings;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import static me.jalvirel.autotranslation.Support.awaitTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** preInit starts the engine; the first END tick pre-translates the language files. */
class StartTest {
    @TempDir
    Path game;

    @Test
    void preInitStartsTheEngineAndTheFirstTickRequestsTheUntranslatedLanguageEntries() throws Exception {
        Path lang = Files.createDirectories(game.resolve("resources/assets/demo/lang"));
        // The "# demo" line is not an entry, and "demo.done" also appears in tr_tr.lang below, so
        // only the other two values need translating.
        Files.write(lang.resolve("en_us.lang"), List.of("# demo", "item.lantern.name=Brass Lantern",
                "demo.door=Open the iron door", "demo.done=Already translated here"), StandardCharsets.UTF_8);
        Files.write(lang.resolve("tr_tr.lang"), List.of("demo.done=Zaten \u00e7evrildi"), StandardCharsets.UTF_8);
        // The key is written before preInit, which starts the engine from this folder.
        Support.writeKey(game.resolve("AutoTranslation"), "local-key");
        new Minecraft(game.toFile(), "tr_tr", List.of(game.resolve("resources")));

        // preInit receives the config folder, yet the settings file is checked under
        // AutoTranslation in the game folder.
        new AutoTranslationMod().preInit(new FMLPreInitializationEvent(game.resolve("config").toFile()));
        Engine engine = Engine.get();
        assertTrue(Files.isRegularFile(game.resolve("AutoTranslation/settings.json")));

        // Every request gets a 500 answer; the test only inspects what was sent, not what comes
        // back.
        try (Support.Server server = new Support.Server("/", (path, query, body) -> new Support.Answer(500, ""))) {
            EngineSettings settings = engine.settings();
            EngineSettings custom = Support.custom(server.url());
            settings.provider = custom.provider;
            settings.endpoint = custom.endpoint;
            settings.sharedPacks = false;
            // The fields are changed on the engine's own settings object, and applyConfig is
            // called so the engine uses them before the tick is posted.
            engine.applyConfig();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));

            // Bodies are joined, so the two texts may arrive in the same request or in different
            // ones.
            awaitTrue(() -> String.join("", server.bodies).contains("Brass Lantern")
                    && String.join("", server.bodies).contains("Open the iron door"));
            assertFalse(String.join("", server.bodies).contains("Already translated here"));
        } finally {
            // Shutting down in finally stops the engine even when an assertion fails.
            engine.shutdown();
        }
    }
}
