package me.jalvirel.autotranslation.smoke;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.architectury.event.events.client.ClientTickEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.config.Config;
import me.jalvirel.autotranslation.core.util.CoreLog;
import me.jalvirel.autotranslation.core.util.Secret;
import me.jalvirel.autotranslation.tr.Integrations;
import me.jalvirel.autotranslation.tr.TranslationRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.LiteralContents;

/**
 * Headless end-to-end check: launches the client once and verifies that the translation hooks are loaded
 * and that the main translation path works against a local fake OpenAI-compatible endpoint instead of a real provider.
 *
 * <p>Results are written to the {@code smoke-result.json} report, with every check recorded one by one.
 * The test is driven by the client tick loop.</p>
 */
public final class SmokeTest {
    /** All checks in order; each element is {@code {name, ok, detail}}. */
    public static final List<JsonObject> CHECKS = new ArrayList<>();
    /**
     * Counts every post-tick since registration and never resets; the phase-1 thresholds of 60,
     * 1200 and 6000 compare against it.
     */
    private static int ticks = 0;
    private static boolean started = false;
    /**
     * Once true, tick returns at once and finish does nothing, so the report is written at most
     * once.
     */
    private static boolean finished = false;
    private static FakeOpenAiServer server;

    /**
     * Checks waiting for asynchronous results: passes once {@code condition} holds;
     * after {@code deadlineTicks} ticks {@code onTimeout} records the failure.
     */
    public static final class Pending {
        final String name;
        final BooleanSupplier condition;
        /**
         * Decremented once per tick while the condition is false; reaching zero runs onTimeout and
         * drops the entry.
         */
        int remaining;
        final Runnable onTimeout;

        public Pending(String name, BooleanSupplier condition, int deadlineTicks, Runnable onTimeout) {
            this.name = name;
            this.condition = condition;
            this.remaining = deadlineTicks;
            this.onTimeout = onTimeout;
        }
    }

    /**
     * Filled by begin and drained by tick; a condition may read its size to wait until the other
     * checks are gone.
     */
    public static final List<Pending> WAITING = new ArrayList<>();

    // Language key and hard-coded text used by the generic translation checks.
    private static final String SAMPLE_KEY = "autotranslation.smoke.sample";
    private static final String SAMPLE_LITERAL = "Welcome back, brave explorer of the deep caves";

    private SmokeTest() {}

    public static void register() {
        ClientTickEvent.CLIENT_POST.register(SmokeTest::tick);
        AutoTranslation.LOGGER.info("Smoke test armed");
    }

    private static void tick(Minecraft minecraft) {
        if (finished) return;
        ticks++;
        try {
            // Phase 1: Wait for the loading overlay to end and the game to reach the title screen.
            if (!started) {
                // Leaves this screen by setting the option field and opening a TitleScreen, then
                // returns so the next tick sees the new screen.
                if (minecraft.f_91080_ instanceof AccessibilityOnboardingScreen) {
                    minecraft.f_91066_.f_263744_ = false;
                    minecraft.m_91152_(new TitleScreen());
                    return;
                }
                boolean overlayDone = minecraft.m_91265_() == null;
                // Starts only after more than 60 ticks with the overlay gone, normally on the
                // title screen. After 1200 ticks any screen is accepted, and §1 then records
                // whether the title screen was reached. Example: overlay gone on the title screen
                // at tick 40 means begin runs at tick 61.
                if (overlayDone && ticks > 60 && (minecraft.f_91080_ instanceof TitleScreen || ticks > 1200)) {
                    started = true;
                    begin(minecraft);
                } else if (ticks > 6000) {
                    check("reached title screen", false,
                            "timeout; screen=" + minecraft.f_91080_ + " overlay=" + minecraft.m_91265_());
                    finish(minecraft);
                }
                return;
            }
            // Phase 2: Wait for the asynchronous checks to pass one by one.
            WAITING.removeIf(p -> {
                // Each pending check is polled once per tick and is removed once it passes or
                // times out, so each name is recorded exactly once.
                if (p.condition.getAsBoolean()) {
                    check(p.name, true, "");
                    return true;
                }
                if (--p.remaining <= 0) {
                    p.onTimeout.run();
                    return true;
                }
                return false;
            });
            // Finishes on the first tick where nothing is left pending.
            if (WAITING.isEmpty() && started && !finished) {
                finish(minecraft);
            }
        } catch (Throwable t) {
            // Any throwable from either phase, begin included, is recorded as a failed check and
            // ends the run.
            check("smoke test itself", false, t.toString());
            finish(minecraft);
        }
    }

    /**
     * Runs once, on the tick phase 1 completes. It records the synchronous checks, configures the
     * provider against the fake server and queues the asynchronous checks.
     */
    private static void begin(Minecraft minecraft) throws Exception {
        // §1 Whether the title screen is actually reached
        check("reached title screen", minecraft.f_91080_ instanceof TitleScreen,
                "screen=" + minecraft.f_91080_);

        // §2 Whether the translation runtime started successfully
        TranslationRuntime.service();
        check("translation runtime started", TranslationRuntime.service() != null, "");
        // Log the full failure stack of the HTTP chain
        CoreLog.setDebug(true);

        // Local OpenAI-compatible endpoint standing in for a real provider
        server = new FakeOpenAiServer();
        // Probe that the fake endpoint is reachable over loopback before configuring the provider against it.
        try (var s = new Socket()) {
            // Connect timeout of 3000 ms. A failure is only recorded and begin carries on, so
            // later checks fail with their own details.
            s.connect(new InetSocketAddress("127.0.0.1", server.port()), 3000);
            check("fake provider endpoint is reachable from the game", true, server.describe());
        } catch (IOException e) {
            check("fake provider endpoint is reachable from the game", false,
                    e + " | " + server.describe() + " | preferIPv6=" + System.getProperty("java.net.preferIPv6Addresses")
                            + " preferIPv4Stack=" + System.getProperty("java.net.preferIPv4Stack")
                            + " loopback=" + InetAddress.getLoopbackAddress());
        }
        // Every setting is written before applyConfig, which the §3 check depends on.
        Config.Turkish turkish = AutoTranslation.CONFIG.turkish;
        turkish.enabled = true;
        // Cover all entry kinds at once (quest/book/generic), and disable the original text to verify the no-append path.
        turkish.translateQuests = true;
        turkish.translateBooks = true;
        turkish.translateGeneric = true;
        turkish.showOriginal = false;
        turkish.provider = "custom";
        turkish.endpoint = "http://127.0.0.1:" + server.port() + "/v1";
        turkish.model = "smoke-model";
        // 6000 per minute is 100 requests per second, so throttling is unlikely to hold results
        // past the waiting deadlines.
        turkish.requestsPerMinute = 6000;
        AutoTranslation.CONFIG.translator = "OpenAI";
        minecraft.f_91066_.f_92075_ = "tr_tr";
        // Requests then carry an Authorization header; finish records whether the fake server saw
        // one starting with Bearer.
        TranslationRuntime.setApiKey(Secret.of("sk-smoke-test-0123456789"));
        TranslationRuntime.applyConfig();

        // §3 Whether the provider is configured against the fake endpoint
        check("provider configured against local fake endpoint", TranslationRuntime.providerConfigured(), "");

        // §4 Whether the key mixins have been applied
        checkMixinsApplied();

        // §5 Most critical: translate normal Minecraft text without requiring a special path
        checkGenericTranslation(minecraft);

        // §6 Registered optional mod integrations: functional check when the mod is installed, skip path otherwise.
        for (Integrations.SmokeCheck optional : Integrations.smokeChecks()) {
            checkOptionalMod(optional.modId(), optional.probeClass(), optional.functional());
        }
    }

    /** Plain screen used by the §5 hard-coded text check. */
    private static final class SmokeScreen extends Screen {
        SmokeScreen() { super(Component.m_237113_("smoke")); }
    }

    private static void checkGenericTranslation(Minecraft minecraft) {
        // An array so the completion callback can set it from inside the lambda; only the pending
        // conditions read it.
        boolean[] reloaded = {false};
        // Select Turkish and reload resources, as a player switching the language would.
        minecraft.m_91102_().m_264110_("tr_tr");
        minecraft.f_91066_.f_92075_ = "tr_tr";
        // The reload completes asynchronously; both translation checks stay false until it has.
        minecraft.m_91391_().thenRun(() -> reloaded[0] = true);
        // Deadlines count ticks from when begin queued the check, not from the reload. 2400 ticks
        // is about two minutes at 20 ticks per second. The I18n check after this one passes only
        // for a value starting with TR|, so an untranslated value fails.
        WAITING.add(new Pending("generic: resources reloaded with Turkish selected", () -> reloaded[0], 2400,
                () -> check("generic: resources reloaded with Turkish selected", false, "the reload did not finish")));
        // ① Language-file text of a mod without a Turkish file: translated through I18n.get with no extra settings.
        WAITING.add(new Pending("generic: language-file text of a mod without a Turkish file is translated (I18n.get)",
                () -> reloaded[0]
                        && I18n.m_118938_(SAMPLE_KEY).startsWith("TR| Open the chest"), 1800,
                () -> check("generic: language-file text of a mod without a Turkish file is translated (I18n.get)", false,
                        "I18n.get -> " + I18n.m_118938_(SAMPLE_KEY)
                                + " | last error: " + TranslationRuntime.service().stats().lastError())));
        // ② Hard-coded text in a mod is a literal component: generic mode translates it without per-screen settings.
        // Runs last: opens the smoke screen, then checks the contents of a newly created literal component.
        WAITING.add(new Pending("generic: hard-coded English text on a mod screen is translated without any per-screen setting",
                () -> {
                    // Waits until the reload and every other pending check are gone, so opening
                    // the screen cannot interfere with them.
                    if (!reloaded[0] || WAITING.size() > 1) return false;
                    // The first eligible poll only opens the smoke screen and returns false; the
                    // literal is checked from the next tick on.
                    if (!(minecraft.f_91080_ instanceof SmokeScreen)) {
                        minecraft.m_91152_(new SmokeScreen());
                        return false;
                    }
                    // A new component is built on every poll, so each attempt goes through the
                    // literal path again.
                    ComponentContents contents = Component.m_237113_(SAMPLE_LITERAL).m_214077_();
                    return contents instanceof LiteralContents lc
                            && lc.f_237368_().startsWith("TR| Welcome back");
                }, 1800,
                () -> check("generic: hard-coded English text on a mod screen is translated without any per-screen setting", false,
                        "screen=" + minecraft.f_91080_ + " text=" + Component.m_237113_(SAMPLE_LITERAL).m_214077_()
                                + " | last error: " + TranslationRuntime.service().stats().lastError())));
    }

    /** Checks via reflection that the core mixins have added their fields. */
    private static void checkMixinsApplied() {
        // Language pipeline: ClientLanguage
        expectField("net.minecraft.client.resources.language.ClientLanguage", "autoTranslation$ready",
                "core: ClientLanguage mixin applied");
        // Hard-coded text path: MutableComponent
        expectField("net.minecraft.network.chat.MutableComponent", "at$shouldTranslate",
                "core: MutableComponent mixin applied");
    }

    /**
     * Checks an optional mod: {@code isModLoaded} must agree with whether its probe class exists; when it is not
     * installed, no hook of it may have been seen; otherwise the functional check callback is run.
     */
    private static void checkOptionalMod(String modId, String probeClass, Runnable functional) {
        boolean loaded = TranslationRuntime.isModLoaded(modId);
        boolean classPresent = classExists(probeClass);
        check(modId + ": detection agrees with classpath", loaded == classPresent,
                "loaded=" + loaded + " classPresent=" + classPresent);
        // A detection mismatch is already recorded above; the branch still follows loaded alone.
        // Hooks are matched by prefix, so any hook name starting with the mod id fails the absent
        // check.
        if (!loaded) {
            // Mod absent: no hook whose name starts with modId may have been seen,
            // and reaching this point means the game started normally.
            check(modId + ": absent, game started and hooks skipped",
                    TranslationRuntime.hooksSeen().stream().noneMatch(h -> h.startsWith(modId)), "");
            return;
        }
        functional.run();
    }

    private static boolean classExists(String name) {
        try {
            // initialize is false, so the class is only looked up and its static initialisers do
            // not run. A LinkageError also counts as absent.
            Class.forName(name, false, SmokeTest.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Passes only if the class itself declares the field; inherited fields do not count. A missing
     * class or field puts the exception into the detail.
     */
    public static void expectField(String className, String field, String name) {
        try {
            Class<?> c = Class.forName(className, false, SmokeTest.class.getClassLoader());
            c.getDeclaredField(field);
            check(name, true, "");
        } catch (ReflectiveOperationException | LinkageError e) {
            check(name, false, e.toString());
        }
    }

    /**
     * Any declared method whose name contains fragment passes, so part of a generated handler name
     * is enough.
     */
    public static void expectMethod(String className, String fragment, String name) {
        try {
            Class<?> c = Class.forName(className, false, SmokeTest.class.getClassLoader());
            boolean found = Arrays.stream(c.getDeclaredMethods())
                    .anyMatch(m -> m.getName().contains(fragment));
            check(name, found, found ? "" : "no merged handler containing '" + fragment + "' in " + className);
        } catch (ReflectiveOperationException | LinkageError e) {
            check(name, false, e.toString());
        }
    }

    /**
     * Appends in call order; an empty detail is left out of the JSON, and detail must not be null.
     */
    public static void check(String name, boolean ok, String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("ok", ok);
        if (!detail.isEmpty()) o.addProperty("detail", detail);
        CHECKS.add(o);
        AutoTranslation.LOGGER.info("[smoke] {} {}{}", ok ? "PASS" : "FAIL", name,
                detail.isEmpty() ? "" : " :: " + detail);
    }

    private static void finish(Minecraft minecraft) {
        if (finished) return;
        finished = true;
        // Every path reaching here has recorded at least one check, so the result never rests on
        // an empty list.
        boolean ok = CHECKS.stream().allMatch(c -> c.get("ok").getAsBoolean());
        JsonObject report = new JsonObject();
        report.addProperty("ok", ok);
        // server is null when phase 1 timed out before begin.
        report.addProperty("providerRequests", server == null ? 0 : server.requests.get());
        report.addProperty("authorizationHeaderSent",
                server != null && server.lastAuthorization.startsWith("Bearer "));
        JsonArray arr = new JsonArray();
        CHECKS.forEach(arr::add);
        report.add("checks", arr);
        report.addProperty("ftbquestsLoaded", TranslationRuntime.isModLoaded("ftbquests"));
        report.addProperty("patchouliLoaded", TranslationRuntime.isModLoaded("patchouli"));
        try {
            // Output path: the system property if set, otherwise smoke-result.json in the working directory.
            Path out = Path.of(System.getProperty("autotranslation.smoketest.output", "smoke-result.json"));
            // A bare file name has no parent, so no directory is created.
            if (out.getParent() != null) Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (Exception e) {
            // A write failure is only logged; the server is still closed and the client still
            // stopped.
            AutoTranslation.LOGGER.error("Could not write the smoke test report", e);
        }
        if (server != null) server.close();
        AutoTranslation.LOGGER.info("[smoke] finished: {}", ok ? "ALL CHECKS PASSED" : "FAILURES");
        // Stop the client; finished is already true, so the report is not written again.
        minecraft.m_91395_();
    }
}
