/*
 * Runs TranslationService with a scripted provider, a fixed clock and a sleeper that records
 * delays instead of waiting, so rate spacing and backoff show up as numbers in sleeps. The
 * Provider records every batch it receives, throws queued failure kinds in order, and otherwise
 * answers "TR| " plus each segment. translate() submits plain segments and returns at once unless
 * the result is pending; in that case it waits on the callback future for up to ten seconds.
 */
package me.jalvirel.autotranslation.core.service;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.jalvirel.autotranslation.core.cache.CorrectionStore;
import me.jalvirel.autotranslation.core.cache.TranslationCache;
import me.jalvirel.autotranslation.core.lang.LanguageProfile;
import me.jalvirel.autotranslation.core.mask.MaskProfile;
import me.jalvirel.autotranslation.core.provider.ProviderException;
import me.jalvirel.autotranslation.core.provider.ProviderRequest;
import me.jalvirel.autotranslation.core.provider.TranslationProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rate limit, retries, breaker, quota pause and batching of the translation service. */
class TranslationServiceTest {
    @TempDir
    Path dir;

    /** Answers "TR| " + segment, after failing with the queued kinds first. */
    private static final class Provider implements TranslationProvider {
        final List<List<String>> batches = new CopyOnWriteArrayList<>();
        final List<ProviderException.Kind> failures = new ArrayList<>();
        /**
         * When set, every call throws SERVER and the queue is left untouched.
         */
        boolean failForever;

        @Override public String id() { return "test"; }
        @Override public String model() { return "m"; }

        @Override
        public synchronized List<String> translate(ProviderRequest request) throws ProviderException {
            batches.add(request.segments());
            if (failForever || !failures.isEmpty()) {
                // Queued kinds are used up one per call, first in, first out.
                throw new ProviderException(failForever ? ProviderException.Kind.SERVER : failures.remove(0), "failed");
            }
            List<String> out = new ArrayList<>();
            for (String segment : request.segments()) out.add("TR| " + segment);
            return out;
        }
    }

    private final Provider provider = new Provider();
    private final List<Long> sleeps = new CopyOnWriteArrayList<>();
    private TranslationService service;

    /**
     * Settings are positional; the tests vary the rpm, the retry count, and the per-batch
     * character and segment limits, and 100L is the base backoff that shows as 100 and then 200 in
     * sleeps.
     */
    private TranslationService start(int rpm, int maxRetries, int maxBatchChars, int maxSegments) {
        TranslationService.Settings settings = new TranslationService.Settings(true, LanguageProfile.TURKISH, 64,
                rpm, 5000, maxRetries, 100L, maxBatchChars, maxSegments, 60_000L, 2, 60_000L, 30);
        service = TranslationService.builder()
                .settings(settings)
                .provider(() -> provider)
                .cache(new TranslationCache(dir.resolve("cache.jsonl"), 100))
                .corrections(new CorrectionStore(dir.resolve("corrections.json")))
                .clock(() -> 1_000_000L)
                .sleeper(sleeps::add)
                .workers(1)
                .build();
        return service;
    }

    @AfterEach
    void close() {
        // Closed after each test so the worker stops; the null check covers a test that never
        // called start.
        if (service != null) service.close();
    }

    private Types.Result translate(String... texts) throws Exception {
        List<Types.Segment> segments = new ArrayList<>();
        for (String text : texts) segments.add(Types.Segment.plain(text));
        CompletableFuture<Types.Result> done = new CompletableFuture<>();
        Types.Result now = service.lookup(new Types.TextRequest(segments,
                new Types.Content("game", "interface text", "ui", ""), MaskProfile.PLAIN, null), done::complete);
        // A cache hit or a refusal comes back at once; only a PENDING result waits for the
        // callback.
        return now.state() == Types.State.PENDING ? done.get(10, TimeUnit.SECONDS) : now;
    }

    private static String text(Types.Result result, int index) {
        // Null when the segment has no translation, such as when the original text is kept.
        return result.segments().get(index).translation() == null ? null
                : result.segments().get(index).translation().text();
    }

    @Test
    void callsAreSpacedByTheRequestsPerMinute() throws Exception {
        // At 60 rpm the interval is 60000 / 60 = 1000 ms, with one segment per batch; because the
        // clock never advances, the second call waits 1000 ms and the third 2000 ms, each slot
        // booked after the last.
        start(60, 0, 3000, 1);

        translate("Open the chest", "Close the door", "Light the torch");

        assertEquals(3, provider.batches.size());
        assertEquals(List.of(1000L, 2000L), sleeps);
    }

    @Test
    void passingFailuresAreRetriedWithBackoffAndOthersAreNot() throws Exception {
        // Two passing failures against two retries give three calls, with backoff of 100 and then
        // 200 ms, doubling from the base.
        start(1_000_000, 2, 3000, 24);
        provider.failures.add(ProviderException.Kind.SERVER);
        provider.failures.add(ProviderException.Kind.TIMEOUT);

        assertEquals("TR| Open the chest", text(translate("Open the chest"), 0));
        assertEquals(3, provider.batches.size());
        assertEquals(List.of(100L, 200L), sleeps);

        // AUTH is not retried: one more call is made, and the segment comes back as its original
        // text.
        provider.failures.add(ProviderException.Kind.AUTH);
        Types.Result refused = translate("Close the door");
        assertEquals(Types.Origin.ORIGINAL, refused.segments().get(0).origin());
        assertEquals(4, provider.batches.size());
    }

    @Test
    void repeatedFailuresOpenTheBreaker() throws Exception {
        // With no retries and a provider that always fails, two failed calls open the breaker.
        start(1_000_000, 0, 3000, 24);
        provider.failForever = true;

        translate("Open the chest");
        translate("Close the door");
        Types.Result paused = translate("Light the torch");

        // The third request is refused with a detail starting "paused", and only two batches ever
        // reached the provider.
        assertEquals(Types.State.FAILED, paused.state());
        assertTrue(paused.detail().startsWith("paused"), paused.detail());
        assertEquals(2, provider.batches.size());
    }

    @Test
    void aQuotaSignalPausesTheProvider() throws Exception {
        start(1_000_000, 2, 3000, 24);
        // A QUOTA failure is not retried even with maxRetries at 2: one call is made, the provider
        // id is then paused, and the next request fails.
        provider.failures.add(ProviderException.Kind.QUOTA);

        translate("Open the chest");

        assertTrue(service.quotaPaused("test"));
        assertEquals(1, provider.batches.size());
        assertEquals(Types.State.FAILED, translate("Close the door").state());
    }

    @Test
    void batchesKeepToTheSegmentAndCharacterLimits() throws Exception {
        // Limits of 200 characters and two segments per batch, so the five short texts split as 2,
        // 2 and 1.
        start(1_000_000, 0, 200, 2);
        translate("Open the chest", "Close the door", "Light the torch", "Mine the ore", "Craft a pickaxe");
        List<Integer> sizes = new ArrayList<>();
        provider.batches.forEach(batch -> sizes.add(batch.size()));
        assertEquals(List.of(2, 2, 1), sizes);

        provider.batches.clear();
        String sentence = "The quick brown fox jumps over the lazy dog near the old river bank. ";
        // The sentence is 69 characters with its trailing space, so five of them trimmed come to
        // 344, over the 200 limit; this text must be split across batches and rejoined.
        String longText = sentence.repeat(5).trim();
        Types.Result result = translate(sentence.repeat(2).trim(), sentence.repeat(2).trim() + " Again.", longText);

        for (List<String> batch : provider.batches) {
            assertTrue(String.join("", batch).length() <= 200, batch.toString());
        }
        // The 137- and 144-character texts cannot share a 200-character batch, and the
        // 344-character text needs at least two pieces, so there are four or more batches.
        assertTrue(provider.batches.size() >= 4, provider.batches.toString());
        String joined = text(result, 2);
        // Dropping every "TR| " prefix gives back the exact source text, so the pieces were
        // rejoined with no characters lost or doubled at the seams.
        assertEquals(longText.replace("TR| ", ""), joined.replace("TR| ", ""));
        assertTrue(joined.startsWith("TR| The quick"));
    }
}
