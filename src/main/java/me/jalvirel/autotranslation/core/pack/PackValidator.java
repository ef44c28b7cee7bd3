package me.jalvirel.autotranslation.core.pack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jalvirel.autotranslation.core.mask.MaskedText;
import me.jalvirel.autotranslation.core.mask.Masker;
import me.jalvirel.autotranslation.core.util.Compat;

/**
 * Admits text from a downloaded pack only under the rules a fresh answer must pass: the source's
 * placeholders, in any order, and a successful restore.
 */
public final class PackValidator {
    /** The longest text a pack shard may hold. */
    static final int MAX_CHARS = 4000;

    private static final Masker MASKER = new Masker();

    private PackValidator() {
    }

    public static boolean acceptable(MaskedText masked, String text) {
        if (text == null || Compat.isBlank(text) || text.length() > MAX_CHARS || masked.unsafe()) {
            return false;
        }
        MaskedText candidate = MASKER.mask(text, masked.profile());
        if (candidate.unsafe() || !sorted(candidate.placeholders()).equals(sorted(masked.placeholders()))) {
            return false;
        }
        // Only the checks matter here; the pack's own text is what is shown.
        return MASKER.restore(masked, candidate.masked()).ok();
    }

    private static List<String> sorted(List<String> placeholders) {
        List<String> copy = new ArrayList<>(placeholders);
        Collections.sort(copy);
        return copy;
    }
}
