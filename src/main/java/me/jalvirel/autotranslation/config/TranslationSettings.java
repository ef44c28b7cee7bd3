/*
 * Mirrors Config's five mode flags in static fields that other code reads directly. loadFromConfig
 * copies the flags in. Every toggle or set method changes the static flags and then calls
 * saveToConfig, which copies all five back into the Config and persists it. So after any of these
 * calls the Config object follows the static state. Chat translation is forced off both on load
 * and by toggleChat.
 */
package me.jalvirel.autotranslation.config;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.util.QmawTranslator;

/**
 * Translation settings
 */
public class TranslationSettings {
    public static boolean enableChat;
    public static boolean enableTooltips;
    public static boolean enableGui;
    public static boolean enableScreen;
    public static boolean enableManuals;

    /**
     * Load settings from config.
     */
    public static void loadFromConfig(Config cfg) {
        // Both the static flag and the Config field are cleared, so the next saveToConfig writes
        // false for chat whatever the file held.
        enableChat = false; cfg.enableChat = false;
        enableTooltips = cfg.enableTooltips;
        enableGui = cfg.enableGui;
        enableScreen = cfg.enableScreen;
        enableManuals = cfg.enableManuals;
    }

    /**
     * Save settings to config.
     */
    public static void saveToConfig(Config cfg) {
        // All five flags are copied, not just the changed one, so any direct change to these
        // Config fields since loading is overwritten.
        cfg.enableChat = enableChat;
        cfg.enableTooltips = enableTooltips;
        cfg.enableGui = enableGui;
        cfg.enableScreen = enableScreen;
        cfg.enableManuals = enableManuals;
        cfg.save();
    }

    /**
     * Chat translation is always kept disabled; Screen mode is used instead.
     */
    public static void toggleChat(Config cfg) {
        // Despite its name, this never turns chat on: repeated calls keep writing false.
        enableChat = false;
        cfg.enableChat = false;
        saveToConfig(cfg);
        AutoTranslation.LOGGER.info("Chat translation is disabled; use Screen mode instead");
    }

    /**
     * Toggle tooltip translation.
     */
    public static void toggleTooltips(Config cfg) {
        enableTooltips = !enableTooltips;
        saveToConfig(cfg);
        AutoTranslation.LOGGER.info("Tooltip translation: {}", enableTooltips ? "ON" : "OFF");
    }

    /**
     * Toggle GUI translation.
     */
    public static void toggleGui(Config cfg) {
        enableGui = !enableGui;
        saveToConfig(cfg);
        AutoTranslation.LOGGER.info("GUI translation: {}", enableGui ? "ON" : "OFF");
    }

    /**
     * Set GUI and Tooltip together (linked).
     */
    public static void setGuiAndTooltips(Config cfg, boolean enabled) {
        // Both flags get the same value, so GUI and tooltips match after this call even if they
        // differed before.
        enableGui = enabled;
        enableTooltips = enabled;
        saveToConfig(cfg);
        AutoTranslation.LOGGER.info("GUI/Tooltips translation: {}", enabled ? "ON" : "OFF");
    }

    /**
     * Toggle screen proxy translation.
     */
    public static void toggleScreen(Config cfg) {
        enableScreen = !enableScreen;
        saveToConfig(cfg);
        AutoTranslation.LOGGER.info("Screen translation: {}", enableScreen ? "ON" : "OFF");
    }

    /**
     * Toggle HBM manuals translation; re-runs the QMAW translator when enabled.
     */
    public static void toggleManuals(Config cfg) {
        enableManuals = !enableManuals;
        saveToConfig(cfg);
        AutoTranslation.LOGGER.info("Manuals translation: {}", enableManuals ? "ON" : "OFF");
        // Only enabling starts a rerun. Disabling starts nothing here; the status screen shows a
        // restart hint in that case.
        if (enableManuals) {
            QmawTranslator.rerunAsync();
        }
    }

}
