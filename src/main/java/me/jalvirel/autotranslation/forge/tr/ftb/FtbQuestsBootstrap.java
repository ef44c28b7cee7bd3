package me.jalvirel.autotranslation.forge.tr.ftb;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.tr.TranslationRuntime;

/**
 * FTB Quests hooks. Registers a refresher so the open quest screen is rebuilt
 * when translation settings change; quest text itself is translated at display
 * time by {@link FtbQuestsSupport}.
 */
public final class FtbQuestsBootstrap {
    private FtbQuestsBootstrap() {
    }

    public static void init() {
        // The refresher only repaints the open screen on settings changes. Quest text is
        // translated lazily when displayed, so nothing is translated here.
        TranslationRuntime.registerRefresher(FtbQuestsSupport::refreshOpenScreen);
        AutoTranslation.LOGGER.info("FTB Quests detected: quest text will be translated at display time");
    }
}
