package me.jalvirel.autotranslation.engine;

import java.io.IOException;
import java.util.Map;

/**
 * Reaches the language files of the mods.
 *
 * <p>Keeping this behind an interface keeps {@link Pretranslator} testable away from the
 * game.</p>
 */
public interface LanguageSource {
    /**
     * The entries of the mods' language files that have no {@code language} version.
     *
     * <p>Throws {@link IOException} while the language files cannot be read yet, which sends the
     * caller back to waiting.</p>
     */
    Map<String, String> untranslated(String language) throws IOException;
}
