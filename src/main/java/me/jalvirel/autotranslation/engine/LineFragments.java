package me.jalvirel.autotranslation.engine;

/**
 * Remembers recent longer lines so that a text appearing only as a part of one of them can be
 * recognized as a fragment.
 *
 * <p>Only texts of at least {@link #MIN_WHOLE} characters that contain a space are remembered,
 * in a fixed-size ring; the oldest entry is overwritten once it is full.</p>
 */
public final class LineFragments {
    /** Shorter texts are never remembered as wholes. */
    private static final int MIN_WHOLE = 16;

    private final String[] recent;
    private int next;

    public LineFragments(int size) {
        // At least one slot, so the modulo in remember never divides by zero.
        this.recent = new String[Math.max(1, size)];
    }

    /** Registers a complete line. Texts that are too short or have no space are ignored. */
    public synchronized void remember(String whole) {
        if (whole == null || whole.length() < MIN_WHOLE || whole.indexOf(' ') < 0) {
            return;
        }
        // Linear scan of the ring. A line already held is not stored again, so repeats do not push
        // other lines out.
        for (String known : recent) {
            if (whole.equals(known)) {
                return;
            }
        }
        recent[next] = whole;
        // Wraps around: with size 3 the fourth new line overwrites the first.
        next = (next + 1) % recent.length;
    }

    /**
     * Whether the text, without its leading format codes, contains a space and is a strict part
     * of a longer remembered line.
     */
    public synchronized boolean isFragment(String text) {
        if (text == null) {
            return false;
        }
        String core = withoutLeadingFormat(text);
        if (core.indexOf(' ') < 0) {
            return false;
        }
        for (String whole : recent) {
            // Strictly longer only. A text equal to a remembered line is not a fragment of it.
            if (whole != null && whole.length() > core.length() && whole.contains(core)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips leading section-sign format codes.
     */
    private static String withoutLeadingFormat(String text) {
        int start = 0;
        // Skips each section sign together with the character after it, so "§a§lHello world"
        // becomes "Hello world". A lone trailing section sign is kept.
        while (start + 1 < text.length() && text.charAt(start) == '\u00a7') {
            start += 2;
        }
        return start == 0 ? text : text.substring(start);
    }
}
