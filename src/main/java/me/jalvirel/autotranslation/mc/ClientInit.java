package me.jalvirel.autotranslation.mc;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Predicate;

import me.jalvirel.autotranslation.core.util.CoreLog;
import me.jalvirel.autotranslation.engine.Engine;
import me.jalvirel.autotranslation.engine.EngineSettings;
import me.jalvirel.autotranslation.engine.Platform;
import me.jalvirel.autotranslation.engine.SettingsStore;
import me.jalvirel.autotranslation.mc.ftb.FtbBootstrap;
import me.jalvirel.autotranslation.mc.generic.GenericLanguage;
import me.jalvirel.autotranslation.mc.patchouli.PatchouliBootstrap;
import me.jalvirel.autotranslation.mc.smoke.SmokeTest;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Loader-independent client bootstrap: core logging, the engine, optional mod
 * helpers, the tick loop, and the opt-in smoke test.
 */
public final class ClientInit {

    static final Logger LOGGER = LogUtils.getLogger();

    private ClientInit() {
    }

    /**
     * Each loader calls this once with its own callbacks. onClientTick may receive more than one
     * task, because the smoke test registers through it too.
     */
    public static void init(Path gameDir, Predicate<String> isModLoaded, Consumer<Runnable> onClientTick) {
        // Route the UI-free core's diagnostics into the Minecraft log.
        CoreLog.setSink((level, message, error) -> {
            // Any level other than DEBUG, INFO or WARN is logged as an error.
            switch (level) {
                case DEBUG -> LOGGER.debug(message, error);
                case INFO -> LOGGER.info(message, error);
                case WARN -> LOGGER.warn(message, error);
                default -> LOGGER.error(message, error);
            }
        });

        // All mod data, including settings.json, lives under <gameDir>/AutoTranslation.
        final Path dir = gameDir.resolve("AutoTranslation");
        final Platform platform = new Platform() {
            @Override
            public Path dataDir() {
                return dir;
            }

            @Override
            public String languageCode() {
                // The client options are re-read on every call.
                Minecraft mc = Minecraft.getInstance();
                // Falls back to "en_us" until the client instance and its options exist.
                return mc != null && mc.options != null ? mc.options.languageCode : "en_us";
            }

            @Override
            public void runOnClientThread(Runnable task) {
                Minecraft mc = Minecraft.getInstance();
                // With no client instance there is no client thread to post to, so the task runs
                // inline on the caller's thread.
                if (mc == null) {
                    task.run();
                } else {
                    mc.execute(task);
                }
            }

            @Override
            public boolean isModLoaded(String id) {
                return isModLoaded.test(id);
            }

            @Override
            public boolean isDisplayReady() {
                Minecraft mc = Minecraft.getInstance();
                // Ready only once options are loaded and no overlay is showing.
                return mc != null && mc.options != null && mc.getOverlay() == null;
            }
        };

        EngineSettings settings = new SettingsStore(dir.resolve("settings.json")).load();
        Engine engine = Engine.start(platform, settings);

        // The task looks up Engine.get() on every tick instead of capturing the engine started
        // above. It does nothing while that returns null.
        onClientTick.accept(() -> {
            Engine e = Engine.get();
            if (e != null) {
                // Refresh the generic language data when the client language changes.
                GenericLanguage.syncIfNeeded(e);
                e.tick();
            }
        });

        // The check goes through the engine, which answers via the platform's isModLoaded.
        if (engine.isModLoaded("ftbquests")) {
            // Touching the FTB Quests types needs its classes on the classpath,
            // so the hook install is confined to this branch.
            FtbBootstrap.init();
        }
        if (engine.isModLoaded("patchouli")) {
            PatchouliBootstrap.init();
        }

        if (Boolean.getBoolean("autotranslation.smoketest")) {
            // Opt-in smoke test, enabled with -Dautotranslation.smoketest=true.
            SmokeTest.register(onClientTick);
        }

        CoreLog.info("AutoTranslation started for Minecraft 26.1.2");
        LOGGER.info("AutoTranslation started; data folder: {}", dir);
    }
}
