package me.jalvirel.autotranslation.mc.fabric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Collects the per-tick client tasks registered by each subsystem. */
public final class ClientTicks {

    /**
     * Copy-on-write lets a task be added while run() iterates; that loop sees the earlier
     * snapshot.
     */
    private static final List<Runnable> TASKS = new CopyOnWriteArrayList<>();

    private ClientTicks() {
    }

    /** Adds a task that {@link #run()} executes on every client tick. */
    public static void add(Runnable task) {
        TASKS.add(task);
    }

    public static void run() {
        // Tasks run in registration order. An exception from one task skips the rest for that
        // tick.
        for (Runnable task : TASKS) {
            task.run();
        }
    }
}
