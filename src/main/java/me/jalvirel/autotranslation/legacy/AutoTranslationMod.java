/*
 * Sets up the client-side translation engine during Forge pre-initialization and then drives it
 * from client ticks. preInit sends CoreLog output to a log4j logger and builds a Platform adapter
 * whose data directory is an AutoTranslation folder beside the config directory. It then loads
 * settings.json from that folder, starts the Engine, registers this instance on the Forge event
 * bus and hands the engine a refresher for certain quest and book screens. On the first END-phase
 * client tick that finds an engine, pretranslation over LanguageFiles starts once, unless
 * smoke-test mode is on. Every END tick then calls Engine.tick.
 */
package me.jalvirel.autotranslation.legacy;

import java.nio.file.Path;

import me.jalvirel.autotranslation.core.util.CoreLog;
import me.jalvirel.autotranslation.engine.Engine;
import me.jalvirel.autotranslation.engine.EngineSettings;
import me.jalvirel.autotranslation.engine.Platform;
import me.jalvirel.autotranslation.engine.SettingsStore;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(modid = AutoTranslationMod.MOD_ID, name = "AutoTranslation",
        version = "@VERSION@", clientSideOnly = true,
        acceptedMinecraftVersions = "[1.12.2]")
public class AutoTranslationMod {

    public static final String MOD_ID = "autotranslation";
    static final Logger LOGGER = LogManager.getLogger("AutoTranslation");

    /**
     * Set on the first END tick that sees an engine, so startPretranslation is attempted at most
     * once per mod instance; the flag is set even when the smoke-test property suppresses the
     * call.
     */
    private boolean pretranslationStarted;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        CoreLog.setSink(new CoreLog.Sink() {
            @Override
            public void log(CoreLog.Level level, String message, Throwable error) {
                // DEBUG, INFO and WARN map to the matching log4j levels; every other level is
                // logged as error.
                switch (level) {
                    case DEBUG:
                        LOGGER.debug(message, error);
                        break;
                    case INFO:
                        LOGGER.info(message, error);
                        break;
                    case WARN:
                        LOGGER.warn(message, error);
                        break;
                    default:
                        LOGGER.error(message, error);
                        break;
                }
            }
        });

        // Parent of the config directory, so a config folder at game/config gives data in
        // game/AutoTranslation; settings.json and the platform's dataDir share it.
        final Path dir = event.getModConfigurationDirectory().getParentFile().toPath()
                .resolve("AutoTranslation");

        Platform platform = new Platform() {
            @Override
            public Path dataDir() {
                return dir;
            }

            @Override
            public String languageCode() {
                Minecraft mc = Minecraft.func_71410_x();
                // Lower-cased field_74363_ab, or en_us while the Minecraft object or its
                // field_71474_y is still null.
                return mc != null && mc.field_71474_y != null ? mc.field_71474_y.field_74363_ab.toLowerCase()
                        : "en_us";
            }

            @Override
            public void runOnClientThread(Runnable task) {
                Minecraft.func_71410_x().func_152344_a(task);
            }

            @Override
            public boolean isModLoaded(String modId) {
                return Loader.isModLoaded(modId);
            }
        };

        EngineSettings settings = new SettingsStore(dir.resolve("settings.json")).load();
        Engine engine = Engine.start(platform, settings);

        // Registering here makes onClientTick receive events; onClientTick still checks
        // Engine.get() for null before using it.
        MinecraftForge.EVENT_BUS.register(this);

        engine.registerRefresher(new Runnable() {
            @Override
            public void run() {
                refreshOpenScreen();
            }
        });
        // Boolean.getBoolean reads a JVM system property and is true only for the value "true";
        // the same property also stops pretranslation in onClientTick.
        if (Boolean.getBoolean("autotranslation.smoketest")) {
            SmokeTest.register();
        }

        CoreLog.info("AutoTranslation (Turkish pipeline) started for Minecraft 1.12.2");
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases; acting only on END runs the body once
        // per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Engine current = Engine.get();
        if (current == null) {
            return;
        }
        if (!pretranslationStarted) {
            pretranslationStarted = true;
            if (!Boolean.getBoolean("autotranslation.smoketest")) {
                current.startPretranslation(new LanguageFiles());
            }
        }
        current.tick();
    }

    static void refreshOpenScreen() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71462_r == null) {
            return;
        }
        String name = mc.field_71462_r.getClass().getName();
        // Only screens whose class is in one of these three packages get func_146280_a with the
        // ScaledResolution's two values; any other screen is left as it is.
        if (name.startsWith("betterquesting.") || name.startsWith("com.feed_the_beast.ftbquests.")
                || name.startsWith("vazkii.patchouli.")) {
            ScaledResolution res = new ScaledResolution(mc);
            mc.field_71462_r.func_146280_a(mc, res.func_78326_a(), res.func_78328_b());
        }
    }
}
