package me.jalvirel.autotranslation.core.util;

import java.util.logging.Logger;

/**
 * Version-neutral logging so the engine does not depend on any loader's logging API.
 *
 * <p>{@link #setSink} installs the loader-specific output. Every line passes through
 * {@link Redactor} on its way out. If no sink was ever installed, output falls back to
 * {@code java.util.logging}.</p>
 */
public final class CoreLog {
    /** A redacting sink; receives an already redacted message and an optional throwable. */
    public interface Sink {
        void log(Level level, String message, Throwable error);
    }

    /** Severity, deliberately decoupled from any loader's level enum. */
    public enum Level {
        DEBUG, INFO, WARN, ERROR
    }

    private static final Logger FALLBACK = Logger.getLogger("AutoTranslation");

    /**
     * Default sink until setSink installs one. DEBUG maps to FINE, which java.util.logging hides
     * at its default INFO threshold. Every level past WARN becomes SEVERE.
     */
    private static volatile Sink sink = (level, message, error) -> {
        java.util.logging.Level l;
        switch (level) {
            case DEBUG:
                l = java.util.logging.Level.FINE;
                break;
            case INFO:
                l = java.util.logging.Level.INFO;
                break;
            case WARN:
                l = java.util.logging.Level.WARNING;
                break;
            default:
                l = java.util.logging.Level.SEVERE;
                break;
        }
        FALLBACK.log(l, message, error);
    };

    /**
     * Volatile so a toggle from one thread is seen by loggers on others.
     */
    private static volatile boolean debug = false;

    private CoreLog() {
    }

    /** Installs the version-specific sink; a null sink keeps the current one. */
    public static void setSink(Sink newSink) {
        sink = newSink == null ? sink : newSink;
    }

    /** Toggles debug output at runtime. */
    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void debug(String message) {
        // Tested before log, so disabled debug lines skip redaction entirely.
        if (debug) {
            log(Level.DEBUG, message, null);
        }
    }

    public static void info(String message) {
        log(Level.INFO, message, null);
    }

    public static void warn(String message) {
        log(Level.WARN, message, null);
    }

    public static void warn(String message, Throwable error) {
        log(Level.WARN, message, error);
    }

    public static void error(String message, Throwable error) {
        log(Level.ERROR, message, error);
    }

    private static void log(Level level, String message, Throwable error) {
        String safe = Redactor.redact(message);
        // A throwable's message cannot be scrubbed in place, so a redacted proxy keeps the
        // stack frames while its message collapses to a single redacted line.
        Throwable safeError = error == null ? null : new RedactedException(error);
        try {
            sink.log(level, safe, safeError);
        } catch (RuntimeException ignored) {
            // Logging must never take the game down with it.
        }
    }

    private static final class RedactedException extends RuntimeException {
        RedactedException(Throwable cause) {
            // The cause is not attached, so the unscrubbed original cannot be reached through
            // getCause. The stack trace must stay writable, or the setStackTrace call below would
            // be ignored.
            super(Redactor.redact(cause), null, false, true);
            // Only the top throwable's frames are kept; its cause chain is dropped.
            setStackTrace(cause.getStackTrace());
        }
    }
}
