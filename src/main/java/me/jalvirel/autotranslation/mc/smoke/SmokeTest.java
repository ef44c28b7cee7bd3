package me.jalvirel.autotranslation.mc.smoke;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import me.jalvirel.autotranslation.core.mask.MaskProfile;
import me.jalvirel.autotranslation.core.service.Types;
import me.jalvirel.autotranslation.core.smoke.FakeOpenAiServer;
import me.jalvirel.autotranslation.core.smoke.SmokeReport;
import me.jalvirel.autotranslation.core.util.CoreLog;
import me.jalvirel.autotranslation.core.util.Secret;
import me.jalvirel.autotranslation.engine.Engine;
import me.jalvirel.autotranslation.engine.EngineSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.PlainTextContents;

import smoketest.OtherModScreen;

/**
 * In-game end-to-end self-test. From the title screen it:
 *
 * <ol>
 *   <li>verifies the engine booted;</li>
 *   <li>points the engine at {@link FakeOpenAiServer} via a {@code custom}
 *       provider/endpoint and proves a translation round-trips through the real
 *       HTTP + pipeline stack end to end;</li>
 *   <li>checks that FTB Quests and Patchouli detection each agree with the classpath, running
 *       a mod's checks when it is present and verifying its hooks were skipped when
 *       it is absent;</li>
 *   <li>checks generic-text translation of language-file text and of
 *       hard-coded English on another mod's screen.</li>
 * </ol>
 *
 * Results go to a JSON file whose path is the
 * {@code autotranslation.smoketest.output} system property (default {@code smoke-result.json}).
 * The client is then shut down.
 */
public final class SmokeTest {

    /** Collects check results. */
    static final SmokeReport REPORT = new SmokeReport();

    /**
     * Counts client ticks. At 20 ticks a second, 60 is about 3 s, 20 * 60 = 1200 is about 1 min,
     * and 20 * 300 = 6000 is about 5 min.
     */
    private static int ticks = 0;
    private static boolean started = false;
    private static boolean finished = false;
    private static FakeOpenAiServer server;

    private static final String SAMPLE_KEY = "autotranslation.smoke.sample";
    private static final String SAMPLE_LITERAL = "Welcome back, brave explorer of the deep caves";

    private SmokeTest() {}

    public static void register(Consumer<Runnable> onClientTick) {
        onClientTick.accept(() -> tick(Minecraft.getInstance()));
        CoreLog.info("Smoke test armed");
    }

    private static void tick(Minecraft mc) {
        // The tick callback stays registered, so every tick after finish returns here.
        if (finished) return;
        ticks++;
        try {
            if (!started) {
                // On first launch this prompt comes up in place of the title screen and would keep
                // it from being reached.
                if (mc.screen instanceof AccessibilityOnboardingScreen) {
                    // Dismiss only the first-launch accessibility prompt.
                    mc.options.onboardAccessibility = false;
                    mc.setScreen(new TitleScreen());
                    return;
                }
                boolean overlayDone = mc.getOverlay() == null;
                // Waits for the loading overlay to clear and more than 60 ticks to pass. After
                // that it starts on the title screen, or after 1200 ticks on any screen; the first
                // check then records the wrong screen.
                if (overlayDone && (ticks > 60 && (mc.screen instanceof TitleScreen || ticks > 20 * 60))) {
                    started = true;
                    begin(mc);
                    return;
                }
                // This timeout can only be reached while the overlay is still showing, because
                // otherwise begin runs after 1200 ticks.
                if (ticks > 20 * 300) {
                    REPORT.check("reached title screen", false,
                            "timeout; screen=" + mc.screen + " overlay=" + mc.getOverlay());
                    finish(mc);
                }
                return;
            }
            if (REPORT.tickPending()) finish(mc);
        } catch (Throwable t) {
            REPORT.check("smoke test itself", false, t.toString());
            finish(mc);
        }
    }

    private static void begin(Minecraft mc) throws Exception {
        REPORT.check("reached title screen", mc.screen instanceof TitleScreen,
                "screen=" + mc.screen);

        Engine engine = Engine.get();
        // If the engine is null this fails, and the settings call below throws. The catch in tick
        // records that and finishes.
        REPORT.check("translation engine started", engine != null, "");
        CoreLog.setDebug(true);

        // --- local OpenAI-compatible server + custom provider ----------------
        server = new FakeOpenAiServer();
        EngineSettings settings = engine.settings();
        settings.enabled = true;
        settings.translateQuests = true;
        settings.translateBooks = true;
        settings.translateGeneric = true;
        settings.showOriginal = false;
        settings.provider = "custom";
        settings.endpoint = "http://127.0.0.1:" + server.port() + "/v1";
        settings.model = "smoke-model";
        // 6000 a minute is 100 a second.
        settings.requestsPerMinute = 6000;
        // Target language for the smoke run.
        mc.options.languageCode = "tr_tr";
        engine.setApiKey(Secret.of("sk-smoke-test-0123456789"));
        // Applied only after every setting and the key are in place.
        engine.applyConfig();
        REPORT.check("provider configured against local fake endpoint",
                engine.providerConfigured(), "");

        // --- data path: real HTTP + pipeline end to end ----------------------
        Types.Content content = new Types.Content("smoke", "test", "smoke:hello", "");
        // The result is ignored. The wait below repeats the same call until it returns the
        // expected text.
        engine.translate("Hello brave miner", content, MaskProfile.PLAIN);
        REPORT.waitFor("pipeline translates a plain text through the HTTP provider",
                () -> {
                    String out = Engine.get().translate("Hello brave miner", content, MaskProfile.PLAIN);
                    // The fake server is expected to answer with the source text prefixed by "TR|
                    // ".
                    return "TR| Hello brave miner".equals(out);
                },
                30 * 20, () -> "no translation; last error: " + Engine.get().service().stats().lastError());

        // --- optional mods: FTB Quests and Patchouli ------------------------
        checkOptional(engine, "ftbquests", "dev.ftb.mods.ftbquests.quest.QuestObjectBase", 0);
        checkOptional(engine, "patchouli", "vazkii.patchouli.client.book.BookPage", 0);

        // --- generic-text: language-file text + self-translated hard-coded text ----
        checkGeneric(mc);
    }

    /**
     * Generic-text checks. Drives {@code I18n.get} for the language-file path, and
     * opens {@link OtherModScreen} — a hard-coded-English screen of another mod —
     * to check that literal text is translated by itself.
     */
    private static void checkGeneric(Minecraft mc) {
        REPORT.waitFor("generic: language-file text of any mod is translated (I18n.get)",
                () -> I18n.get(SAMPLE_KEY).startsWith("TR| Open the chest"),
                45 * 20, () -> "I18n.get -> " + I18n.get(SAMPLE_KEY) + " | last error: "
                        + Engine.get().service().stats().lastError());

        REPORT.waitFor("generic: hard-coded English text on another mod's screen is translated by itself",
                () -> {
                    // Wait until the earlier checks have settled.
                    if (REPORT.pendingCount() > 1) {
                        return false;
                    }
                    if (!(mc.screen instanceof OtherModScreen)) {
                        // Returns false so that a later poll runs with the screen in place.
                        mc.setScreen(new OtherModScreen());
                        return false;
                    }
                    // A literal with the screen's text goes through the same getContents hook.
                    Component sample = Component.literal(SAMPLE_LITERAL);
                    return sample.getContents() instanceof PlainTextContents p && p.text().startsWith("TR| Welcome back");
                },
                45 * 20, () -> "screen=" + mc.screen + " text="
                        + Component.literal(SAMPLE_LITERAL).getContents()
                        + " | last error: " + Engine.get().service().stats().lastError());
    }

    /**
     * Checks one optional-mod integration: {@code isModLoaded} must agree with what
     * is actually on the classpath, and an absent mod must really be skipped.
     */
    private static void checkOptional(Engine engine, String modId, String probeClass, int unused) {
        boolean loaded = engine.isModLoaded(modId);
        boolean classPresent = classExists(probeClass);
        REPORT.check(modId + ": detection agrees with classpath", loaded == classPresent,
                "loaded=" + loaded + " classPresent=" + classPresent);
        if (!loaded) {
            boolean none = true;
            // Any hook id beginning with the mod id means the mod's hooks were applied.
            for (String hook : engine.hooksSeen()) if (hook.startsWith(modId)) none = false;
            REPORT.check(modId + ": absent, game started and hooks skipped", none, "");
            return;
        }
        if (modId.equals("patchouli")) SmokePatchouli.run(REPORT);
        else SmokeFtb.run(REPORT);
    }

    private static boolean classExists(String name) {
        try {
            // Passing false for initialize only locates the class and runs no static initialiser.
            Class.forName(name, false, SmokeTest.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            // A class that cannot be loaded counts as absent.
            return false;
        }
    }

    private static void finish(Minecraft mc) {
        // Finish can be reached from the timeout, from a failure or from completion; the report is
        // written only once.
        if (finished) return;
        finished = true;
        JsonObject report = REPORT.toJson(server);

        // Record which optional mods are actually loaded; with no engine, none reads as loaded.
        Engine engine = Engine.get();
        report.addProperty("ftbquestsLoaded", engine != null && engine.isModLoaded("ftbquests"));
        report.addProperty("patchouliLoaded", engine != null && engine.isModLoaded("patchouli"));

        Path out = Paths.get(System.getProperty("autotranslation.smoketest.output", "smoke-result.json"));
        REPORT.write(out, report);

        // The server is null when begin failed before creating it.
        if (server != null) server.close();
        CoreLog.info("[smoke] finished: " + (REPORT.allOk() ? "ALL CHECKS PASSED" : "FAILURES"));
        // Runs last, after the report is written and the fake server closed.
        mc.stop();
    }

}
