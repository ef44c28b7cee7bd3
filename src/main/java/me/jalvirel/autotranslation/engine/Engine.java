package me.jalvirel.autotranslation.engine;

import java.io.IOException;
import java.util.ArrayList;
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
import java.util.function.Consumer;

import me.jalvirel.autotranslation.core.cache.CorrectionStore;
import me.jalvirel.autotranslation.core.cache.StoredTranslation;
import me.jalvirel.autotranslation.core.cache.TranslationCache;
import me.jalvirel.autotranslation.core.glossary.GameLanguageIndex;
import me.jalvirel.autotranslation.core.glossary.Glossary;
import me.jalvirel.autotranslation.core.glossary.GlossaryStore;
import me.jalvirel.autotranslation.core.lang.LanguageProfile;
import me.jalvirel.autotranslation.core.lang.TextAnalyzer;
import me.jalvirel.autotranslation.core.mask.MaskProfile;
import me.jalvirel.autotranslation.core.pack.PackDownloader;
import me.jalvirel.autotranslation.core.pack.SharedPack;
import me.jalvirel.autotranslation.core.provider.GoogleFreeProvider;
import me.jalvirel.autotranslation.core.provider.OpenAiCompatibleProvider;
import me.jalvirel.autotranslation.core.provider.OpenAiSettings;
import me.jalvirel.autotranslation.core.provider.ProviderPreset;
import me.jalvirel.autotranslation.core.provider.ProviderSelection;
import me.jalvirel.autotranslation.core.provider.TranslationProvider;
import me.jalvirel.autotranslation.core.service.TranslationService;
import me.jalvirel.autotranslation.core.service.Types;
import me.jalvirel.autotranslation.core.util.Compat;
import me.jalvirel.autotranslation.core.util.CoreLog;
import me.jalvirel.autotranslation.core.util.Secret;
import me.jalvirel.autotranslation.core.util.SecretStore;

/**
 * Loader-agnostic facade that wires the translation core to the game through a
 * {@link Platform} implementation.
 *
 * <p>The engine observes the active language itself: the translation entry points
 * first reconcile with {@link Platform#languageCode()}, so hooks installed
 * once keep working across language changes without any extra wiring.
 */
public final class Engine {

    /** The running engine, or null before loaders start it / after shutdown. */
    private static volatile Engine instance;

    public static Engine get() {
        return instance;
    }

    /** Memo size cap. At the cap the memos are cleared wholesale --
     *  they are recomputable. */
    public static final int MEMO_LIMIT = 20_000;

    private static final String NONE = "";

    private final Platform platform;
    private final EngineSettings settings;

    /** Bumped whenever displayed translations may have changed (arrivals,
     *  configuration changes); cached labels retranslate when it moves. */
    private final AtomicLong generation = new AtomicLong();
    private final List<Runnable> refreshers = new CopyOnWriteArrayList<>();
    /** Hooks that have actually been installed, by name -- diagnostic data. */
    private final Set<String> hooksSeen = ConcurrentHashMap.newKeySet();

    /** Per-string memo for the per-frame path. Results for identical strings
     *  never change while the generation is current, so repeated frames
     *  skip the service lookup entirely. */
    private final Map<String, String> textMemo = new ConcurrentHashMap<>();
    private final Map<String, List<String>> linesMemo = new ConcurrentHashMap<>();
    private volatile long memoGeneration = -1;

    // ---- Services ----
    private final TranslationCache cache;
    private final CorrectionStore corrections;
    private final Glossary glossary;
    private final GlossaryStore glossaryStore;
    private final SecretStore secretStore;
    private final OpenAiCompatibleProvider provider;
    private final GoogleFreeProvider googleFree;
    private volatile ProviderSelection selection;
    private final TranslationService service;
    /** Single worker for background file writes (API key, glossary, corrections). */
    private final ExecutorService io;

    private volatile OpenAiSettings openAi;
    private volatile Secret apiKey;
    private volatile GameLanguageIndex gameIndex = GameLanguageIndex.empty();

    public TranslationService service() { return service; }
    private volatile Pretranslator pretranslator;
    private final Thread shutdownHook;
    /** Language whose shared pack is in memory (or in flight). */
    private volatile String packLanguage;
    /** True while the shared pack is being fetched. */
    private volatile boolean packSyncing;


    private volatile boolean refreshRequested = false;
    private long lastRefreshMillis = 0;

    private volatile String lastLanguage;

    public static Engine start(Platform platform, EngineSettings settings) {
        Engine engine = new Engine(platform, settings);
        instance = engine;
        return engine;
    }

    private Engine(Platform platform, EngineSettings settings) {
        this.platform = platform;
        this.settings = settings;
        CoreLog.setDebug(settings.debug);

        // One worker, strictly ordered: the single queue means two saves
        // can never interleave.
        this.io = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "AutoTranslation-IO");
            thread.setDaemon(true);
            return thread;
        });
        this.secretStore = new SecretStore(platform.dataDir().resolve("secrets").resolve("api-key.txt"));
        this.apiKey = secretStore.load();

        TranslationCache diskCache = new TranslationCache(
                platform.dataDir().resolve("cache").resolve("translations.jsonl"),
                settings.cacheMaxEntries, true);
        diskCache.load();
        this.cache = diskCache;

        this.corrections = new CorrectionStore(platform.dataDir().resolve("corrections.json"));
        corrections.load();


        Glossary terms = new Glossary();
        this.glossaryStore = new GlossaryStore(platform.dataDir().resolve("glossary.json"));
        terms.replaceTerms(glossaryStore.load());
        this.glossary = terms;

        this.lastLanguage = normalizeLanguage(platform.languageCode());
        this.selection = select();

        this.openAi = buildOpenAiSettings();
        this.provider = new OpenAiCompatibleProvider(() -> openAi);
        // Keyless machine translation: used when selected, or as a fallback
        // while the keyed service is quota-paused.
        String keylessUrl = ProviderPreset.byId("google-free").baseUrl();
        this.googleFree = new GoogleFreeProvider(() -> keylessUrl,
                () -> Math.max(5, Math.min(300, this.settings.timeoutSeconds)) * 1000);

        this.service = TranslationService.builder()
                .settings(buildServiceSettings())
                .provider(this::activeProvider)
                .cache(diskCache)
                .corrections(corrections)
                .glossary(terms)
                .gameLanguage(() -> gameIndex)
                .analyzer(buildAnalyzer())
                // Callbacks are delivered on the client thread.
                .callbackExecutor(task -> platform.runOnClientThread(task))
                .workers(Math.max(1, Math.min(8, settings.workerThreads <= 0 ? 4 : settings.workerThreads)))
                .coalesceShortTexts(true)
                .build();

        // Flush the cache when the JVM exits. A JVM already shutting down
        // rejects the registration.
        this.shutdownHook = new Thread(diskCache::flush, "AutoTranslation-Shutdown");
        try {
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        } catch (IllegalStateException alreadyShuttingDown) {
            // Nothing to do: the JVM is going down.
        }

        CoreLog.info("Translation engine ready (cache: " + diskCache.size() + " entries, "
                + "provider configured: " + activeProvider().isConfigured() + ")");
        logSelection();
    }

    // ---- Accessors used by screen glue and renderer hooks ----

    public Glossary glossary() {
        return glossary;
    }

    public CorrectionStore corrections() {
        return corrections;
    }

    public SecretStore secrets() {
        return secretStore;
    }

    public EngineSettings settings() {
        return settings;
    }

    public Secret apiKey() {
        return apiKey;
    }

    public OpenAiCompatibleProvider provider() {
        return provider;
    }

    /** The keyless provider while a keyless preset is selected, or -- with
     *  {@code keylessFallback} -- while the keyed service is quota-paused;
     *  otherwise the OpenAI-compatible provider. */
    public TranslationProvider activeProvider() {
        if (selection.usesKeylessMachineTranslation()) return googleFree;
        if (!settings.keylessFallback || service == null) return provider;
        if (service.quotaPaused(provider.id())) return googleFree;
        return provider;
    }

    /** The resolved provider selection. */
    public ProviderSelection selection() {
        return selection;
    }

    private String loggedSelection = "";

    private void logSelection() {

        String text = "Translation service: " + selection.presetId()
                + " (" + selection.model() + ", up to " + selection.requestsPerMinute() + " requests/min"
                + (apiKey.isEmpty() ? ", no key" : ", key set") + ")";
        if (!text.equals(loggedSelection)) {
            loggedSelection = text;
            CoreLog.info(text);

        }
    }

    private ProviderSelection select() {
        return ProviderSelection.resolve(settings.provider, apiKey,
                settings.endpoint, settings.model,
                Math.max(1, Math.min(6000, settings.requestsPerMinute)));
    }

    public boolean providerConfigured() {
        return activeProvider().isConfigured();
    }

    public GameLanguageIndex gameIndex() {
        return gameIndex;
    }

    // ---- Platform queries kept behind the engine ----

    public boolean isModLoaded(String modId) {
        try {

            return platform.isModLoaded(modId);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Lower case, underscores; null or blank becomes en_us. */
    private static String normalizeLanguage(String raw) {
        if (raw == null || Compat.isBlank(raw)) return "en_us";
        return raw.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /** Translation never touches a client that already runs in English. */
    public boolean currentLanguageIsDefault() {
        return "en_us".equals(normalizeLanguage(platform.languageCode()));

    }

    /** Master switch: the user's toggle AND a non-English client language. */
    public boolean active() {
        return settings.enabled && !currentLanguageIsDefault();
    }

    public boolean questsEnabled() {
        return active() && settings.translateQuests;
    }

    public boolean booksEnabled() {
        return active() && settings.translateBooks;
    }

    public boolean genericEnabled() {
        return active() && settings.translateGeneric;
    }

    /** Generic translation for display paths, only once the platform reports
     *  the display ready. */
    public boolean displayGenericEnabled() {
        return genericEnabled() && platform.isDisplayReady();
    }

    public boolean showOriginal() {
        return settings.showOriginal;
    }

    public long generation() {
        return generation.get();
    }

    /** Called when a translation lands; bumps the generation and requests a
     *  screen refresh on the next tick. */
    public void onTranslationArrived() {
        generation.incrementAndGet();
        refreshRequested = true;
    }

    public void registerRefresher(Runnable refresher) {
        refreshers.add(refresher);
    }

    /** Record that a renderer hook for the named screen/method has actually
     *  been installed. Debug data only -- never branch on it at runtime. */
    public void markHook(String name) {
        // Read-mostly: skip the write when already seen.
        if (!hooksSeen.contains(name)) hooksSeen.add(name);
    }

    public Set<String> hooksSeen() {
        return new HashSet<>(hooksSeen);
    }

    /** Pick up an in-game language change, reapply the configuration for the
     *  new target, and start fetching its shared pack.
     *  Cheap no-op when nothing changed. */
    private void ensureLanguageSynced() {
        String code = platform.languageCode();
        if (code == null) return;
        String normalized = code.equals(lastLanguage) ? code : normalizeLanguage(code);
        if (normalized.equals(lastLanguage)
                && normalized.equals(service.settings().target().minecraftCode())) {
            // Up to date; still make sure this language's shared pack is fetched.
            if (!normalized.equals(packLanguage) && !"en_us".equals(normalized)) {
                syncSharedPack(normalized);
            }
            return;
        }
        synchronized (this) {
            if (!normalized.equals(lastLanguage)
                    || !normalized.equals(service.settings().target().minecraftCode())) {
                lastLanguage = normalized;
                applyConfig();

            }
        }
        if (!normalized.equals(packLanguage) && !"en_us".equals(normalized)) {
            syncSharedPack(normalized);

        }
    }

    /** Per-tick update: syncs the language, then, if a refresh was requested,
     *  runs every registered screen refresher. */
    public void tick() {
        ensureLanguageSynced();
        if (!refreshRequested) return;
        long now = System.currentTimeMillis();
        // Refresh at most every 400 ms.
        if (now - lastRefreshMillis < 400L) return;
        refreshRequested = false;
        lastRefreshMillis = now;
        for (Runnable refresher : refreshers) {
            try {
                refresher.run();
            } catch (Throwable t) {
                CoreLog.warn("Screen refresh failed: " + t);
            }
        }
    }

    /** True while a shared pack download is in flight. */
    boolean sharedPackPending() {
        return packSyncing;
    }

    /** Start (once per language) a background download of the shared pack
     *  published for the given language. Failures only log; the language is
     *  remembered, so the download is not retried on every language check. */
    private void syncSharedPack(String language) {

        if (language.equals(packLanguage) || "en_us".equals(language)) return;
        packLanguage = language;
        String source = settings.sharedPackUrl;
        if (!settings.sharedPacks || source == null || source.trim().isEmpty()) return;
        // Hold lookups before the worker thread exists so the pack can answer first.
        packSyncing = true;
        service.holdForSharedPack(5_000L);
        Thread thread = new Thread(() -> {
            try {
                int timeout = Math.max(3, Math.min(15, settings.timeoutSeconds)) * 1000;
                SharedPack pack = PackDownloader.sync(source, language,
                        platform.dataDir().resolve("packs"), timeout);
                // Adopt only if the language did not change meanwhile.
                if (pack != null && pack.size() > 0) {
                    if (language.equals(packLanguage)) {
                        service.setSharedPack(pack);
                        CoreLog.info("Shared pack " + language + ": " + pack.size()
                                + " ready-made translations");
                    }
                }
            } catch (RuntimeException e) {
                CoreLog.warn("Shared pack could not be used", e);

            } finally {
                service.releaseSharedPack();
                packSyncing = false;

                // Make displays retranslate against the pack.
                invalidateDisplays();
            }
        }, "AutoTranslation-Pack");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /** Apply a settings change: re-resolve the provider, push new service
     *  settings and analyzer, and refresh the displays. */
    public void applyConfig() {
        CoreLog.setDebug(settings.debug);
        this.selection = select();
        this.openAi = buildOpenAiSettings();
        logSelection();
        service.updateSettings(buildServiceSettings());
        service.setAnalyzer(buildAnalyzer());
        // Give the (possibly new) provider a clean slate.
        service.clearFailures();
        generation.incrementAndGet();
        refreshRequested = true;
    }

    /** Run file work on the single I/O worker; runtime failures are logged. */
    public void io(Runnable task) {
        io.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                CoreLog.warn("Background file operation failed: " + e);
            }
        });
    }

    public void setApiKey(Secret key) {
        this.apiKey = key;
        io(() -> {
            try {
                secretStore.save(key);
            } catch (IOException e) {
                CoreLog.warn("Could not store the API key: " + e.getClass().getSimpleName());
            }
        });
        applyConfig();
    }

    /** Persist a snapshot of the glossary. The map is a stable copy taken on
     *  the calling thread, so later edits cannot race the writer. */
    public void saveGlossary() {
        Map<String, String> snapshot = new LinkedHashMap<>(glossary.terms());
        io(() -> {
            try {
                glossaryStore.save(snapshot);
            } catch (IOException e) {
                CoreLog.warn("Could not save the glossary: " + e);
            }
        });
        // Glossary changes must reach texts that were already translated.
        service.invalidateMemo();
        generation.incrementAndGet();
        refreshRequested = true;
    }

    /** Save a correction (overwrites), store it on the I/O worker and refresh
     *  the screens. */
    public void saveCorrection(String source, String translation) {
        corrections.putInMemory(source, translation, null);
        saveCorrectionsAsync();

    }

    /** Remove a correction on the single I/O worker -- same mechanics as {@link #saveCorrection}. */
    public void removeCorrection(String source) {
        corrections.removeFromMemory(source, null);
        saveCorrectionsAsync();

    }

    private void saveCorrectionsAsync() {
        io(() -> {
            try {
                corrections.save();
            } catch (IOException e) {
                CoreLog.warn("Could not save the corrections: " + e);
            }
        });


        // Translations derived from the changed correction must not outlive it.
        service.invalidateMemo();


        onTranslationArrived();

    }

    /** Index the game's own English/target language files and use them as
     *  glossary hints. */
    public void onLanguageLoaded(Map<String, String> english,
            Map<String, String> target) {
        try {
            this.gameIndex = GameLanguageIndex.build(english, target);
            glossary.replaceHints(gameIndex.asMap());
        } catch (RuntimeException e) {
            CoreLog.warn("Could not index the game's language files: " + e);
        }
        applyConfig();
    }

    private OpenAiSettings buildOpenAiSettings() {
        int timeoutMs = Math.max(5, Math.min(300, settings.timeoutSeconds)) * 1000;
        return new OpenAiSettings(selection.baseUrl(), selection.model(), apiKey,
                10_000, timeoutMs,
                selection.sendTemperature() ? settings.temperature : Double.NaN,
                selection.maxOutputTokens(), true, selection.extraParameters(),
                selection.fallbackModels());
    }

    private TranslationService.Settings buildServiceSettings() {
        return new TranslationService.Settings(
                settings.enabled,
                LanguageProfile.of(platform.languageCode()),
                Math.max(16, Math.min(5000, settings.queueSize)),
                selection.requestsPerMinute(),
                Math.max(5, Math.min(300, settings.timeoutSeconds)) * 1000,
                Math.max(0, Math.min(5, settings.maxRetries)),
                1_500L,
                selection.maxBatchChars(),
                selection.maxSegmentsPerBatch(),
                10 * 60_000L,
                5,
                60_000L,
                30);
    }

    private TextAnalyzer buildAnalyzer() {
        Set<String> untranslated = new HashSet<>();
        for (String term : DEFAULT_UNTRANSLATED) {
            untranslated.add(term.toLowerCase(Locale.ROOT));
        }
        if (settings.wordBlacklist != null) {
            for (String word : settings.wordBlacklist) {
                String trimmed = word.toLowerCase(Locale.ROOT).trim();
                if (!trimmed.isEmpty() && trimmed.indexOf(' ') < 0) {
                    untranslated.add(trimmed);
                }
            }
        }
        LanguageProfile target = LanguageProfile.of(platform.languageCode());
        String hint = settings.targetLanguageHint;
        // The default hint is the Turkish letter set; drop it for other targets.
        if (!target.isTurkish()
                && EngineSettings.DEFAULT_TURKISH_HINT.equals(hint)) {
            hint = null;
        }
        return new TextAnalyzer(hint, untranslated);
    }

    /** Words excluded from translation by default; the user's blacklist
     *  (single words) is added to these. */
    private static final String[] DEFAULT_UNTRANSLATED = {
        "esc", "tab", "caps", "ins", "del", "home", "end", "ctrl", "shift", "alt",
        "java", "minecraft", "mc", "modrinth", "curseforge",
        "fabric", "forge", "neoforge", "discord", "patreon", "youtube", "twitch",
        "twitter", "paypal", "reddit",
        "fps", "tps", "ping", "max", "min", "avg", "id", "eg",
    };

    private void syncMemo() {
        long current = generation.get();
        if (current != memoGeneration) {
            textMemo.clear();
            linesMemo.clear();
            memoGeneration = current;
        }
        // Size caps: the memos are cleared wholesale once they grow too large.
        if (textMemo.size() > MEMO_LIMIT) textMemo.clear();
        if (linesMemo.size() > MEMO_LIMIT) linesMemo.clear();
    }

    /** Callback that marks the displays for refresh once a translation lands. */
    private Consumer<Types.Result> arrival() {
        return result -> onTranslationArrived();
    }

    /** The per-frame entry point for a single line (tooltips, button labels,
     *  names). Returns the translated string or null. The memo makes repeat
     *  frames cheap. */
    public String translate(String text, Types.Content content, MaskProfile mask) {
        if (text == null || text.isEmpty()) return null;
        ensureLanguageSynced();
        if (!active()) return null;
        syncMemo();
        String memoKey = content.contentId() + '\u0001' + mask.ordinal() + '\u0001' + text;
        String memo = textMemo.get(memoKey);
        if (memo != null) return memo.isEmpty() ? null : memo;

        Types.Result result = service.lookup(new Types.TextRequest(
                Compat.listOf(new Types.Segment[] {Types.Segment.plain(text)}), content, mask, memoKey), arrival());
        String out = null;
        if (result.state() == Types.State.READY) {
            StoredTranslation translation = result.segments().get(0).translation();
            if (translation != null && !translation.text().equals(text)) {
                out = translation.text();
            }
        }
        textMemo.put(memoKey, out == null ? NONE : out);
        return out;
    }

    /** The per-frame entry point for multi-line texts (quests, books). Each
     *  line is sent as its own segment. Returns translated lines one-to-one
     *  with the input, or null. */
    public List<String> translateLines(List<String> lines, Types.Content content, MaskProfile mask) {
        if (lines == null || lines.isEmpty()) return null;
        ensureLanguageSynced();
        if (!active()) return null;
        syncMemo();
        StringBuilder key = new StringBuilder(content.contentId())
                .append('\u0001').append(mask.ordinal());
        for (String line : lines) {
            key.append('\u0001').append(line);
        }
        String memoKey = key.toString();
        List<String> memo = linesMemo.get(memoKey);
        if (memo != null) return memo.isEmpty() ? null : memo;

        ArrayList<Types.Segment> segments = new ArrayList<>(lines.size());
        for (String line : lines) {
            segments.add(Types.Segment.plain(line));
        }
        Types.Result result = service.lookup(new Types.TextRequest(segments, content, mask, memoKey),
                arrival());
        List<String> out = null;
        if (result.state() == Types.State.READY) {
            boolean any = false;
            List<String> translated = new ArrayList<>(lines.size());
            for (int i = 0; i < lines.size(); i++) {
                StoredTranslation t = result.segments().get(i).translation();
                if (t != null && !t.text().equals(lines.get(i))) {
                    translated.add(t.text());
                    any = true;
                } else {
                    translated.add(lines.get(i));
                }
            }
            if (any) out = Compat.listCopyOf(translated);
        }
        linesMemo.put(memoKey, out == null ? new ArrayList<>() : out);
        return out;
    }

    /** For the legacy tooltip/label path: returns a translation right away if
     *  known, otherwise registers {@code callback} to be invoked when it lands. */
    public String translateLegacy(String keyOrNull, String english, Consumer<String> callback) {
        if (english == null || !genericEnabled()) return null;

        boolean real = keyOrNull != null && !keyOrNull.equals(english);
        String contentId = real ? "lang:" + keyOrNull : "ui";
        Types.Content content = new Types.Content("game", real ? "language file" : "interface text", contentId, "");
        boolean append = showOriginal();
        String known = translate(english, content, MaskProfile.PLAIN);
        if (known != null) {
            String out = TextSupport.appendOriginal(known, english, append);
            if (callback != null) callback.accept(out);
            return out;
        }
        if (callback != null) {
            service.lookup(new Types.TextRequest(Compat.listOf(new Types.Segment[] {Types.Segment.plain(english)}), content,
                            MaskProfile.PLAIN, "cb:" + contentId + '\u0001' + english),
                    result -> {
                        StoredTranslation t = result.segments().get(0).translation();
                        if (t != null && !t.text().equals(english)) callback.accept(TextSupport.appendOriginal(t.text(), english, append));
                    });
        }
        return null;
    }

    /** Whether generic translation is on and the service would translate this string. */
    public boolean needsTranslation(String text) {
        return genericEnabled() && service.needsTranslation(text, MaskProfile.PLAIN);
    }

    /** Start the pre-translation sweep (once). The disk cache is already
     *  loaded in the constructor. */
    public synchronized void startPretranslation(LanguageSource source) {
        if (pretranslator != null || source == null) return;
        String code = platform.languageCode();
        // Fetch the shared pack for this language alongside.
        if (code != null) syncSharedPack(code.toLowerCase(Locale.ROOT));
        pretranslator = new Pretranslator(this, source);
        pretranslator.start();
    }

    /** Bump the generation so every cached label retranslates on its next frame. */
    void invalidateDisplays() {
        generation.incrementAndGet();
    }

    /** Current in-game language code as reported by the platform. */
    String languageCode() {
        return platform.languageCode();
    }

    /** Stop background work and close the cache. */
    public void shutdown() {
        try {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (IllegalStateException alreadyShuttingDown) {
            // Already shutting down -- nothing to unregister.
        }

        Pretranslator p = pretranslator;
        if (p != null) p.stop();
        service.close();
        cache.close();
        io.shutdown();
        if (instance == this) instance = null;
    }

    public static boolean isReady(Types.Result result) {
        return result != null && result.state() == Types.State.READY;
    }

}
