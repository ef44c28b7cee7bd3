package me.jalvirel.autotranslation.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.jalvirel.autotranslation.core.mask.MaskProfile;
import me.jalvirel.autotranslation.core.service.TranslationService;
import me.jalvirel.autotranslation.core.service.Types;
import me.jalvirel.autotranslation.core.util.Compat;
import me.jalvirel.autotranslation.core.util.CoreLog;

/**
 * Translates the language files of the mods in the background.
 *
 * <p>It walks {@link LanguageSource#untranslated} and hands each entry to the translation
 * service in steps, holding back while the service queue is full, paused, or unconfigured.
 * Each language is walked once per run.</p>
 */
final class Pretranslator implements Runnable {
    /** Above this much queued work, the service still has a backlog of other work to do first. */
    private static final int QUEUE_TARGET = 40;
    /**
     * Counts only entries that went out as requests; entries answered at once do not count. A step
     * starts only below QUEUE_TARGET, so one step lifts the queue to at most 39 + 20 = 59 from
     * this walk.
     */
    private static final int STEP = 20;
    private static final long IDLE_MILLIS = 3_000;
    private static final long RETRY_MILLIS = 30_000;
    /** Minimum spacing between display refreshes. */
    private static final long BUMP_MILLIS = 1_500;
    /** How often the progress line is logged. */
    private static final long LOG_MILLIS = 60_000;

    private final Engine engine;
    private final LanguageSource source;
    private volatile boolean stopped;
    private Thread thread;

    Pretranslator(Engine engine, LanguageSource source) {
        this.engine = engine;
        this.source = source;
    }

    void start() {
        // Daemon, so this thread never keeps the JVM alive at exit.
        thread = new Thread(this, "AutoTranslation-Pretranslate");
        thread.setDaemon(true);
        // Background work; the game keeps the CPU.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    void stop() {
        stopped = true;
        if (thread != null) {
            // The interrupt wakes a sleeping pause at once instead of waiting out its length.
            thread.interrupt();
        }
    }

    @Override
    public void run() {
        // The language the files were last walked for; a new code starts a new walk.
        String finished = null;
        try {
            while (!stopped) {
                if (!wanted()) {
                    pause(IDLE_MILLIS);
                    continue;
                }
                String language = engine.languageCode();
                // Only the last finished language is remembered, so switching away and back walks
                // that language again.
                if (language == null || language.equals(finished)) {
                    pause(IDLE_MILLIS);
                    continue;
                }
                awaitSharedPack();
                List<Map.Entry<String, String>> entries;
                try {
                    // Copied into a list so entries are addressed by index, and the walk can
                    // resume at the same entry after a refusal.
                    entries = new ArrayList<>(source.untranslated(language).entrySet());
                } catch (IOException io) {
                    // The files cannot be read yet, so try again later.
                    CoreLog.warn("Pre-translation: the language files cannot be read yet ("
                            + io.getMessage() + "); trying again later");
                    pause(RETRY_MILLIS);
                    continue;
                } catch (RuntimeException other) {
                    CoreLog.warn("Pre-translation: reading the language files failed; giving up until the next start", other);
                    // Unlike an IOException, any other read failure ends this thread for the rest
                    // of the run.
                    return;
                }
                // A walk cut short leaves finished unset, so the next pass restarts the walk from
                // the first entry.
                if (feed(language, entries)) {
                    finished = language;
                }
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag; the thread then ends.
            Thread.currentThread().interrupt();
        } catch (RuntimeException crash) {
            // Nothing else would report an error on this thread.
            CoreLog.warn("Pre-translation stopped by an unexpected error", crash);
        }
    }

    /**
     * Gives the shared pack a moment to fill the cache, so the walk does not send for lines that
     * are about to arrive. Capped at two minutes.
     */
    private void awaitSharedPack() throws InterruptedException {
        // Two minutes, polled every 300 ms.
        long deadline = System.currentTimeMillis() + 120_000;
        while (!stopped && engine.sharedPackPending() && System.currentTimeMillis() < deadline) {
            pause(300);
        }
    }

    private boolean wanted() {
        return engine.settings().pretranslateLanguageFiles && engine.genericEnabled();
    }

    /** @return true if the walk was completed and must not be rewalked for this language. */
    private boolean feed(String language, List<Map.Entry<String, String>> entries)
            throws InterruptedException {
        TranslationService service = engine.service();
        int total = entries.size();
        CoreLog.info("Pre-translation: " + total + " texts of the mods' language files have no "
                + language + " version; translating them in the background (the results are cached"
                + " for the next start)");

        int next = 0;
        int resolved = 0;
        // Zero lets the first change refresh the displays at once.
        long lastBump = 0;
        long lastLog = System.currentTimeMillis();
        long lastTranslated = service.stats().translatedSegments();
        boolean refusedBefore = false;

        while (next < total) {
            // A language switch abandons the walk, and run then starts a new walk for the new
            // code.
            if (stopped || !wanted() || !language.equals(engine.languageCode())) {
                return false;
            }
            long now = System.currentTimeMillis();
            Types.Stats stats = service.stats();

            // Refresh the displays as results land, but not more often than BUMP_MILLIS.
            if (stats.translatedSegments() != lastTranslated && now - lastBump >= BUMP_MILLIS) {
                lastTranslated = stats.translatedSegments();
                lastBump = now;
                engine.invalidateDisplays();
            }
            if (now - lastLog >= LOG_MILLIS) {
                lastLog = now;
                CoreLog.info("Pre-translation: " + next + " of " + total + " texts handled");
            }

            if (!service.providerConfigured()) {
                pause(10_000);
                continue;
            }
            if (stats.pausedUntilMillis() > now) {
                // Sleeps until the pause ends, but at most 10 s, so setting and language changes
                // are still noticed.
                pause(Math.min(10_000, stats.pausedUntilMillis() - now));
                continue;
            }
            if (stats.queued() >= QUEUE_TARGET) {
                pause(200);
                continue;
            }

            int sent = 0;
            boolean refused = false;
            while (next < total && sent < STEP) {
                Map.Entry<String, String> entry = entries.get(next);
                // Each text keeps its key as context.
                Types.Result result = service.lookup(request(entry.getKey(), entry.getValue()), null);
                if (result.state() == Types.State.FAILED) {
                    // The service refused the work; wait before retrying this entry.
                    refused = true;
                    // next is not advanced, so the refused entry is the first one retried after
                    // the wait.
                    break;
                }
                next++;
                if (result.state() == Types.State.PENDING) {
                    sent++;
                } else {
                    resolved++;
                }
            }

            if (refused) {
                // Only the first refusal in a walk is logged.
                if (!refusedBefore) {
                    CoreLog.debug("Pre-translation: the service refused a text, waiting");
                }
                refusedBefore = true;
                pause(2_000);
                continue;
            }
            if (sent == 0) {
                pause(1);
            }
        }

        // Let the tail land, then refresh the displays.
        long until = System.currentTimeMillis() + 120_000;
        // Waits up to two minutes for queued and in-flight work to drain. The walk counts as done
        // even if it has not drained.
        while (!stopped && System.currentTimeMillis() < until) {
            Types.Stats stats = service.stats();
            if (stats.queued() == 0 && stats.inFlight() == 0) {
                break;
            }
            pause(500);
        }
        engine.invalidateDisplays();
        Types.Stats stats = service.stats();
        CoreLog.info("Pre-translation finished: " + total + " texts handled (" + resolved
                + " needed no request), " + stats.translatedSegments() + " translated since start, "
                + stats.failedSegments() + " failed");
        return true;
    }

    private static Types.TextRequest request(String key, String english) {
        Types.Content content = new Types.Content("game", "language file", "lang:" + key, "");
        return new Types.TextRequest(Compat.listOf(Types.Segment.plain(english)),
                content, MaskProfile.PLAIN, "pre:" + key);
    }

    private static void pause(long millis) throws InterruptedException {
        // Non-positive values become 1 ms, because Thread.sleep rejects negative values.
        Thread.sleep(Math.max(1, millis));
    }
}
