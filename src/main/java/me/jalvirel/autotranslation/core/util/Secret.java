package me.jalvirel.autotranslation.core.util;

import java.util.Objects;

/**
 * Holds a secret value in memory.
 *
 * <p>Its {@link #toString()} is redacted. Java strings cannot be reliably wiped, so this type
 * minimizes exposure rather than claiming true zeroization.</p>
 */
public final class Secret {
    /**
     * Every null or blank input maps to this one instance.
     */
    private static final Secret EMPTY = new Secret("");

    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    public static Secret of(String value) {
        if (value == null) return EMPTY;
        String trimmed = value.trim();
        // Input is trimmed, so surrounding whitespace such as a trailing newline from a file is
        // not part of the key.
        return trimmed.isEmpty() ? EMPTY : new Secret(trimmed);
    }

    public static Secret empty() {
        return EMPTY;
    }

    public boolean isEmpty() {
        return value.isEmpty();
    }

    /**
     * Returns the raw value. Call sites must keep the returned string local and must never
     * pass it to any logger, exception message, or formatted string.
     */
    public String reveal() {
        return value;
    }

    @Override
    public String toString() {
        return value.isEmpty() ? "<unset>" : "****";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Secret)) return false;
        // Compares the values, so two instances holding the same key are equal. hashCode agrees
        // with this.
        return Objects.equals(value, ((Secret) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
