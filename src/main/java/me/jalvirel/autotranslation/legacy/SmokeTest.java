/*
 * Runs an in-game end-to-end check of the translation engine, driven by client ticks. Once the
 * title screen is reached, the engine is pointed at a local fake server, and plain, generic and
 * optional-mod translation paths are checked. Checks are recorded in one shared report. Async
 * checks are polled on every later tick until none is pending. The report is then written, the
 * server closed and the game shut down. Static flags make each stage run once: the started flag
 * guards the suite start and the finished flag guards the shutdown.
 */
package me.jalvirel.autotranslation.legacy;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import me.jalvirel.autotranslation.core.mask.MaskProfile;
import me.jalvirel.autotranslation.core.service.Types;
import me.jalvirel.autotranslation.core.smoke.FakeOpenAiServer;
import me.jalvirel.autotranslation.core.smoke.SmokeReport;
import me.jalvirel.autotranslation.core.util.CoreLog;
import me.jalvirel.autotranslation.core.util.Secret;
import me.jalvirel.autotranslation.engine.Engine;
import me.jalvirel.autotranslation.engine.EngineSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.resources.I18n;
import net.minecraft.client.resources.Locale;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import smoketest.OtherModScreen;

/**
 * Functional smoke test that runs inside the game.  Once the title screen is
 * reached it points the engine at a local {@link FakeOpenAiServer} and checks
 * end to end that text comes back translated:
 *
 * <ul>
 *   <li>a plain text through {@code Engine.translate}</li>
 *   <li>generic: a language key looked up through {@code I18n.format}</li>
 *   <li>generic: hard-coded text drawn through the vanilla FontRenderer on
 *       another mod's screen</li>
 *   <li>BetterQuesting: {@code QuestTranslation.translate}</li>
 *   <li>FTB Quests: {@code FTBQuestsClient.addI18nAndColors}</li>
 *   <li>Patchouli: {@code BookEntry.getName()} on an entry allocated via
 *       {@code Unsafe.allocateInstance}</li>
 * </ul>
 *
 * When all checks are done the report is written as JSON and the game is shut down.
 */
public final class SmokeTest {
    /**
     * Shared by every check and by every tick; it holds both finished results and the pending
     * waitFor checks that each tick polls.
     */
    private static final SmokeReport REPORT = new SmokeReport();

    /**
     * Counts END-phase client ticks from registration until finish; it drives both the start delay
     * and the timeout.
     */
    private static int ticks = 0;
    private static boolean started = false;
    private static boolean finished = false;

    /**
     * Stays null if the suite fails before creating it, which is why finish guards the close.
     */
    private static FakeOpenAiServer server;

    private static final String SAMPLE_KEY = "autotranslation.smoke.sample";
    private static final String SAMPLE_LITERAL =
            "Welcome back, brave explorer of the deep caves";

    private SmokeTest() {
    }

    static void register() {
        MinecraftForge.EVENT_BUS.register(new SmokeTest());
        CoreLog.info("Smoke test armed");
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Counting only the END phase makes each client tick count once. The finished flag stops
        // all work after the report has been written.
        if (event.phase != TickEvent.Phase.END || finished) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        ticks++;
        try {
            if (!started) {
                // The suite starts only on the title screen and only after 60 counted ticks. The
                // started flag is set before begin, so begin never runs twice.
                if (minecraft.field_71462_r instanceof GuiMainMenu && ticks > 60) {
                    started = true;
                    begin(minecraft);
                    return;
                }
                // Without a title screen within 6000 ticks, one failed check is recorded and the
                // report is written anyway.
                if (ticks > 6000) {
                    REPORT.check("reached title screen", false,
                            "timeout; screen=" + minecraft.field_71462_r);
                    finish(minecraft);
                }
                return;
            }

            // Keep polling the async checks until none is pending.
            if (REPORT.tickPending()) {
                // tickPending returning true is taken to mean no check is pending any more, so the
                // report is final.
                finish(minecraft);
            }
        } catch (Throwable t) {
            // Any exception in begin or in polling becomes a failed check rather than a hung game.
            // For example, a null engine makes the settings call throw, which lands here.
            REPORT.check("smoke test itself", false, t.toString());
            finish(minecraft);
        }
    }

    // ----- suite ----------------------------------------------------------

    private static void begin(Minecraft minecraft) throws Exception {
        REPORT.check("reached title screen", minecraft.field_71462_r instanceof GuiMainMenu,
                "screen=" + minecraft.field_71462_r);

        // The null check below is only recorded; a null engine still reaches the settings call and
        // is handled by the tick's catch.
        Engine engine = Engine.get();
        REPORT.check("translation engine started", engine != null, "");

        // Full pipeline through the real provider over a local HTTP server.
        CoreLog.setDebug(true);
        server = new FakeOpenAiServer();
        EngineSettings settings = engine.settings();
        settings.enabled = true;
        settings.translateQuests = true;
        settings.translateBooks = true;
        settings.translateGeneric = true;
        settings.showOriginal = false;
        settings.provider = "custom";
        // The endpoint is built from the fake server's actual port, so the provider talks only to
        // the local server.
        settings.endpoint = "http://127.0.0.1:" + server.port() + "/v1";
        settings.model = "smoke-model";
        settings.requestsPerMinute = 6000;
        minecraft.field_71474_y.field_74363_ab = "tr_tr";
        engine.setApiKey(Secret.of("sk-smoke-test-0123456789"));
        // Settings and the key are all set before this call, so providerConfigured reflects the
        // new values.
        engine.applyConfig();
        REPORT.check("provider configured against local fake endpoint",
                engine.providerConfigured(), "");

        Types.Content content = new Types.Content("smoke", "test", "smoke:hello", "");
        // The first call only starts the async translation, and its result is discarded. waitFor
        // then repeats the call, with a limit of 600, until the result is the input prefixed with
        // "TR| ". Every later check expects that same form.
        engine.translate("Hello brave miner", content, MaskProfile.PLAIN);
        REPORT.waitFor("pipeline translates a plain text through the HTTP provider",
                () -> ("TR| Hello brave miner").equals(
                        Engine.get().translate("Hello brave miner", content, MaskProfile.PLAIN)),
                600,
                () -> "no translation; last error: "
                        + Engine.get().service().stats().lastError());

        generic(minecraft);
        betterQuesting(engine);
        ftbQuests(engine);
        patchouli(engine);
    }

    /** Optional mod: detection must agree with the classpath, and no hooks may fire when it is absent. */
    private static boolean optional(Engine engine, String modId, String probeClass) {
        // Two failures are possible. Detection can disagree with the classpath, for example
        // loaded=false while the class is present. Or the mod can be absent while hooks named
        // after it still fire.
        boolean loaded = engine.isModLoaded(modId);
        boolean present = classExists(probeClass);
        REPORT.check(modId + ": detection agrees with classpath", loaded == present,
                "loaded=" + loaded + " classPresent=" + present);
        if (!loaded) {
            boolean none = true;
            for (String hook : engine.hooksSeen()) {
                // Any hook name starting with the mod id counts as fired, so a single match fails
                // the absent check.
                if (hook.startsWith(modId)) {
                    none = false;
                }
            }
            REPORT.check(modId + ": absent, game started and hooks skipped", none, "");
        }
        // Both sources must agree before a mod's checks run; any disagreement skips them after
        // recording the failure.
        return loaded && present;
    }

    /** Generic fallback: vanilla language lookups + raw FontRenderer strings. */
    private static void generic(Minecraft minecraft) {
        boolean language = false;
        boolean font = false;
        // PATCHED holds entries added by the transformer, such as a class name followed by ": "
        // and a count. A prefix match finds them whatever the count.
        for (String patched : Transformer.PATCHED) {
            if (patched.startsWith("net.minecraft.client.resources.Locale")
                    || patched.startsWith("net.minecraft.util.text.translation.LanguageMap")) {
                language = true;
            }
            if (patched.startsWith("net.minecraft.client.gui.FontRenderer")) {
                font = true;
            }
        }
        REPORT.check("generic: language lookups and FontRenderer are patched",
                language && font, Transformer.PATCHED.toString());

        REPORT.check("generic: sample language key present", ensureSampleKey(),
                "from the mod's en_us.lang or added to the loaded table");
        // Language-file text of any mod, looked up through I18n.format.
        REPORT.waitFor("generic: language-file text of any mod is translated (I18n.format)",
                () -> I18n.func_135052_a(SAMPLE_KEY, new Object[0])
                        .startsWith("TR| Open the chest"),
                900,
                () -> "I18n.format -> " + I18n.func_135052_a(SAMPLE_KEY, new Object[0])
                        + " | last error: " + Engine.get().service().stats().lastError());

        // The other-mod case: a screen drawing raw English through the vanilla
        // FontRenderer, translated by the generic hook alone.
        REPORT.waitFor("generic: hard-coded English text on another mod's screen is translated by itself",
                () -> {
                    // The check waits while more than one check is pending, so the screen is not
                    // switched before the other pending checks settle.
                    if (REPORT.pendingCount() > 1) {
                        return false;
                    }
                    // The first poll only opens the other-mod screen and fails. Later polls
                    // measure the wrapped text on it.
                    if (!(minecraft.field_71462_r instanceof OtherModScreen)) {
                        minecraft.func_147108_a(new OtherModScreen());
                        return false;
                    }
                    List<String> lines = minecraft.field_71466_p.func_78271_c(
                            SAMPLE_LITERAL, 100000);
                    return !lines.isEmpty() && lines.get(0).startsWith("TR| Welcome back");
                },
                900,
                () -> "screen=" + minecraft.field_71462_r
                        + " lines=" + minecraft.field_71466_p.func_78271_c(SAMPLE_LITERAL, 100000)
                        + " | last error: " + Engine.get().service().stats().lastError()
                        + " | hook problem: " + Hooks.lastProblem);
    }

    /**
     * Makes sure the sample key resolves, putting it into the currently loaded
     * locale table when it is missing.
     */
    private static boolean ensureSampleKey() {
        // Returns at once when a language file already supplies the key.
        if (I18n.func_188566_a(SAMPLE_KEY)) {
            return true;
        }
        try {
            // Every static Locale field of I18n is found by type. Every Map field of that locale
            // then receives the key. If no such field exists, nothing is added and the final
            // lookup decides.
            for (Field field : I18n.class.getDeclaredFields()) {
                if (field.getType() != Locale.class) {
                    continue;
                }
                field.setAccessible(true);
                Object locale = field.get(null);
                for (Field table : Locale.class.getDeclaredFields()) {
                    if (Map.class.isAssignableFrom(table.getType())) {
                        table.setAccessible(true);
                        ((Map<Object, Object>) table.get(locale)).put(SAMPLE_KEY,
                                "Open the chest and collect the shiny gems.");
                    }
                }
            }
        } catch (Throwable ignored) {
            // Any reflection failure reports the key as missing instead of throwing into the
            // suite.
            return false;
        }
        return I18n.func_188566_a(SAMPLE_KEY);
    }

    /** BetterQuesting: QuestTranslation.translate is the hooked method */
    private static void betterQuesting(Engine engine) {
        if (!optional(engine, "betterquesting",
                "betterquesting.api2.utils.QuestTranslation")) {
            return;
        }
        try {
            Method translate = Class.forName("betterquesting.api2.utils.QuestTranslation")
                    .getMethod("translate", String.class, Object[].class);
            // a plain quest description text
            String text = "Collect twelve iron ingots from the deep cave";
            // Right after the first request the translation is still pending, so the hooked method
            // must return the text unchanged.
            Object first = translate.invoke(null, text, new Object[0]);
            REPORT.check("betterquesting: original text is shown while translation is pending",
                    text.equals(first), String.valueOf(first));
            REPORT.waitFor("betterquesting: quest text translated through QuestTranslation -> pipeline -> provider",
                    () -> ("TR| " + text).equals(call(translate, text)), 600,
                    () -> String.valueOf(call(translate, text)));
            // language keys must come back unchanged
            REPORT.check("betterquesting: language keys are passed on untranslated",
                    "betterquesting.gui.name".equals(
                            Hooks.betterQuesting("betterquesting.gui.name")),
                    Hooks.betterQuesting("betterquesting.gui.name"));
        } catch (Throwable t) {
            REPORT.check("betterquesting: functional test setup", false, t.toString());
        }
    }

    /** FTB Quests: quest text through FTBQuestsClient.addI18nAndColors */
    private static void ftbQuests(Engine engine) {
        if (!optional(engine, "ftbquests", "com.feed_the_beast.ftbquests.client.FTBQuestsClient")) {
            return;
        }
        try {
            Method convert = Class.forName("com.feed_the_beast.ftbquests.client.FTBQuestsClient")
                    .getMethod("addI18nAndColors", String.class);
            // a quest text with '&' colour codes
            String raw = "Collect &6Iron&r Ingots";
            Object first = convert.invoke(null, raw);
            // the original must be shown while the translation is pending
            REPORT.check("ftbquests: original text is shown while translation is pending",
                    String.valueOf(first).contains("Collect")
                            && !String.valueOf(first).startsWith("TR|"),
                    String.valueOf(first));
            // the translated text must keep the converted colour codes
            REPORT.waitFor("ftbquests: text translated through FTB Quests -> pipeline -> provider, colour codes kept",
                    () -> {
                        String shown = String.valueOf(call(convert, raw));
                        return shown.startsWith("TR| Collect ")
                                && shown.contains("§6Iron§r");
                    }, 600,
                    () -> String.valueOf(call(convert, raw)));
        } catch (Throwable t) {
            REPORT.check("ftbquests: functional test setup", false, t.toString());
        }
    }

    /**
     * Patchouli: {@code BookEntry.getName()} exercised on an entry that is
     * allocated without running its constructor, with only the {@code name}
     * field set.
     */
    private static void patchouli(Engine engine) {
        // Presence is probed through BookPage, while the checks below use BookEntry.
        if (!optional(engine, "patchouli", "vazkii.patchouli.client.book.BookPage")) {
            return;
        }
        try {
            Class<?> entryClass = Class.forName("vazkii.patchouli.client.book.BookEntry");
            // The entry is created without its constructor, so any field other than name keeps its
            // default value.
            Object entry = allocate(entryClass);
            Field nameField = entryClass.getDeclaredField("name");
            nameField.setAccessible(true);
            nameField.set(entry, "Iron Age");

            Method getName = entryClass.getMethod("getName");
            Object first = getName.invoke(entry);
            REPORT.check("patchouli: original entry name shown while translation is pending",
                    "Iron Age".equals(first), String.valueOf(first));
            REPORT.waitFor("patchouli: entry name translated through BookEntry.getName -> pipeline -> provider",
                    () -> ("TR| Iron Age").equals(callOn(getName, entry, null)), 600,
                    () -> String.valueOf(callOn(getName, entry, null)));
            // The hook only rewrites what getName returns, so the stored field must keep "Iron
            // Age".
            REPORT.check("patchouli: raw name field untouched",
                    "Iron Age".equals(nameField.get(entry)), String.valueOf(nameField.get(entry)));
        } catch (Throwable t) {
            REPORT.check("patchouli: functional test setup", false, t.toString());
        }
    }

    private static Object call(Method method, String text) {
        try {
            // Two parameters mean the varargs translate form, which gets an empty argument array;
            // otherwise one text argument is passed.
            return method.getParameterTypes().length == 2
                    ? method.invoke(null, text, new Object[0]) : method.invoke(null, text);
        } catch (Exception e) {
            // An exception is returned as text, so the waitFor lambdas never throw and the failure
            // detail shows the exception.
            return e.toString();
        }
    }

    private static Object callOn(Method method, Object target, String text) {
        try {
            // A null text selects the no-argument call, which getName needs.
            return text == null ? method.invoke(target) : method.invoke(target, text);
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** Instance without the constructor running. */
    private static Object allocate(Class<?> type) throws Exception {
        // Reflection on theUnsafe reaches allocateInstance without a compile-time dependency on
        // sun.misc.Unsafe.
        Field unsafeField = Class.forName("sun.misc.Unsafe")
                .getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Method allocate = unsafe.getClass()
                .getMethod("allocateInstance", Class.class);
        return allocate.invoke(unsafe, type);
    }

    private static void set(Class<?> type, Object target, String name, Object value)
            throws Exception {
        Field field = type.getField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static boolean classExists(String name) {
        try {
            // Passing false loads the class without running its static initialisers. LinkageError
            // is also treated as absent.
            Class.forName(name, false, SmokeTest.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private static void finish(Minecraft minecraft) {
        // The guard is needed because finish is reached from the timeout, from the completion of
        // pending checks and from the error handler.
        if (finished) {
            return;
        }
        finished = true;

        // The report is built before the server closes, so it can include the server's state.
        JsonObject report = REPORT.toJson(server);
        // The engine is null when it never started; the mods then read as not loaded.
        Engine engine = Engine.get();
        report.addProperty("ftbquestsLoaded", engine != null && engine.isModLoaded("ftbquests"));
        report.addProperty("patchouliLoaded", engine != null && engine.isModLoaded("patchouli"));
        report.addProperty("betterquestingLoaded", engine != null && engine.isModLoaded("betterquesting"));

        // The system property overrides the output path; without it the file is smoke-result.json
        // in the working directory.
        Path out = Paths.get(System.getProperty("autotranslation.smoketest.output",
                "smoke-result.json"));
        // Writing happens before closing the server and shutting down, so the result survives even
        // if shutdown misbehaves.
        REPORT.write(out, report);

        if (server != null) {
            server.close();
        }
        CoreLog.info("[smoke] finished: " + (REPORT.allOk() ? "ALL CHECKS PASSED" : "FAILURES"));
        minecraft.func_71400_g();
    }
}
