/*
 * Checks both loader entry points: the Fabric client entrypoint named in fabric.mod.json and the
 * NeoForge @Mod class. Each test builds the game objects in a temporary directory, starts the mod,
 * and checks that AutoTranslation/settings.json was written. It then drives one tick the way that
 * loader would and expects exactly one refresh, which shows the tick reached Engine.tick.
 */
package me.jalvirel.autotranslation.mc;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonParser;

import me.jalvirel.autotranslation.engine.Engine;
import me.jalvirel.autotranslation.mc.fabric.ClientTicks;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each loader's entry starts the engine and its tick reaches Engine.tick. */
class StartTest {

    /** Counts refreshes; a refresh runs only from Engine.tick, after a translation arrived. */
    private static AtomicInteger refreshes(Engine engine) {
        AtomicInteger count = new AtomicInteger();
        engine.registerRefresher(count::incrementAndGet);
        // The arrival is flagged after the counter is registered, so the count moves from 0 to 1
        // only if a later tick reaches the engine.
        engine.onTranslationArrived();
        return count;
    }

    @Test
    void fabricEntrypointStartsTheEngineAndTicks(@TempDir Path game) throws Exception {
        new FabricLoader(game);
        Minecraft mc = new Minecraft(game, "en_us");
        String entry;
        try (InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            // The class name comes from the first entry of the "client" entrypoint array in the
            // packaged fabric.mod.json, so the test follows whatever class the manifest names and
            // fails if that class has no public no-argument constructor.
            entry = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        }
        ((ClientModInitializer) Class.forName(entry).getConstructor().newInstance()).onInitializeClient();

        assertTrue(Files.isRegularFile(game.resolve("AutoTranslation/settings.json")));
        AtomicInteger refreshes = refreshes(Engine.get());
        mc.tick();
        // ClientTicks.run makes the call that the tick mixin would make; mc.tick alone does not
        // run the handlers registered through ClientTicks::add.
        ClientTicks.run();
        assertEquals(1, refreshes.get());
    }

    @Test
    void neoForgeModStartsTheEngineAndTicksOnClientTickPost(@TempDir Path game) throws Exception {
        // Points FML's paths at the temporary game directory before the mod is built, so the
        // settings file checked below lands there.
        FMLPaths.loadAbsolutePaths(game);
        new Minecraft(game, "en_us");
        Engine before = Engine.get();
        // The container is built with the id from the class's own @Mod annotation.
        String modId = AutoTranslationMod.class.getAnnotation(Mod.class).value();
        new AutoTranslationMod(BusBuilder.builder().build(), new ModContainer(modId));

        // A different Engine instance proves that constructing the mod replaced the global engine.
        assertNotSame(before, Engine.get());
        assertTrue(Files.isRegularFile(game.resolve("AutoTranslation/settings.json")));
        AtomicInteger refreshes = refreshes(Engine.get());
        // The count reaches 1 only if the mod subscribed a handler for ClientTickEvent.Post on the
        // NeoForge event bus.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertEquals(1, refreshes.get());
    }
}
