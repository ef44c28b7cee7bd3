package me.jalvirel.autotranslation.core.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import me.jalvirel.autotranslation.core.cache.CacheKey;
import me.jalvirel.autotranslation.core.cache.CorrectionStore;
import me.jalvirel.autotranslation.core.cache.StoredTranslation;
import me.jalvirel.autotranslation.core.cache.TranslationCache;
import me.jalvirel.autotranslation.core.glossary.GameLanguageIndex;
import me.jalvirel.autotranslation.core.glossary.Glossary;
import me.jalvirel.autotranslation.core.lang.LanguageProfile;
import me.jalvirel.autotranslation.core.lang.TextAnalyzer;
import me.jalvirel.autotranslation.core.mask.MaskProfile;
import me.jalvirel.autotranslation.core.mask.MaskedText;
import me.jalvirel.autotranslation.core.mask.Masker;
import me.jalvirel.autotranslation.core.mask.RestoreResult;
import me.jalvirel.autotranslation.core.pack.PackLookup;
import me.jalvirel.autotranslation.core.pack.PackValidator;
import me.jalvirel.autotranslation.core.provider.ProviderException;
import me.jalvirel.autotranslation.core.provider.ProviderRequest;
import me.jalvirel.autotranslation.core.provider.TranslationContext;
import me.jalvirel.autotranslation.core.provider.TranslationProvider;
import me.jalvirel.autotranslation.core.util.Compat;
import me.jalvirel.autotranslation.core.util.CoreLog;
import me.jalvirel.autotranslation.core.util.Redactor;

/**
 * The orchestrator behind all hot paths. {@link #lookup(Types.TextRequest, Consumer)} answers
 * from memory whenever possible; misses are deduplicated, batched, and translated on background
 * workers, and the callback fires once the whole request is settled. Thread-safe end to end.
 */
public final class TranslationService implements AutoCloseable {

    private static final int MEMO_LIMIT = 8192;

    private volatile Settings settings;
    private volatile TextAnalyzer analyzer;
    private final Supplier<TranslationProvider> providerSupplier;
    private final TranslationCache cache;
    private final CorrectionStore corrections;
    private final Glossary glossary;
    private final Supplier<GameLanguageIndex> index;
    private final Executor callbackExecutor;
    private final LongSupplier clock;
    private final Sleeper sleeper;

    /** Immutable tuning knobs. */
    public static final class Settings {
        private final boolean enabled;
        private final LanguageProfile target;
        private final int queueCapacity;
        private final int requestsPerMinute;
        private final int callTimeoutMillis;
        private final int maxRetries;
        private final long retryBaseDelayMillis;
        private final int maxBatchChars;
        private final int maxSegmentsPerBatch;
        private final long failureCooldownMillis;
        private final int breakerThreshold;
        private final long breakerPauseMillis;
        private final int glossaryTermLimit;

        public Settings(boolean enabled, LanguageProfile target, int queueCapacity, int requestsPerMinute,
                        int callTimeoutMillis, int maxRetries, long retryBaseDelayMillis, int maxBatchChars,
                        int maxSegmentsPerBatch, long failureCooldownMillis, int breakerThreshold,
                        long breakerPauseMillis, int glossaryTermLimit) {
            this.enabled = enabled;
            this.target = target;
            this.queueCapacity = queueCapacity;
            this.requestsPerMinute = requestsPerMinute;
            this.callTimeoutMillis = callTimeoutMillis;
            this.maxRetries = maxRetries;
            this.retryBaseDelayMillis = retryBaseDelayMillis;
            this.maxBatchChars = maxBatchChars;
            this.maxSegmentsPerBatch = maxSegmentsPerBatch;
            this.failureCooldownMillis = failureCooldownMillis;
            this.breakerThreshold = breakerThreshold;
            this.breakerPauseMillis = breakerPauseMillis;
            this.glossaryTermLimit = glossaryTermLimit;
        }

        public boolean enabled() { return enabled; }
        public LanguageProfile target() { return target; }
        public int queueCapacity() { return queueCapacity; }
        public int requestsPerMinute() { return requestsPerMinute; }
        public int callTimeoutMillis() { return callTimeoutMillis; }
        public int maxRetries() { return maxRetries; }
        public long retryBaseDelayMillis() { return retryBaseDelayMillis; }
        public int maxBatchChars() { return maxBatchChars; }
        public int maxSegmentsPerBatch() { return maxSegmentsPerBatch; }
        public long failureCooldownMillis() { return failureCooldownMillis; }
        public int breakerThreshold() { return breakerThreshold; }
        public long breakerPauseMillis() { return breakerPauseMillis; }
        public int glossaryTermLimit() { return glossaryTermLimit; }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Settings other = (Settings) o;
            return enabled == other.enabled
                    && Objects.equals(target, other.target)
                    && queueCapacity == other.queueCapacity
                    && requestsPerMinute == other.requestsPerMinute
                    && callTimeoutMillis == other.callTimeoutMillis
                    && maxRetries == other.maxRetries
                    && retryBaseDelayMillis == other.retryBaseDelayMillis
                    && maxBatchChars == other.maxBatchChars
                    && maxSegmentsPerBatch == other.maxSegmentsPerBatch
                    && failureCooldownMillis == other.failureCooldownMillis
                    && breakerThreshold == other.breakerThreshold
                    && breakerPauseMillis == other.breakerPauseMillis
                    && glossaryTermLimit == other.glossaryTermLimit;
        }

        @Override
        public int hashCode() {
            return Objects.hash(enabled, target, queueCapacity, requestsPerMinute,
                    callTimeoutMillis, maxRetries, retryBaseDelayMillis, maxBatchChars,
                    maxSegmentsPerBatch, failureCooldownMillis, breakerThreshold,
                    breakerPauseMillis, glossaryTermLimit);
        }

        @Override
        public String toString() {
            return "Settings[enabled=" + enabled
                    + ", target=" + target
                    + ", queueCapacity=" + queueCapacity
                    + ", requestsPerMinute=" + requestsPerMinute
                    + ", callTimeoutMillis=" + callTimeoutMillis
                    + ", maxRetries=" + maxRetries
                    + ", retryBaseDelayMillis=" + retryBaseDelayMillis
                    + ", maxBatchChars=" + maxBatchChars
                    + ", maxSegmentsPerBatch=" + maxSegmentsPerBatch
                    + ", failureCooldownMillis=" + failureCooldownMillis
                    + ", breakerThreshold=" + breakerThreshold
                    + ", breakerPauseMillis=" + breakerPauseMillis
                    + ", glossaryTermLimit=" + glossaryTermLimit + "]";
        }

        public static Settings defaults(LanguageProfile target) {
            return new Settings(true, target, 512, 60, 60_000, 2, 1_500L,
                    3_000, 24, 10 * 60_000L, 5, 60_000L, 30);
        }

        public Settings withEnabled(boolean value) {
            return new Settings(value, target, queueCapacity, requestsPerMinute, callTimeoutMillis,
                    maxRetries, retryBaseDelayMillis, maxBatchChars, maxSegmentsPerBatch,
                    failureCooldownMillis, breakerThreshold, breakerPauseMillis, glossaryTermLimit);
        }

        public Settings withTarget(LanguageProfile value) {
            return new Settings(enabled, value, queueCapacity, requestsPerMinute, callTimeoutMillis,
                    maxRetries, retryBaseDelayMillis, maxBatchChars, maxSegmentsPerBatch,
                    failureCooldownMillis, breakerThreshold, breakerPauseMillis, glossaryTermLimit);
        }
    }

    /** Builder. {@code settings}, {@code cache} and {@code corrections} are required. */
    public static final class Builder {
        private Settings settings;
        private Supplier<TranslationProvider> provider = () -> null;
        private TranslationCache cache;
        private CorrectionStore corrections;
        private Glossary glossary = new Glossary();
        private Supplier<GameLanguageIndex> index = GameLanguageIndex::empty;
        private TextAnalyzer analyzer = new TextAnalyzer();
        private Executor callbackExecutor = Runnable::run;
        private LongSupplier clock = System::currentTimeMillis;
        private Sleeper sleeper = Sleeper.SYSTEM;
        private int workers = 2;
        private boolean coalesce = false;

        public Builder settings(Settings value) { this.settings = value; return this; }
        public Builder provider(Supplier<TranslationProvider> value) { this.provider = value; return this; }
        public Builder cache(TranslationCache value) { this.cache = value; return this; }
        public Builder corrections(CorrectionStore value) { this.corrections = value; return this; }
        public Builder glossary(Glossary value) { this.glossary = value; return this; }
        public Builder gameLanguage(Supplier<GameLanguageIndex> value) { this.index = value; return this; }
        public Builder analyzer(TextAnalyzer value) { this.analyzer = value; return this; }
        public Builder callbackExecutor(Executor value) { this.callbackExecutor = value; return this; }
        public Builder clock(LongSupplier value) { this.clock = value; return this; }
        public Builder sleeper(Sleeper value) { this.sleeper = value; return this; }
        public Builder workers(int value) { this.workers = Math.max(1, value); return this; }
        public Builder coalesceShortTexts(boolean value) { this.coalesce = value; return this; }

        public TranslationService build() {
            if (settings == null || cache == null || corrections == null) {
                throw new IllegalStateException("settings, cache and corrections are required");
            }
            TranslationService service = new TranslationService(this);
            service.startWorkers(workers);
            return service;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private static final class Prepared {
        private final MaskedText masked;
        private final boolean translatable;
        private final String sourceKey;

        public Prepared(MaskedText masked, boolean translatable, String sourceKey) {
            this.masked = masked;
            this.translatable = translatable;
            this.sourceKey = sourceKey;
        }

        public MaskedText masked() { return masked; }
        public boolean translatable() { return translatable; }
        public String sourceKey() { return sourceKey; }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Prepared other = (Prepared) o;
            return Objects.equals(masked, other.masked)
                    && translatable == other.translatable
                    && Objects.equals(sourceKey, other.sourceKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(masked, translatable, sourceKey);
        }

        @Override
        public String toString() {
            return "Prepared[masked=" + masked
                    + ", translatable=" + translatable
                    + ", sourceKey=" + sourceKey + "]";
        }
    }

    /** One piece of a job's segment as sent to the provider. */
    private static final class Unit {
        Job job;
        int segment;
        MaskedText masked;
        String trailing = "";
        boolean passthrough;
        RestoreResult result;
        String failure = "";
    }

    private static final class Job {
        final String key;
        final Types.TextRequest request;
        final Prepared[] prepared;
        final CacheKey[] keys;
        final Types.SegmentResult[] results;
        final List<Integer> unresolved;
        final Map<String, Consumer<Types.Result>> listeners = new ConcurrentHashMap<>();
        final AtomicInteger anonymousListeners = new AtomicInteger();
        volatile Types.Priority priority;
        /** Reason reported when the job settles degraded. */
        String failureDetail = "";

        Job(String key, Types.TextRequest request, Prepared[] prepared, CacheKey[] keys,
            Types.SegmentResult[] results, List<Integer> unresolved) {
            this.key = key;
            this.request = request;
            this.prepared = prepared;
            this.keys = keys;
            this.results = results;
            this.unresolved = unresolved;
            this.priority = request.priority();
        }

        void addListener(String listenerKey, Consumer<Types.Result> listener) {
            if (listener == null) {
                return;
            }
            String id = listenerKey != null ? listenerKey : "#" + anonymousListeners.incrementAndGet();
            listeners.putIfAbsent(id, listener);
        }
    }

    /** Bounded priority queue: HIGH lane is served first and may evict a waiting LOW/NORMAL job. */
    private static final class PriorityJobQueue {
        private final ReentrantLock lock = new ReentrantLock();
        private final Condition notEmpty = lock.newCondition();
        private final Deque<Job> high = new ArrayDeque<>();
        private final Deque<Job> normal = new ArrayDeque<>();
        private final Deque<Job> low = new ArrayDeque<>();
        private final int capacity;
        private final AtomicInteger size = new AtomicInteger();

        PriorityJobQueue(int capacity) {
            this.capacity = Math.max(1, capacity);
        }

        int size() {
            return size.get();
        }

        private Deque<Job> lane(Types.Priority p) {
            if (p == Types.Priority.HIGH) {
                return high;
            }
            return p == Types.Priority.LOW ? low : normal;
        }

        private Job pollHighestLocked() {
            Job j;
            if ((j = high.pollFirst()) != null) {
                return j;
            }
            if ((j = normal.pollFirst()) != null) {
                return j;
            }
            return low.pollFirst();
        }

        /** Offers a job, evicting a strictly lower-priority waiter when full. The evicted job, if
         *  any, is returned through {@code evictedOut}. Returns false when the queue is full. */
        boolean offerOrEvict(Job job, Job[] evictedOut) {
            lock.lock();
            try {
                if (size.get() >= capacity) {
                    Job victim = null;
                    if (job.priority == Types.Priority.HIGH) {
                        victim = low.pollFirst();
                        if (victim == null) {
                            victim = normal.pollFirst();
                        }
                    } else if (job.priority == Types.Priority.NORMAL) {
                        victim = low.pollFirst();
                    }
                    if (victim == null) {
                        return false;
                    }
                    evictedOut[0] = victim;
                    lane(job.priority).addLast(job);
                    notEmpty.signal();
                    return true;
                }
                lane(job.priority).addLast(job);
                size.incrementAndGet();
                notEmpty.signal();
                return true;
            } finally {
                lock.unlock();
            }
        }

        /** Returns a job pulled during coalescing to the head of its lane. */
        boolean offerFirst(Job job) {
            lock.lock();
            try {
                if (size.get() >= capacity) {
                    return false;
                }
                lane(job.priority).addFirst(job);
                size.incrementAndGet();
                notEmpty.signal();
                return true;
            } finally {
                lock.unlock();
            }
        }

        /** Promotes a waiting job to a higher priority; a job never moves down. */
        void promote(Job job, Types.Priority target) {
            if (target == null) {
                return;
            }
            lock.lock();
            try {
                if (target.ordinal() < job.priority.ordinal()) {
                    Deque<Job> oldLane = lane(job.priority);
                    if (oldLane.remove(job)) {
                        job.priority = target;
                        lane(target).addLast(job);
                        notEmpty.signal();
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        /** Non-blocking pop used while coalescing; null when empty. */
        Job pollNow() {
            lock.lock();
            try {
                Job job = pollHighestLocked();
                if (job != null) {
                    size.decrementAndGet();
                }
                return job;
            } finally {
                lock.unlock();
            }
        }

        Job poll(long timeout, TimeUnit unit) throws InterruptedException {
            long nanos = unit.toNanos(timeout);
            lock.lockInterruptibly();
            try {
                while (true) {
                    Job job = pollHighestLocked();
                    if (job != null) {
                        size.decrementAndGet();
                        return job;
                    }
                    if (nanos <= 0L) {
                        return null;
                    }
                    nanos = notEmpty.awaitNanos(nanos);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    private final Masker masker = new Masker();
    private final RateLimiter rateLimiter;
    private final boolean coalesce;

    /** The shared translation pack, consulted after the cache. */
    private volatile PackLookup sharedPack;

    /**
     * Hold-back deadline for the shared pack: until it passes, a PLAIN lookup in a lang: scope
     * reports PENDING instead of calling the provider.
     */
    private volatile long packHoldUntil;

    /** Jobs with at most this many masked characters count as short and may be coalesced. */
    private static final int SHORT_JOB_CHARS = 400;

    /** Minimum pause for new translations after a quota signal. */
    static final long QUOTA_PAUSE_MILLIS = 15L * 60_000L;

    /** Coalescing window for HIGH jobs. */
    private static final long COALESCE_HIGH_MILLIS = 45L;

    /** Coalescing window for NORMAL/LOW jobs. */
    private static final long COALESCE_WINDOW_MILLIS = 85L;

    /** Attaches a shared pack to this session and drops memoised results. */
    public void setSharedPack(PackLookup pack) {
        this.sharedPack = pack;
        readyMemo.clear();
    }

    /** Arms (or re-arms) the hold-back for the given number of milliseconds from now. */
    public void holdForSharedPack(long millis) {
        this.packHoldUntil = clock.getAsLong() + millis;
    }

    /** Ends the hold-back early. */
    public void releaseSharedPack() {
        this.packHoldUntil = 0L;
    }

    private final Map<String, Prepared> preparedMemo = new ConcurrentHashMap<>();
    private final Map<String, Types.Result> readyMemo = new ConcurrentHashMap<>();
    private final Map<String, Job> inflight = new ConcurrentHashMap<>();
    private final Map<String, Long> failures = new ConcurrentHashMap<>();
    private final PriorityJobQueue queue;
    private final ExecutorService workerPool;
    private final ExecutorService callPool;
    private volatile boolean closed = false;

    private final AtomicInteger inFlight = new AtomicInteger();
    private final AtomicLong translated = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong cacheHits = new AtomicLong();
    private final AtomicLong providerCalls = new AtomicLong();
    private final AtomicInteger consecutiveFailures = new AtomicInteger();
    private final Map<String, Long> pausedUntil = new ConcurrentHashMap<>();
    private final Map<String, Long> quotaUntil = new ConcurrentHashMap<>();

    private long pausedUntil(TranslationProvider provider) {
        if (provider == null) {
            return 0L;
        }
        Long until = pausedUntil.get(provider.id());
        return until == null ? 0L : until;
    }

    /** Whether this provider is currently paused by a quota signal. */
    public boolean quotaPaused(String providerId) {
        Long until = providerId == null ? null : quotaUntil.get(providerId);
        return until != null && until > clock.getAsLong();
    }

    private volatile String lastError = "";
    private volatile long lastErrorAt = 0L;

    private TranslationService(Builder b) {
        this.settings = b.settings;
        this.analyzer = b.analyzer;
        this.providerSupplier = b.provider;
        this.cache = b.cache;
        this.corrections = b.corrections;
        this.glossary = b.glossary;
        this.index = b.index;
        this.callbackExecutor = b.callbackExecutor;
        this.clock = b.clock;
        this.sleeper = b.sleeper;
        this.rateLimiter = new RateLimiter(b.clock, b.sleeper);
        this.coalesce = b.coalesce;
        this.queue = new PriorityJobQueue(Math.max(1, b.settings.queueCapacity()));
        this.workerPool = Executors.newFixedThreadPool(b.workers, daemonFactory("AutoTranslation-Worker"));
        this.callPool = Executors.newCachedThreadPool(daemonFactory("AutoTranslation-Call"));
    }

    private void startWorkers(int count) {
        for (int i = 0; i < count; i++) {
            workerPool.execute(this::workerLoop);
        }
    }

    private static ThreadFactory daemonFactory(String prefix) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /** Current settings. */
    public Settings settings() {
        return settings;
    }

    // --------------------------------------------------------------- maintenance

    /** Replaces the settings atomically; memoised results are recomputed lazily. */
    public void updateSettings(Settings newSettings) {
        this.settings = newSettings;
        readyMemo.clear();
    }

    /** Swaps the analyzer and drops everything prepared with the old one. */
    public void setAnalyzer(TextAnalyzer newAnalyzer) {
        this.analyzer = newAnalyzer;
        preparedMemo.clear();
        readyMemo.clear();
    }

    /** Forgets per-string backoffs and the circuit breaker so failed work can be retried. */
    public void clearFailures() {
        failures.clear();
        readyMemo.clear();
        pausedUntil.clear();
        quotaUntil.clear();
        consecutiveFailures.set(0);
    }

    /** Drops memoised ready results, e.g. so freshly cached strings become visible. */
    public void invalidateMemo() {
        readyMemo.clear();
    }

    public Masker masker() {
        return masker;
    }

    /** Whether this source text would be translated at all. */
    public boolean needsTranslation(String text, MaskProfile profile) {
        if (!settings.enabled() || text == null || Compat.isBlank(text)) {
            return false;
        }
        return prepare(Types.Segment.plain(text), profile, settings.target()).translatable();
    }

    public Types.Stats stats() {
        TranslationProvider provider = providerSupplier.get();
        return new Types.Stats(queue.size(), inFlight.get(), translated.get(), failed.get(),
                cacheHits.get(), providerCalls.get(), lastError, lastErrorAt, pausedUntil(provider),
                cache.size());
    }

    public boolean providerConfigured() {
        TranslationProvider provider = providerSupplier.get();
        return provider != null && provider.isConfigured();
    }

    /** Validates a correction draft offline: tokens must survive and restoration must succeed.
        Reordered tokens count as survived; they are renumbered to the source order first.
        Returns null when valid, otherwise the reason. */
    public String validateCorrection(String source, String translation, MaskProfile profile) {
        MaskedText masked = masker.mask(source, profile);
        if (masked.unsafe()) {
            return null;
        }
        MaskedText candidate = masker.mask(translation, profile);
        if (!candidate.placeholders().equals(masked.placeholders())) {
            List<String> a = new ArrayList<>(masked.placeholders());
            List<String> b = new ArrayList<>(candidate.placeholders());
            Collections.sort(a);
            Collections.sort(b);
            if (!a.equals(b)) {
                return "placeholder mismatch";
            }
        }
        RestoreResult r = masker.restore(masked, reorderToSourceTokens(masked, candidate), false);
        return r.ok() ? null : r.reason();
    }

    /** Renumbers a translation's [[P<i>]] tokens to the source's indices, right to left. Each
        source token occurrence is consumed once, so duplicated tokens map one to one. */
    private String reorderToSourceTokens(MaskedText source, MaskedText candidate) {
        List<String> sourcePh = source.placeholders();
        boolean[] used = new boolean[sourcePh.size()];
        String text = candidate.masked();
        for (int i = candidate.placeholders().size() - 1; i >= 0; i--) {
            String ph = candidate.placeholders().get(i);
            int target = -1;
            for (int j = 0; j < sourcePh.size(); j++) {
                if (!used[j] && sourcePh.get(j).equals(ph)) {
                    target = j;
                    break;
                }
            }
            if (target < 0) {
                return text;
            }
            used[target] = true;
            text = text.replace("[[P" + i + "]]", "[[Q" + target + "]]");
        }
        return text.replace("[[Q", "[[P");
    }

    // ------------------------------------------------------------------- hot path

    /**
     * Snapshot lookup for a content. Returns immediately: cache and corrections resolve in
     * memory, misses are queued in the background and reported through {@code onDone} once the
     * whole content is settled. Never blocks and never throws on a broken provider – the result
     * degrades to the original text instead.
     */
    public Types.Result lookup(Types.TextRequest request, Consumer<Types.Result> onDone) {
        Settings st = settings;
        int n = request.segments().size();
        if (!st.enabled() || n == 0
                || "en_us".equalsIgnoreCase(st.target().minecraftCode())) {
            return new Types.Result(Types.State.READY, Collections.nCopies(n, Types.SegmentResult.ORIGINAL), false, "");
        }

        TranslationProvider provider = providerSupplier.get();
        String providerId = provider == null ? "none" : provider.id();
        String model = provider == null ? "none" : provider.model();
        String glossaryVersion = glossary.version();
        GameLanguageIndex gameIndex = index.get();

        // Everything that can change which translation wins is part of the memo key.
        String epoch = st.target().minecraftCode()
                + '|' + providerId
                + '|' + model
                + '|' + glossaryVersion
                + '|' + corrections.revision()
                + '|' + gameIndex.size();
        StringBuilder memoKey = new StringBuilder(epoch)
                .append('|').append(request.content().contentId())
                .append('|').append(request.profile());
        for (Types.Segment s : request.segments()) {
            memoKey.append('\u0001').append(sourceKey(s));
        }
        String memoKeyText = memoKey.toString();
        Types.Result memo = readyMemo.get(memoKeyText);
        if (memo != null) {
            return memo;
        }

        Types.SegmentResult[] results = new Types.SegmentResult[n];
        Prepared[] prepared = new Prepared[n];
        CacheKey[] keys = new CacheKey[n];
        List<Integer> unresolved = new ArrayList<>();
        boolean degraded = false;
        String detail = "";
        long now = clock.getAsLong();
        String scope = request.content().contentId();

        for (int i = 0; i < n; i++) {
            Types.Segment segment = request.segments().get(i);
            Prepared p = prepare(segment, request.profile(), st.target());
            prepared[i] = p;

            if (!p.translatable()) {
                results[i] = Types.SegmentResult.ORIGINAL;
                continue;
            }
            String correction = corrections.find(segment.text(), scope);
            if (correction != null) {
                results[i] = new Types.SegmentResult(Types.Origin.CORRECTION, StoredTranslation.plain(correction));
                continue;
            }
            if (!segment.isRuns()) {
                String existing = gameIndex.lookup(segment.text());
                if (existing != null) {
                    results[i] = new Types.SegmentResult(Types.Origin.EXISTING, StoredTranslation.plain(existing));
                    continue;
                }
            }
            keys[i] = CacheKey.of(p.sourceKey(), st.target().minecraftCode(), scope, providerId, model, glossaryVersion, "p1");
            StoredTranslation cached = cache.get(keys[i]);
            // Runs reuse only for the identical run shape; a mismatch re-translates and overwrites.
            if (cached != null && cached.hasRuns() == segment.isRuns()) {
                cacheHits.incrementAndGet();
                results[i] = new Types.SegmentResult(Types.Origin.CACHE, cached);
                continue;
            }
            // Only plain segments of PLAIN requests are looked up in the shared pack.
            StoredTranslation packed = request.profile() == MaskProfile.PLAIN && !segment.isRuns()
                    ? fromSharedPack(keys[i], p) : null;
            if (packed != null) {
                cache.put(keys[i], packed); // copy into the cache
                cacheHits.incrementAndGet();
                results[i] = new Types.SegmentResult(Types.Origin.CACHE, packed);
                continue;
            }
            Long failedUntil = failures.get(keys[i].fingerprint());
            if (failedUntil != null && failedUntil > now) {
                results[i] = Types.SegmentResult.ORIGINAL;
                degraded = true;
                detail = lastError;
                continue;
            }
            unresolved.add(i);
        }

        if (unresolved.isEmpty()) {
            Types.Result ready = new Types.Result(Types.State.READY, Compat.listOf(results), degraded, detail);
            if (!degraded) {
                remember(memoKeyText, ready);
            }
            return ready;
        }

        // Hold-back: wait for the shared pack instead of calling the provider. Never memoised.
        if (request.profile() == MaskProfile.PLAIN && scope.startsWith("lang:")
                && clock.getAsLong() < packHoldUntil) {
            return new Types.Result(Types.State.PENDING, fillOriginal(results), false,
                    "waiting for the shared pack");
        }

        // Queue whatever could not be answered from memory.
        if (provider == null || !provider.isConfigured()) {
            return new Types.Result(Types.State.FAILED, fillOriginal(results), false, "provider not configured");
        }
        if (clock.getAsLong() < pausedUntil(provider)) {
            return new Types.Result(Types.State.FAILED, fillOriginal(results), false, "paused: " + lastError);
        }

        StringBuilder jobKey = new StringBuilder(scope).append('|').append(request.profile());
        for (int index : unresolved) {
            jobKey.append('|').append(keys[index].fingerprint());
        }
        boolean[] rejected = {false};
        Job[] evicted = {null};
        String key = jobKey.toString();
        inflight.compute(key, (k, existing) -> {
            if (existing != null) {
                existing.addListener(request.listenerKey(), onDone);
                queue.promote(existing, request.priority());
                return existing;
            }
            Job job = new Job(k, request, prepared, keys, results, unresolved);
            job.addListener(request.listenerKey(), onDone);
            if (queue.offerOrEvict(job, evicted)) {
                return job;
            }
            rejected[0] = true;
            return null;
        });
        if (evicted[0] != null) {
            evictJob(evicted[0]);
        }
        if (rejected[0]) {
            return new Types.Result(Types.State.FAILED, fillOriginal(results), false, "translation queue is full");
        }
        return new Types.Result(Types.State.PENDING, fillOriginal(results), false, "");
    }

    private static List<Types.SegmentResult> fillOriginal(Types.SegmentResult[] results) {
        List<Types.SegmentResult> list = new ArrayList<>(results.length);
        for (Types.SegmentResult r : results) {
            list.add(r == null ? Types.SegmentResult.ORIGINAL : r);
        }
        return list;
    }

    private void remember(String key, Types.Result result) {
        if (readyMemo.size() >= MEMO_LIMIT) {
            readyMemo.clear(); // Bounded memo; correctness never depends on it.
        }
        readyMemo.put(key, result);
    }

    private static String sourceKey(Types.Segment s) {
        return s.isRuns() ? "R" + String.join("\u0002", s.runs()) : "T" + s.text();
    }

    /** Looks the source up in the shared pack; only translations PackValidator accepts are used. */
    private StoredTranslation fromSharedPack(CacheKey key, Prepared prepared) {
        PackLookup pack = sharedPack;
        if (pack == null) {
            return null;
        }
        String text = pack.find(key.targetLanguage(), key.sourceHash());
        if (text == null || !PackValidator.acceptable(prepared.masked(), text)) {
            return null;
        }
        return StoredTranslation.plain(text);
    }

    private Prepared prepare(Types.Segment segment, MaskProfile profile, LanguageProfile target) {
        String memoKey = profile + "|" + target.minecraftCode() + "|" + sourceKey(segment);
        Prepared cached = preparedMemo.get(memoKey);
        if (cached != null) {
            return cached;
        }
        MaskedText masked = segment.isRuns() ? masker.maskRuns(segment.runs(), profile) : masker.mask(segment.text(), profile);
        boolean translatable = !masked.unsafe()
                && !masker.hasNoTranslatableLetters(masked)
                && analyzer.analyze(masker.visibleText(masked), target) == TextAnalyzer.Decision.TRANSLATE;
        Prepared prepared = new Prepared(masked, translatable, sourceKey(segment));
        if (preparedMemo.size() >= MEMO_LIMIT) {
            preparedMemo.clear();
        }
        preparedMemo.put(memoKey, prepared);
        return prepared;
    }

    // --------------------------------------------------------------------- worker

    private void workerLoop() {
        while (!closed) {
            Job job;
            try {
                job = queue.poll(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (job == null) {
                continue;
            }
            List<Job> group = new ArrayList<>();
            group.add(job);
            if (coalesce && isShort(job)) {
                try {
                    collectShortJobs(group);
                } catch (InterruptedException e) {
                    for (Job j : group) { failUnresolved(j, "interrupted"); }
                    for (Job j : group) { finish(j); }
                    return;
                }
            }
            inFlight.addAndGet(group.size());
            try {
                runJobs(group);
            } catch (InterruptedException e) {
                for (Job j : group) { failUnresolved(j, "interrupted"); }
                return;
            } catch (Throwable t) {
                CoreLog.error("Unexpected translation failure", t);
                recordError("Internal error: " + Redactor.redact(t));
                for (Job j : group) { failUnresolved(j, lastError); }
            } finally {
                inFlight.addAndGet(-group.size());
                for (Job j : group) {
                    finish(j);
                }
            }
        }
    }

    private boolean isShort(Job job) {
        int chars = 0;
        for (int index : job.unresolved) {
            chars += job.prepared[index].masked().masked().length();
            if (chars > SHORT_JOB_CHARS) {
                return false;
            }
        }
        return true;
    }

    /** Waits briefly for more short jobs that fit the batch limits; HIGH jobs wait less. A job
     *  that does not fit goes back to the queue, or runs alone when the queue is full. */
    private void collectShortJobs(List<Job> group) throws InterruptedException {
        Settings st = settings;
        int chars = 0;
        int segments = 0;
        for (Job j : group) {
            for (int index : j.unresolved) {
                chars += j.prepared[index].masked().masked().length();
            }
            segments += j.unresolved.size();
        }
        long windowMillis = group.get(0).priority == Types.Priority.HIGH
                ? COALESCE_HIGH_MILLIS : COALESCE_WINDOW_MILLIS;
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(windowMillis);
        while (!closed) {
            long wait = deadline - System.nanoTime();
            Job next = wait <= 0 ? queue.pollNow() : queue.poll(wait, TimeUnit.NANOSECONDS);
            if (next == null) {
                return;
            }
            int nextChars = 0;
            for (int index : next.unresolved) {
                nextChars += next.prepared[index].masked().masked().length();
            }
            if (!isShort(next) || chars + nextChars > st.maxBatchChars()
                    || segments + next.unresolved.size() > st.maxSegmentsPerBatch()) {
                if (!queue.offerFirst(next)) {
                    runAlone(next);
                }
                return;
            }
            group.add(next);
            chars += nextChars;
            segments += next.unresolved.size();
        }
    }

    private void runAlone(Job job) throws InterruptedException {
        inFlight.incrementAndGet();
        try {
            runJobs(Collections.singletonList(job));
        } finally {
            inFlight.decrementAndGet();
            finish(job);
        }
    }

    private void runJobs(List<Job> jobs) throws InterruptedException {
        Settings st = settings;
        TranslationProvider provider = providerSupplier.get();
        if (provider == null || !provider.isConfigured()) {
            recordError("Translation provider is not configured");
            for (Job job : jobs) {
                failUnresolved(job, lastError);
            }
            return;
        }
        if (clock.getAsLong() < pausedUntil(provider)) {
            for (Job job : jobs) {
                failUnresolved(job, "paused: " + lastError);
            }
            return;
        }

        // Expand every segment into provider units: oversized plain segments are split into
        // pieces, everything else is one unit.
        List<Unit> units = new ArrayList<>();
        for (Job job : jobs) {
            for (int index : job.unresolved) {
                MaskedText masked = job.prepared[index].masked();
                if (!masked.isRunMode() && masked.masked().length() > st.maxBatchChars()) {
                    for (TextChunker.Piece piece : TextChunker.split(masked.masked(), st.maxBatchChars())) {
                        units.add(unit(job, index, masker.slice(masked, piece.text()), piece.trailingWhitespace()));
                    }
                } else {
                    units.add(unit(job, index, masked, ""));
                }
            }
        }

        // Pack units into batches by character and segment count.
        List<List<Unit>> batches = new ArrayList<>();
        List<Unit> current = new ArrayList<>();
        int chars = 0;
        for (Unit unit : units) {
            if (unit.passthrough) {
                continue;
            }
            int size = unit.masked.masked().length();
            if (!current.isEmpty() && (chars + size > st.maxBatchChars() || current.size() >= st.maxSegmentsPerBatch())) {
                batches.add(current);
                current = new ArrayList<>();
                chars = 0;
            }
            current.add(unit);
            chars += size;
        }
        if (!current.isEmpty()) {
            batches.add(current);
        }

        try {
            for (List<Unit> batch : batches) {
                translateBatch(batch, units, st, provider);
            }
            consecutiveFailures.set(0);
        } catch (ProviderException e) {
            recordError(e.getMessage());
            if (e.kind() == ProviderException.Kind.QUOTA) {
                // Quota exhausted: pause new work for at least the quota pause.
                long pause = Math.max(e.retryAfterMillis(), QUOTA_PAUSE_MILLIS);
                pausedUntil.put(provider.id(), clock.getAsLong() + pause);
                quotaUntil.put(provider.id(), clock.getAsLong() + pause);
                consecutiveFailures.set(0);
                CoreLog.warn("Free quota used up; new translations paused for " + (pause / 60_000L) + " min");
            } else if (e.kind() != ProviderException.Kind.NOT_CONFIGURED
                    && consecutiveFailures.incrementAndGet() >= st.breakerThreshold()) {
                pausedUntil.put(provider.id(), clock.getAsLong() + st.breakerPauseMillis());
                consecutiveFailures.set(0);
                CoreLog.warn("Translation paused for " + (st.breakerPauseMillis() / 1000L)
                        + "s after repeated failures");
            }
            for (Job job : jobs) {
                job.failureDetail = e.getMessage();
            }
        }

        // Reassemble each segment from its units in order.
        for (Job job : jobs) {
            assemble(job, units);
        }
    }

    private void assemble(Job job, List<Unit> units) {
        for (int index : job.unresolved) {
            StringBuilder text = new StringBuilder();
            RestoreResult runResult = null;
            boolean complete = true;
            String reason = job.failureDetail;
            for (Unit unit : units) {
                if (unit.job != job || unit.segment != index) {
                    continue;
                }
                if (unit.passthrough) {
                    text.append(unit.masked.original()).append(unit.trailing);
                } else if (unit.result != null) {
                    if (unit.masked.isRunMode()) {
                        runResult = unit.result; // a run-mode unit is never split
                    } else {
                        text.append(unit.result.text()).append(unit.trailing);
                    }
                } else {
                    complete = false;
                    if (!unit.failure.isEmpty()) {
                        reason = unit.failure;
                    }
                    break;
                }
            }
            if (!complete) {
                markFailed(job, index, reason.isEmpty() ? "translation rejected" : reason);
                continue;
            }
            StoredTranslation stored = runResult != null
                    ? StoredTranslation.from(runResult)
                    : StoredTranslation.plain(text.toString());
            cache.put(job.keys[index], stored);
            job.results[index] = new Types.SegmentResult(Types.Origin.PROVIDER, stored);
            translated.incrementAndGet();
        }
    }

    private Unit unit(Job job, int segment, MaskedText masked, String trailing) {
        Unit unit = new Unit();
        unit.job = job;
        unit.segment = segment;
        unit.masked = masked;
        unit.trailing = trailing;
        unit.passthrough = !masked.isRunMode() && masker.hasNoTranslatableLetters(masked);
        return unit;
    }

    /**
     * Translates one batch in at most two rounds; the second round resends only the units whose
     * answers were rejected. Units still rejected afterwards keep their failure reason.
     */
    private void translateBatch(List<Unit> batch, List<Unit> allUnits, Settings st, TranslationProvider provider)
            throws ProviderException, InterruptedException {
        List<Unit> pending = new ArrayList<>(batch);
        for (int round = 0; round < 2 && !pending.isEmpty(); round++) {
            List<String> segments = new ArrayList<>();
            StringBuilder visible = new StringBuilder();
            for (Unit unit : pending) {
                segments.add(unit.masked.masked());
                visible.append(masker.visibleText(unit.masked)).append('\n');
            }
            TranslationContext context = contextFor(pending, st, visible.toString());
            ProviderRequest request = new ProviderRequest(st.target(), segments, context, round > 0);
            List<String> answers = callWithRetries(provider, request, st);

            List<Unit> invalid = new ArrayList<>();
            for (int i = 0; i < pending.size(); i++) {
                Unit unit = pending.get(i);
                RestoreResult restored = masker.restore(unit.masked, answers.get(i));
                if (restored.ok()) {
                    unit.result = restored;
                } else {
                    unit.failure = "answer rejected: " + restored.reason();
                    invalid.add(unit); // Rejected answers are never cached or applied.
                    CoreLog.debug("Rejected translation (" + restored.reason() + ")");
                }
            }
            pending = invalid;
        }
    }

    private TranslationContext contextFor(List<Unit> batch, Settings st, String visible) {
        Map<String, String> terms = glossary.matching(visible, st.glossaryTermLimit());
        Job job = batch.get(0).job;
        boolean oneJob = true;
        boolean oneMod = true;
        boolean oneType = true;
        for (Unit unit : batch) {
            if (unit.job != job) {
                oneJob = false;
                if (!unit.job.request.content().sourceMod().equals(job.request.content().sourceMod())) {
                    oneMod = false;
                }
                if (!unit.job.request.content().contentType().equals(job.request.content().contentType())) {
                    oneType = false;
                }
            }
        }
        Types.Content content = job.request.content();
        if (!oneJob) {
            return new TranslationContext(oneMod ? content.sourceMod() : "several mods",
                    oneType ? content.contentType() + " (several independent texts)"
                            : "short independent game texts (names, labels, tooltips)", "", "", "", terms);
        }
        Unit first = batch.get(0);
        Unit last = batch.get(batch.size() - 1);
        String before = "";
        String after = "";
        int firstSegment = first.segment;
        int lastSegment = last.segment;
        List<Types.Segment> segments = job.request.segments();
        if (firstSegment > 0) {
            before = tail(segments.get(firstSegment - 1).text(), 400);
        }
        if (lastSegment + 1 < segments.size()) {
            after = head(segments.get(lastSegment + 1).text(), 400);
        }
        return new TranslationContext(content.sourceMod(), content.contentType(),
                content.titleContext(), before, after, terms);
    }

    private static String tail(String s, int max) {
        return s.length() <= max ? s : s.substring(s.length() - max);
    }

    private static String head(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }

    private List<String> callWithRetries(TranslationProvider provider, ProviderRequest request, Settings st)
            throws ProviderException, InterruptedException {
        for (int attempt = 0; ; attempt++) {
            rateLimiter.acquire(st.requestsPerMinute());
            try {
                List<String> answers = callWithTimeout(provider, request, st.callTimeoutMillis());
                providerCalls.incrementAndGet();
                return answers;
            } catch (ProviderException e) {
                providerCalls.incrementAndGet();
                if (!e.retryable() || attempt >= st.maxRetries()) {
                    throw e;
                }
                long backoff = st.retryBaseDelayMillis() << Math.min(attempt, 6);
                long delay = Math.min(30_000L, Math.max(e.retryAfterMillis(), backoff));
                CoreLog.debug("Retrying translation in " + delay + "ms after: " + e.getMessage());
                sleeper.sleep(delay);
            }
        }
    }

    private List<String> callWithTimeout(TranslationProvider provider, ProviderRequest request, int timeoutMillis)
            throws ProviderException, InterruptedException {
        Future<List<String>> future = callPool.submit(() -> provider.translate(request));
        try {
            List<String> answers = future.get(timeoutMillis, TimeUnit.MILLISECONDS);
            if (answers == null || answers.size() != request.segments().size()) {
                throw new ProviderException(ProviderException.Kind.BAD_RESPONSE,
                        "The provider returned a different number of translations than requested");
            }
            return answers;
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new ProviderException(ProviderException.Kind.TIMEOUT,
                    "No answer from the translation service within " + (timeoutMillis / 1000) + "s");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ProviderException) {
                throw (ProviderException) cause;
            }
            throw new ProviderException(ProviderException.Kind.BAD_RESPONSE,
                    "Provider failure: " + Redactor.redact(cause));
        } catch (InterruptedException e) {
            future.cancel(true);
            throw e;
        }
    }

    private void failUnresolved(Job job, String reason) {
        for (int index : job.unresolved) {
            if (job.results[index] == null) {
                markFailed(job, index, reason);
            }
        }
    }

    private void markFailed(Job job, int index, String reason) {
        job.results[index] = Types.SegmentResult.ORIGINAL;
        failures.put(job.keys[index].fingerprint(), clock.getAsLong() + settings.failureCooldownMillis());
        failed.incrementAndGet();
        if (job.failureDetail.isEmpty()) {
            job.failureDetail = reason;
        }
    }

    private void recordError(String message) {
        this.lastError = Redactor.redact(message == null ? "" : message);
        this.lastErrorAt = clock.getAsLong();
    }

    private void finish(Job job) {
        boolean degraded = false;
        List<Types.SegmentResult> list = new ArrayList<>(job.results.length);
        for (Types.SegmentResult r : job.results) {
            list.add(r == null ? Types.SegmentResult.ORIGINAL : r);
        }
        for (int index : job.unresolved) {
            if (job.results[index] == null || job.results[index].origin() == Types.Origin.ORIGINAL) {
                degraded = true;
            }
        }
        Types.Result result = new Types.Result(Types.State.READY, Compat.listCopyOf(list), degraded,
                degraded ? job.failureDetail : "");

        List<Consumer<Types.Result>> toNotify = new ArrayList<>();
        inflight.computeIfPresent(job.key, (k, v) -> {
            if (v == job) {
                toNotify.addAll(job.listeners.values());
                return null;
            }
            return v;
        });
        readyMemo.clear();
        for (Consumer<Types.Result> listener : toNotify) {
            try {
                callbackExecutor.execute(() -> {
                    try {
                        listener.accept(result);
                    } catch (RuntimeException e) {
                        CoreLog.warn("Translation listener failed", e);
                    }
                });
            } catch (RuntimeException e) {
                CoreLog.warn("Could not dispatch translation result", e);
            }
        }
    }

    private void evictJob(Job victim) {
        List<Consumer<Types.Result>> toNotify = new ArrayList<>();
        inflight.computeIfPresent(victim.key, (k, v) -> {
            if (v == victim) {
                toNotify.addAll(victim.listeners.values());
                return null;
            }
            return v;
        });
        if (toNotify.isEmpty()) {
            return;
        }
        Types.Result result = new Types.Result(Types.State.FAILED, fillOriginal(victim.results), true,
                "evicted by higher priority");
        for (Consumer<Types.Result> listener : toNotify) {
            try {
                callbackExecutor.execute(() -> {
                    try {
                        listener.accept(result);
                    } catch (RuntimeException e) {
                        CoreLog.warn("Translation listener failed", e);
                    }
                });
            } catch (RuntimeException e) {
                CoreLog.warn("Could not dispatch evicted translation result", e);
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        workerPool.shutdownNow();
        callPool.shutdownNow();
        try {
            workerPool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        cache.flush();
        cache.compact();
    }
}
