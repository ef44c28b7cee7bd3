package me.jalvirel.autotranslation.forge.tr.patchouli;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.tr.TranslationRuntime;

/**
 * Patchouli book hooks. Registers a refresher so an open book screen is
 * rebuilt when translation settings change; book text itself is translated
 * before layout by {@link PatchouliSupport}.
 */
public final class PatchouliBootstrap {
    private PatchouliBootstrap() {
    }

    public static void init() {
        // Book text is translated before layout, so an open book shows new settings only after the
        // refresher re-initializes it.
        TranslationRuntime.registerRefresher(PatchouliSupport::refreshOpenScreen);
        AutoTranslation.LOGGER.info("Patchouli detected: book text will be translated before layout");
    }
}
