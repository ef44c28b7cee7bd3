package me.jalvirel.autotranslation.tr;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.jalvirel.autotranslation.AutoTranslation;

/**
 * Manager of optional mod integration hooks.
 *
 * <p>Use {@code register(modId, init)} to register an integration entry point; {@link #initAll} runs it only when
 * the mod is loaded and logs a skip otherwise.</p>
 *
 * <p>Integrations can also register a smoke check ({@link SmokeCheck}) that verifies the hook actually works,
 * not just that it is registered.</p>
 */
public final class Integrations {
    /**
     * Smoke check for one optional mod integration: the mod id, a class whose presence indicates the mod,
     * and a {@code functional} callback that records its results through {@code SmokeTest.check}.
     */
    public record SmokeCheck(String modId, String probeClass, Runnable functional) {}

    /**
     * Registration order is kept, and a mod id registered twice runs both inits.
     */
    private record Entry(String modId, Runnable init) {}

    /**
     * Copy-on-write, so registering during initAll never disturbs a loop already running, which
     * iterates over the list as it was when the loop began.
     */
    private static final List<Entry> ENTRIES = new CopyOnWriteArrayList<>();
    private static final List<SmokeCheck> SMOKE = new CopyOnWriteArrayList<>();

    private Integrations() {}

    /** Register an integration hook and its target mod id. */
    public static void register(String modId, Runnable init) {
        ENTRIES.add(new Entry(modId, init));
    }

    /**
     * Register a smoke check for this mod; {@code functional} runs when the mod is installed and should verify
     * that the integration actually works.
     */
    public static void registerSmokeCheck(String modId, String probeClass, Runnable functional) {
        SMOKE.add(new SmokeCheck(modId, probeClass, functional));
    }

    /** For the smoke test: all registered smoke checks. */
    public static List<SmokeCheck> smokeChecks() {
        // Returns the live list itself, not a copy.
        return SMOKE;
    }

    /** Runs the registered integrations of loaded mods in order, logging skips and initialisation failures. */
    public static void initAll() {
        for (Entry entry : ENTRIES) {
            if (!TranslationRuntime.isModLoaded(entry.modId())) {
                AutoTranslation.LOGGER.info("Optional integration '{}' skipped: mod not installed", entry.modId());
                continue;
            }
            // Throwable is caught so one failing integration, including a linkage error, does not
            // stop the remaining ones.
            try {
                entry.init().run();
            } catch (Throwable t) {
                AutoTranslation.LOGGER.error("Integration '{}' failed to initialise and is disabled", entry.modId(), t);
            }
        }
    }
}
