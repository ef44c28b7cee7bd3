/*
 * Holds the translation pipeline as static state: init builds the stores, the provider selection
 * and the TranslationService once, then registers a client tick. Mixins read the per-layer
 * switches and the generation counter. Translation arrivals, config changes and glossary saves
 * raise that counter and set refreshRequested, so tick reruns the registered refreshers, at most
 * once per 400 ms. File writes run on one daemon IO thread, so memory state changes at once and
 * disk follows in the order the writes were submitted.
 */
package me.jalvirel.autotranslation.tr;

import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.platform.Platform;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.TranslatorHelper;
import me.jalvirel.autotranslation.config.Config;
import me.jalvirel.autotranslation.core.cache.CorrectionStore;
import me.jalvirel.autotranslation.core.cache.TranslationCache;
import me.jalvirel.autotranslation.core.glossary.GameLanguageIndex;
import me.jalvirel.autotranslation.core.glossary.Glossary;
import me.jalvirel.autotranslation.core.glossary.GlossaryStore;
import me.jalvirel.autotranslation.core.lang.LanguageProfile;
import me.jalvirel.autotranslation.core.lang.TextAnalyzer;
import me.jalvirel.autotranslation.core.provider.GoogleFreeProvider;
import me.jalvirel.autotranslation.core.provider.OpenAiCompatibleProvider;
import me.jalvirel.autotranslation.core.provider.OpenAiSettings;
import me.jalvirel.autotranslation.core.provider.ProviderPreset;
import me.jalvirel.autotranslation.core.provider.ProviderSelection;
import me.jalvirel.autotranslation.core.provider.TranslationProvider;
import me.jalvirel.autotranslation.core.service.TranslationService;
import me.jalvirel.autotranslation.core.util.CoreLog;
import me.jalvirel.autotranslation.core.util.Secret;
import me.jalvirel.autotranslation.core.util.SecretStore;
import me.jalvirel.autotranslation.smoke.SmokeTest;

import net.minecraft.client.Minecraft;

/**
 * Owns the translation pipeline together with its settings, stores and
 * screen-refresh state.
 */
public final class TranslationRuntime {

    // ---------------------------------------------------------------------
    // State shared with the mixins
    // ---------------------------------------------------------------------

    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * A copy-on-write list lets registerRefresher add hooks while tick is iterating, without a
     * ConcurrentModificationException.
     */
    private static final List<Runnable> REFRESHERS = new CopyOnWriteArrayList<>();
    /** Mixins that fired at least once (debug diagnostics; idempotent by purpose). */
    private static final Set<String> HOOKS_SEEN = ConcurrentHashMap.newKeySet();

    /**
     * Null until init finishes, and assigned only after every store and provider is built, so a
     * non-null value means those are set too. usesPipeline, active, ensureLanguageSynced,
     * applyConfig and onLanguageLoaded treat null as not initialized.
     */
    private static volatile TranslationService service;
    /**
     * The provider reads this through the supplier given in init, so replacing the reference in
     * applyConfig changes the settings it uses without rebuilding the provider.
     */
    private static volatile OpenAiSettings openAi = OpenAiSettings.defaults();
    /** Current secret. Never written to disk from the render thread. */
    private static volatile Secret apiKey = Secret.empty();
    /**
     * Replaced as a whole by onLanguageLoaded; the service reads it through a supplier, so it
     * always sees the latest index.
     */
    private static volatile GameLanguageIndex gameIndex = GameLanguageIndex.empty();

    // Created in init()
    private static final Glossary GLOSSARY = new Glossary();
    private static OpenAiCompatibleProvider provider;
    private static volatile ProviderSelection selection;
    private static GlossaryStore glossaryStore;
    private static CorrectionStore corrections;
    private static TranslationCache cache;
    private static SecretStore secretStore;

    /** One shared background lane for all settings/file writes. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AutoTranslation-IO");
        // Daemon, so this thread does not keep the JVM running after the game exits.
        t.setDaemon(true);
        return t;
    });

    /**
     * Volatile because translation callbacks and config changes set it, while tick clears it only
     * when it actually runs the refreshers.
     */
    private static volatile boolean refreshRequested = false;
    /**
     * Read and written only in tick.
     */
    private static long lastRefreshMillis = 0;
    /** The language the running pipeline's context was built for. */
    private static volatile String lastLanguage =  "";

    private TranslationRuntime() {
    }

    // ---------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------

    public static synchronized void init() {
        // Later calls return here, so init runs once; synchronized stops two concurrent callers
        // from both passing this check.
        if (service != null) return;

        // Sends CoreLog output to the mod logger at the matching level, passing the error along.
        CoreLog.setSink((level, message, error) -> {
            switch (level) {
                case DEBUG -> AutoTranslation.LOGGER.debug(message, error);
                case INFO -> AutoTranslation.LOGGER.info(message, error);
                case WARN -> AutoTranslation.LOGGER.warn(message, error);
                case ERROR -> AutoTranslation.LOGGER.error(message, error);
            }
        });
        CoreLog.setDebug(AutoTranslation.CONFIG.debug);

        Config.Turkish settings = AutoTranslation.CONFIG.turkish;
        secretStore = new SecretStore(AutoTranslation.ROOT.resolve("secrets").resolve("api-key.txt"));
        // The key must be loaded before select runs, because select passes apiKey to
        // ProviderSelection.resolve.
        apiKey = secretStore.load();
        cache = new TranslationCache(
                AutoTranslation.ROOT.resolve("cache").resolve("translations.jsonl"),
                settings.cacheMaxEntries, true);
        cache.load();
        // Records the starting language so ensureLanguageSynced can detect a later switch.
        lastLanguage = LanguageProfile.of(AutoTranslation.getLanguage()).minecraftCode();
        corrections = new CorrectionStore(AutoTranslation.ROOT.resolve("corrections.json"));
        corrections.load();
        glossaryStore = new GlossaryStore(AutoTranslation.ROOT.resolve("glossary.json"));
        GLOSSARY.replaceTerms(glossaryStore.load());
        // The selection must come before buildOpenAiSettings and buildServiceSettings, because
        // both read it; applyConfig keeps the same order.
        selection = select();
        openAi = buildOpenAiSettings();
        provider = new OpenAiCompatibleProvider(() -> openAi);
        // The keyless base URL is looked up once here and captured. The timeout, by contrast, is
        // re-read from config on every call.
        String keylessUrl = ProviderPreset.byId("google-free").baseUrl();
        // The timeout is clamped to 5..300 seconds and converted to milliseconds: 600 gives
        // 300000, and 0 gives 5000.
        googleFree = new GoogleFreeProvider(() -> keylessUrl,
                () -> Math.max(5, Math.min(300, AutoTranslation.CONFIG.turkish.timeoutSeconds)) * 1000);

        service = TranslationService.builder()
                .settings(buildServiceSettings())
                .provider(TranslationRuntime::provider)
                .cache(cache)
                .corrections(corrections)
                .glossary(GLOSSARY)
                .gameLanguage(() -> gameIndex)
                .analyzer(buildAnalyzer())
                // Completed jobs are delivered on the client thread
                .callbackExecutor(TranslationRuntime::runOnClientThread)
                .workers(Math.max(1, Math.min(8, settings.workerThreads > 0 ? settings.workerThreads : 4)))
                .coalesceShortTexts(true)
                .build();

        // Flush the cache when the JVM exits
        Thread shutdownHook = new Thread(() -> {
            if (TranslationRuntime.cache != null) TranslationRuntime.cache.flush();
        }, "AutoTranslation-Shutdown");
        try {
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        } catch (IllegalStateException ignored) {
            // JVM is already shutting down
        }

        // Registered only once, because init returns early on any later call.
        ClientTickEvent.CLIENT_POST.register(TranslationRuntime::tick);
        // Boolean.getBoolean reads a JVM system property, so the smoke test is registered only
        // when the game starts with -Dautotranslation.smoketest=true.
        if (Boolean.getBoolean("autotranslation.smoketest")) {
            SmokeTest.register();
        }
        AutoTranslation.LOGGER.info("Translation pipeline ready (cache: {} entries, provider configured: {})",
                cache.size(), provider().isConfigured());
    }

    public static TranslationService service() {
        return service;
    }

    /**
     * The keyless provider when it is selected or when the configured
     * provider's quota is paused and keyless fallback is enabled.
     */
    public static TranslationProvider provider() {
        // An explicit keyless selection wins before the quota check is even considered.
        if (selection != null && selection.usesKeylessMachineTranslation()) {
            return googleFree;
        }
        // Fallback needs both the service and the configured provider, because quota state is
        // looked up by that provider's id. Before init, neither branch applies and the still-null
        // provider is returned.
        if (AutoTranslation.CONFIG.turkish.keylessFallback
                && service != null && provider != null && service.quotaPaused(provider.id())) {
            return googleFree;
        }

        return provider;
    }

    public static ProviderSelection selection() { return selection; }

    private static ProviderSelection select() {
        Config.Turkish t = AutoTranslation.CONFIG.turkish;
        // Requests per minute are clamped to 1..6000, so 0 becomes 1.
        return ProviderSelection.resolve(t.provider, apiKey,
                t.endpoint, t.model, Math.max(1, Math.min(6000, t.requestsPerMinute)));
    }

    private static GoogleFreeProvider googleFree;

    public static Glossary glossary() {
        return GLOSSARY;
    }

    public static CorrectionStore corrections() {
        return corrections;
    }

    public static SecretStore secrets() {
        return secretStore;
    }

    /** The current secret held in memory. */
    public static Secret apiKey() {
        return apiKey;
    }

    public static boolean providerConfigured() {
        // The field is checked first because provider() returns null before init; after that, the
        // question goes to whichever provider is in effect, which may be the keyless one.
        return provider != null && provider().isConfigured();
    }

    // ---------------------------------------------------------------------
    // Individual per-layer switches — read by the mixins
    // ---------------------------------------------------------------------

    public static boolean usesPipeline() {
        // Requires the translator setting to equal OpenAI, ignoring case, whatever provider the
        // selection resolves to.
        return service != null
                && "OpenAI".equalsIgnoreCase(AutoTranslation.CONFIG.translator);
    }

    /** Translation must be active AND the current language must not be the source language */
    public static boolean active() {
        return service != null
                && AutoTranslation.CONFIG.turkish.enabled
                && !currentLanguageIsDefault();
    }

    public static boolean questsEnabled() {
        return active() && AutoTranslation.CONFIG.turkish.translateQuests;
    }

    public static boolean booksEnabled() {
        return active() && AutoTranslation.CONFIG.turkish.translateBooks;
    }

    public static boolean genericEnabled() {
        return active() && AutoTranslation.CONFIG.turkish.translateGeneric;
    }

    public static boolean showOriginal() {
        return AutoTranslation.CONFIG.turkish.showOriginal;
    }

    private static boolean currentLanguageIsDefault() {
        // An exact, case-sensitive match: playing in en_us counts as the source language, so
        // active() and every per-layer switch return false.
        return AutoTranslation.getLanguage().equals("en_us");
    }

    // ---------------------------------------------------------------------
    // Coordination between the worker threads and the render thread
    // ---------------------------------------------------------------------

    /** Invalidation marker: cached text is rebuilt when it changes. */
    public static long generation() {
        return GENERATION.get();
    }

    /** Called from a translation callback; requests a repaint of open screens. */
    public static void onTranslationArrived() {
        // Raising the counter makes each TranslatableContents instance clear its cached field on
        // its next decompose; the flag only schedules the refreshers.
        GENERATION.incrementAndGet();
        refreshRequested = true;
    }

    /** Register a hook that re-renders the live screen. */
    public static void registerRefresher(Runnable refresher) {
        REFRESHERS.add(refresher);
    }

    /** Marks that a mixin's hook executed (diagnostics; safe from any thread). */
    public static void markHook(String name) {
        HOOKS_SEEN.add(name);
    }

    public static Set<String> hooksSeen() {
        // Returns a copy, so callers can iterate or change it without touching the live concurrent
        // set.
        return new HashSet<>(HOOKS_SEEN);
    }

    /** Recovery for missed language events: checked on the client/UI thread. */
    public static synchronized void ensureLanguageSynced() {
        if (service == null) return;

        String current = LanguageProfile.of(AutoTranslation.getLanguage()).minecraftCode();
        // Either condition triggers a reapply: a language different from the last synced one, or
        // service settings that still target another language, compared ignoring case.
        if (!current.equals(lastLanguage)
                || !current.equalsIgnoreCase(service.settings().target().minecraftCode())) {
            // Updated before applyConfig, so the next tick finds a match and does not reapply
            // again.
            lastLanguage = current;
            applyConfig();   // invalidates the generation and refreshes the open screen
        }

    }

    private static void tick(Minecraft minecraft) {
        ensureLanguageSynced();
        // Refreshes are throttled to one per 400 ms: a request 150 ms after the last refresh stays
        // pending with the flag still true, and runs on a later tick.
        if (!refreshRequested) return;

        long now = System.currentTimeMillis();
        if (now - lastRefreshMillis < 400) return;
        // Cleared before the refreshers run, so a translation arriving during them requests
        // another pass.
        refreshRequested = false;
        lastRefreshMillis = now;

        for (Runnable refresher : REFRESHERS) {
            try {
                refresher.run();
            } catch (Throwable t) {
                AutoTranslation.LOGGER.warn("Screen refresh failed: {}", t.toString());
            }
        }
    }

    private static void runOnClientThread(Runnable task) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no client instance, the task runs at once on the calling thread instead of being
        // queued.
        if (minecraft == null) {
            task.run();
        } else {
            minecraft.execute(task);
        }
    }

    // ---------------------------------------------------------------------
    // Config application
    // ---------------------------------------------------------------------

    public static void applyConfig() {
        // A no-op before init, so config edits made before then take effect when init builds
        // everything.
        if (service == null) return;
        CoreLog.setDebug(AutoTranslation.CONFIG.debug);
        selection = select();
        openAi = buildOpenAiSettings();
        service.updateSettings(buildServiceSettings());
        service.setAnalyzer(buildAnalyzer());
        service.clearFailures();
        // Raising the generation makes text cached by the mixins rebuild under the new settings.
        GENERATION.incrementAndGet();
        refreshRequested = true;
    }

    /** Runs a file operation on the shared background lane (never the client thread). */
    public static void io(Runnable task) {
        // Only RuntimeExceptions are caught here, so every caller below catches its own
        // IOException inside the task.
        IO.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                AutoTranslation.LOGGER.warn("Background file operation failed: {}", e.toString());
            }
        });
    }

    /**
     * Memory-state API key update. Disk persistence runs in the background.
     */
    public static void setApiKey(Secret key) throws IOException {
        // Memory is updated before the write is queued, so the applyConfig below already resolves
        // with the new key while the file is still being written.
        apiKey = key;
        io(() -> {
            try {
                secretStore.save(key);
            } catch (IOException e) {
                AutoTranslation.LOGGER.warn("Could not store the API key: {}", e.getClass().getSimpleName());
            }
        });
        applyConfig();
    }

    /** Persist the glossary in the background and apply it immediately (memory state). */
    public static void saveGlossary() {
        // The terms are copied on the calling thread, so the background save writes the glossary
        // as it is now even if it is edited before the task runs.
        Map<String, String> snapshot = new LinkedHashMap<>(GLOSSARY.terms());
        io(() -> {
            try {
                glossaryStore.save(snapshot);
            } catch (IOException e) {
                AutoTranslation.LOGGER.warn("Could not save the glossary: {}", e.toString());
            }
        });
        // The memo is invalidated and the generation raised so the new terms apply to text already
        // on screen.
        service.invalidateMemo();
        GENERATION.incrementAndGet();
        refreshRequested = true;
    }

    /** Save a correction to memory now; persist in the background. */
    public static void saveCorrection(String source, String translation) {
        corrections.putInMemory(source, translation, null);
        // Saves share the single IO thread, so this save and a later removeCorrection save run in
        // the order they were queued.
        io(() -> {
            try {
                corrections.save();
            } catch (IOException e) {
                AutoTranslation.LOGGER.warn("Could not save the correction: {}", e.toString());
            }
        });
    }

    public static void removeCorrection(String source) {
        corrections.removeFromMemory(source, null);
        io(() -> {
            try {
                corrections.save();
            } catch (IOException e) {
                AutoTranslation.LOGGER.warn("Could not remove the correction: {}", e.toString());
            }
        });
    }

    /** Rebuilds the internal-reference index from the language maps loaded by the game. */
    public static void onLanguageLoaded(Map<String, String> english, Map<String, String> target) {
        if (service == null) return;
        try {
            gameIndex = GameLanguageIndex.build(english, target);
            // Game translations replace the glossary hints from the previous load.
            GLOSSARY.replaceHints(gameIndex.asMap());
        } catch (RuntimeException e) {
            AutoTranslation.LOGGER.warn("Could not index the game's language files: {}", e.toString());
        }
        // Runs even when indexing fails, keeping the previous index and hints, so the settings
        // still follow the newly loaded language.
        applyConfig();
    }

    public static GameLanguageIndex gameIndex() {
        return gameIndex;
    }

    // ---------------------------------------------------------------------
    // Settings assembly
    // ---------------------------------------------------------------------

    private static OpenAiSettings buildOpenAiSettings() {
        Config.Turkish t = AutoTranslation.CONFIG.turkish;
        // Uses the same 5..300 second clamp as the service settings and the keyless provider, so
        // all three agree on the timeout.
        int timeout = Math.max(5, Math.min(300, t.timeoutSeconds)) * 1000;
        return new OpenAiSettings(
                selection.baseUrl(),
                selection.model(),
                apiKey,
                10_000,
                timeout,
                selection.sendTemperature() ? t.temperature : Double.NaN,
                selection.maxOutputTokens(),
                true,
                selection.extraParameters(),
                selection.fallbackModels());
    }

    private static TranslationService.Settings buildServiceSettings() {
        Config.Turkish t = AutoTranslation.CONFIG.turkish;
        LanguageProfile target = LanguageProfile.of(AutoTranslation.getLanguage());
        // Queue size is clamped to 16..5000 (10 becomes 16) and retries to 0..5; the timeout uses
        // the same seconds-to-milliseconds clamp as in init.
        return new TranslationService.Settings(
                t.enabled,
                target,
                Math.max(16, Math.min(5000, t.queueSize)), selection.requestsPerMinute(),
                Math.max(5, Math.min(300, t.timeoutSeconds)) * 1000,
                Math.max(0, Math.min(5, t.maxRetries)),
                1500L,
                selection.maxBatchChars(),
                selection.maxSegmentsPerBatch(),
                10 * 60 * 1000L,
                5,
                60 * 1000L,
                30);
    }

    /**
     * Bridges the upstream no-translation list into the analyzer: single
     * words from it are excluded, phrases are skipped, and the default
     * Turkish language hint is dropped when the target is not Turkish.
     */
    private static TextAnalyzer buildAnalyzer() {
        Set<String> excluded = new HashSet<>();
        for (String word : TranslatorHelper.noNeedForTranslation) {
            String lower = word.toLowerCase(Locale.ROOT).trim();
            // Blank entries and phrases are skipped: " Iron " is kept as "iron", while "iron
            // ingot" is left out.
            if (!lower.isEmpty() && lower.indexOf(' ') < 0) {
                excluded.add(lower);
            }
        }
        String hint = AutoTranslation.CONFIG.yourLanguageFeature;
        // The hint is dropped only when it equals this exact Turkish character class and the
        // target is not Turkish; any other hint is kept for every language.
        if (!LanguageProfile.of(AutoTranslation.getLanguage()).isTurkish()
                && "[çğıöşüÇĞİÖŞÜ]".equals(hint)) {
            hint = null;
        }
        return new TextAnalyzer(hint, excluded);
    }

    /** Mod-loaded probe that reports false instead of throwing. */
    public static boolean isModLoaded(String id) {
        // Any Throwable, including linkage errors, turns into false.
        try {
            return Platform.isModLoaded(id);
        } catch (Throwable t) {
            return false;
        }
    }
}
