package me.jalvirel.autotranslation.core.service;

import java.util.function.LongSupplier;

/**
 * A simple global spacing limiter: it ensures that successive requests are at
 * least {@code 60000/rpm} milliseconds apart, by computing how long the caller
 * should sleep before its next request is allowed.
 */
final class RateLimiter {
    private final LongSupplier clock;

    private final Sleeper sleeper;

    private long nextFree = 0L;

    RateLimiter(LongSupplier clock, Sleeper sleeper) {
        this.clock = clock;
        this.sleeper = sleeper;
    }

    /** Blocks the calling thread just long enough to honour {@code requestsPerMinute}. */
    void acquire(int requestsPerMinute) throws InterruptedException {
        // The sleep runs outside the lock, so other threads can reserve meanwhile.
        long wait = reserve(requestsPerMinute);
        if (wait > 0) {
            sleeper.sleep(wait);
        }
    }

    /** Reserves the next free slot and returns how many milliseconds the caller should wait. */
    synchronized long reserve(int requestsPerMinute) {
        // Integer division: 120 rpm gives 500 ms. Zero or negative counts as 1 (60000 ms). Above
        // 60000 rpm the interval is 0.
        long interval = 60_000L / Math.max(1, requestsPerMinute);
        long now = clock.getAsLong();
        // Slots are handed out in turn: three calls at once with 500 ms spacing wait 0, 500 and
        // 1000 ms.
        long start = Math.max(now, nextFree);
        nextFree = start + interval;
        return start - now;
    }
}
