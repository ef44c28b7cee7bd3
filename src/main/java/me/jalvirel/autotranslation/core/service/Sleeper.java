package me.jalvirel.autotranslation.core.service;

/**
 * Sleeps for a given number of milliseconds. The {@link #SYSTEM} implementation
 * delegates to {@link Thread#sleep(long)}.
 */
@FunctionalInterface
public interface Sleeper {
    /**
     * Thread.sleep throws InterruptedException when interrupted, and sleep passes it on.
     */
    Sleeper SYSTEM = Thread::sleep;

    void sleep(long millis) throws InterruptedException;
}
