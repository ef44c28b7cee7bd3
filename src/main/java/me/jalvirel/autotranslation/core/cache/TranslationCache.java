/*
 * Keeps translations in a concurrent in-memory map keyed by fingerprint and records each put as
 * one JSON line appended to a file, so the file is a log in which a later line for a key replaces
 * an earlier one. load replays that log and compacts when it is bloated or over capacity. In async
 * mode put only queues lines, and a daemon writer thread drains them in batches; flush and close
 * drain whatever is left. Compaction rewrites the file with the newest maxEntries entries through
 * AtomicFiles.write, and every file read or write happens under ioLock.
 */
package me.jalvirel.autotranslation.core.cache;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import me.jalvirel.autotranslation.core.mask.RestoreResult;
import me.jalvirel.autotranslation.core.util.AtomicFiles;
import me.jalvirel.autotranslation.core.util.Compat;
import me.jalvirel.autotranslation.core.util.CoreLog;

/**
 * Disk-backed translation memory with periodic compaction and optional async writes.
 */
public final class TranslationCache {
    private static final Gson GSON = new Gson();

    private final Path file;
    private final int maxEntries;
    private final boolean asyncWrite;

    /**
     * In-memory record of one cached translation; equals and hashCode use only value and
     * timestamp, while source, language and scope are kept so compaction can write them back out.
     */
    private static final class Entry {
        private final StoredTranslation value;
        private final long timestamp;
        private final String source;
        private final String language;
        private final String scope;

        Entry(StoredTranslation value, long timestamp, String source, String language, String scope) {
            this.value = value;
            this.timestamp = timestamp;
            this.source = source;
            this.language = language;
            this.scope = scope;
        }

        StoredTranslation value() {
            return value;
        }

        long timestamp() {
            return timestamp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Entry other = (Entry) o;
            return Objects.equals(value, other.value) && timestamp == other.timestamp;
        }

        @Override
        public int hashCode() {
            return Objects.hash(value, timestamp);
        }

        @Override
        public String toString() {
            return "Entry[value=" + value + ", timestamp=" + timestamp + "]";
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final Object ioLock = new Object();
    /**
     * Number of lines appended since the last compaction whose write succeeded; appendLocked
     * compares it with half of maxEntries.
     */
    private final AtomicLong appendedSinceCompaction = new AtomicLong();

    /**
     * Queue of serialized lines waiting for the writer thread; null when asyncWrite is false,
     * which flush and load check before using it.
     */
    private final ConcurrentLinkedQueue<String> pendingLines;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final Thread writerThread;
    /**
     * Count of lines load could not parse; volatile so skippedCorruptLines() sees it from other
     * threads.
     */
    private volatile int skippedCorruptLines;

    public TranslationCache(Path file, int maxEntries) {
        this(file, maxEntries, false);
    }

    public TranslationCache(Path file, int maxEntries, boolean asyncWrite) {
        this.file = file;
        // Capacity is floored at 100, so a request for 20 gives 100.
        this.maxEntries = Math.max(100, maxEntries);
        this.asyncWrite = asyncWrite;
        if (asyncWrite) {
            this.pendingLines = new ConcurrentLinkedQueue<>();
            Thread t = new Thread(this::writerLoop, "AutoTranslation-Cache");
            t.setDaemon(true);
            // Runs one step below normal priority, never below the minimum.
            t.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
            this.writerThread = t;
            t.start();
        } else {
            this.pendingLines = null;
            this.writerThread = null;
        }
    }

    /**
     * Rebuilds the map from the file; queued lines not yet written are dropped first, so only what
     * already reached disk survives a reload.
     */
    public void load() {
        synchronized (ioLock) {
            if (pendingLines != null) pendingLines.clear();
            entries.clear();
            skippedCorruptLines = 0;
            if (!Files.exists(file)) return;
            long lines = 0L;
            try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (Compat.isBlank(line)) continue;
                    lines++;
                    try {
                        JsonObject json = GSON.fromJson(line, JsonObject.class);
                        // A later line with the same key overwrites the earlier entry, so the last
                        // write for a key wins.
                        entries.put(json.get("k").getAsString(),
                                new Entry(readValue(json.getAsJsonObject("v")),
                                        json.get("ts").getAsLong(),
                                        text(json, "s"),
                                        text(json, "l"),
                                        text(json, "c")));
                    } catch (RuntimeException exception) {
                        // Any bad JSON, missing field or wrong type skips just that line.
                        skippedCorruptLines++;
                    }
                }
            } catch (IOException | RuntimeException exception) {
                // A read failure stops reading but keeps the entries read so far.
                CoreLog.warn("Could not read translation cache " + file, exception);
            }
            if (skippedCorruptLines > 0) {
                CoreLog.warn("Skipped " + skippedCorruptLines + " unreadable cache lines in " + file.getFileName());
            }
            // Compacts when the file has more than twice as many non-blank lines as distinct keys,
            // for example 250 lines holding 100 keys, or when the map is over capacity.
            if (lines > entries.size() * 2L || entries.size() > maxEntries) compactLocked();
        }
    }

    /**
     * Lock-free read; in async mode a value is visible here before its line reaches disk.
     */
    public StoredTranslation get(CacheKey key) {
        Entry e = entries.get(key.fingerprint());
        return e == null ? null : e.value();
    }

    public boolean contains(CacheKey key) {
        return entries.containsKey(key.fingerprint());
    }
    public int size() {
        return entries.size();
    }
    public int skippedCorruptLines() {
        return skippedCorruptLines;
    }

    /**
     * The map is updated before the line is written or queued, so readers see the value at once;
     * the line also carries provider, model, glossary and prompt version, which compaction does
     * not write back.
     */
    public void put(CacheKey key, StoredTranslation value) {
        long now = System.currentTimeMillis();
        String fingerprint = key.fingerprint();
        entries.put(fingerprint, new Entry(value, now, key.sourceHash(), key.targetLanguage(), key.contentId()));
        JsonObject json = new JsonObject();
        json.addProperty("k", fingerprint);
        json.addProperty("s", key.sourceHash());
        json.addProperty("l", key.targetLanguage());
        json.addProperty("c", key.contentId());
        json.addProperty("p", key.provider());
        json.addProperty("m", key.model());
        json.addProperty("g", key.glossaryVersion());
        json.addProperty("pv", key.promptVersion());
        json.add("v", writeValue(value));
        json.addProperty("ts", now);
        String line = GSON.toJson(json) + "\n";
        // After close, puts skip the queue and append synchronously.
        if (asyncWrite && !closed.get()) {
            pendingLines.offer(line);
            LockSupport.unpark(writerThread);
        } else {
            synchronized (ioLock) { appendLocked(line, 1); }
        }
    }

    public void flush() {
        if (pendingLines == null) return;
        synchronized (ioLock) { flushPendingLocked(); }
    }

    /**
     * Setting closed lets the writer loop finish once the queue is empty; the join waits at most
     * two seconds, and the final flush on the caller's thread writes anything still queued.
     */
    public void close() {
        closed.set(true);
        if (writerThread != null) {
            LockSupport.unpark(writerThread);
            try { writerThread.join(2000L); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        flush();
    }

    private void writerLoop() {
        // Keeps looping after close until the queue is empty, so lines queued before close are
        // still written.
        while (!closed.get() || !pendingLines.isEmpty()) {
            if (pendingLines.isEmpty()) {
                // Parks up to 50 ms; put unparks the thread early when a line arrives.
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(50));
                continue;
            }
            // With fewer than 64 lines queued, waits 10 ms so more puts join the same batch.
            if (!closed.get() && pendingLines.size() < 64) {
                try { Thread.sleep(10); } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
            flush();
        }
    }

    /**
     * Drains every line queued so far into one string, so a single append writes the whole batch.
     */
    private void flushPendingLocked() {
        if (pendingLines == null || pendingLines.isEmpty()) return;
        StringBuilder batch = new StringBuilder();
        String line;
        int count = 0;
        while ((line = pendingLines.poll()) != null) { batch.append(line); count++; }
        if (count > 0) appendLocked(batch.toString(), count);
    }

    private void appendLocked(String content, int count) {
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            Compat.writeString(file, content, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            // Compacts only when both conditions hold; with maxEntries 1000 that means more than
            // 500 appended lines and more than 1000 map entries, since put never evicts.
            if (appendedSinceCompaction.addAndGet(count) > maxEntries / 2L && entries.size() > maxEntries) {
                compactLocked();
            }
        } catch (IOException exception) {
            CoreLog.warn("Could not write translation cache " + file, exception);
        }
    }

    /**
     * Queued lines can be discarded because their entries are already in the map and compaction
     * writes the map.
     */
    public void compact() {
        synchronized (ioLock) {
            if (pendingLines != null) pendingLines.clear();
            compactLocked();
        }
    }

    private void compactLocked() {
        List<Map.Entry<String, Entry>> sorted =
                new ArrayList<>(entries.entrySet());
        // Sorts newest first so the subList beyond maxEntries holds the oldest entries, which are
        // evicted from the map too.
        sorted.sort(Comparator.comparingLong((Map.Entry<String, Entry> e) ->
                e.getValue().timestamp()).reversed());
        if (sorted.size() > maxEntries) {
            for (Map.Entry<String, Entry> dropped : sorted.subList(maxEntries, sorted.size())) {
                entries.remove(dropped.getKey());
            }
            sorted = new ArrayList<>(sorted.subList(0, maxEntries));
        }
        StringBuilder out = new StringBuilder();
        // Writes from oldest to newest so that, on reload, the newest line for any key comes last.
        for (int i = sorted.size() - 1; i >= 0; i--) {
            Map.Entry<String, Entry> e = sorted.get(i);
            JsonObject json = new JsonObject();
            json.addProperty("k", e.getKey());
            if (e.getValue().source != null) json.addProperty("s", e.getValue().source);
            if (e.getValue().language != null) json.addProperty("l", e.getValue().language);
            if (e.getValue().scope != null) json.addProperty("c", e.getValue().scope);
            json.add("v", writeValue(e.getValue().value()));
            json.addProperty("ts", e.getValue().timestamp());
            out.append(GSON.toJson(json)).append('\n');
        }
        try {
            AtomicFiles.write(file, out.toString());
            // The counter is reset only after a successful write, so a failed compaction is
            // retried on a later append.
            appendedSinceCompaction.set(0L);
        } catch (IOException exception) {
            CoreLog.warn("Could not compact translation cache " + file, exception);
        }
    }

    /**
     * Returns null when the field is absent or JSON null.
     */
    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull()
                ? object.get(name).getAsString() : null;
    }

    /**
     * Serializes text under "t" and, only when runs exist, an "r" array of objects with style
     * index "i" and text "t".
     */
    private static JsonObject writeValue(StoredTranslation value) {
        JsonObject object = new JsonObject();
        object.addProperty("t", value.text());
        if (value.hasRuns()) {
            JsonArray runs = new JsonArray();
            for (RestoreResult.Run run : value.runs()) {
                JsonObject runJson = new JsonObject();
                runJson.addProperty("i", run.styleIndex());
                runJson.addProperty("t", run.text());
                runs.add(runJson);
            }
            object.add("r", runs);
        }
        return object;
    }

    /**
     * A missing "r" yields an empty run list; a missing "t" throws, and load counts that line as
     * corrupt.
     */
    private static StoredTranslation readValue(JsonObject object) {
        String text = object.get("t").getAsString();
        List<RestoreResult.Run> runs = new ArrayList<>();
        if (object.has("r")) {
            for (JsonElement element : object.getAsJsonArray("r")) {
                JsonObject run = element.getAsJsonObject();
                runs.add(new RestoreResult.Run(run.get("i").getAsInt(), run.get("t").getAsString()));
            }
        }
        return new StoredTranslation(text, Compat.listCopyOf(runs));
    }
}
