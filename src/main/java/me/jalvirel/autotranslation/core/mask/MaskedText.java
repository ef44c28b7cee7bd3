/*
 * Holds the result of masking a string: the original, its masked form, the placeholders, a run
 * count and an unsafe flag.
 */
package me.jalvirel.autotranslation.core.mask;

import java.util.List;

import me.jalvirel.autotranslation.core.util.Compat;

public record MaskedText(String original, String masked, List<String> placeholders, int runCount,
                         boolean unsafe, MaskProfile profile) {

    public boolean isRunMode() {
        return runCount > 0;
    }

    /**
     * Passes the text through unmasked, with no placeholders and a run count of zero, so isRunMode
     * is false.
     */
    public static MaskedText unsafe(String original, MaskProfile profile) {
        return new MaskedText(original, original, Compat.listOf(), 0, true, profile);
    }
}
