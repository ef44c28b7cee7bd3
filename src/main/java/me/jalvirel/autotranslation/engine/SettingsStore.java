/*
 * Reads engine settings from a JSON file and writes them back; load falls back to defaults, and
 * saves them, whenever the file is missing, empty or cannot be parsed.
 */
package me.jalvirel.autotranslation.engine;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import me.jalvirel.autotranslation.core.util.AtomicFiles;
import me.jalvirel.autotranslation.core.util.Compat;
import me.jalvirel.autotranslation.core.util.CoreLog;

/**
 * Reads and writes {@link EngineSettings} as local JSON. Never stores secrets.
 *
 * <p>A missing or corrupt file yields defaults and does not prevent the game from starting.</p>
 */
public final class SettingsStore {
    /**
     * HTML escaping is off so characters such as < or & stay readable in the file instead of
     * becoming unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path file;

    public SettingsStore(Path file) {
        this.file = file;
    }

    public EngineSettings load() {
        if (Files.exists(file)) {
            try {
                // Gson returns null for an empty file, which skips this block and falls through to
                // the defaults.
                EngineSettings loaded = GSON.fromJson(Compat.readString(file), EngineSettings.class);
                if (loaded != null) {
                    // Fields parsed as null, for example from an explicit null in the JSON, are
                    // filled in here.
                    if (loaded.wordBlacklist == null) loaded.wordBlacklist = new ArrayList<>();
                    if (loaded.sharedPackUrl == null) loaded.sharedPackUrl = EngineSettings.DEFAULT_PACK_URL;
                    return loaded;
                }
            } catch (IOException e) {
                CoreLog.warn("Could not read " + file + ", using defaults", e);
            } catch (RuntimeException e) {
                CoreLog.warn("Settings file " + file + " is not valid, using defaults", e);
            }
        }
        EngineSettings defaults = new EngineSettings();
        defaults.sharedPackUrl = EngineSettings.DEFAULT_PACK_URL;
        // Saving the defaults overwrites a corrupt file, so its old contents are lost.
        save(defaults);
        return defaults;
    }

    public void save(EngineSettings settings) {
        try {
            // A failed write is only logged, and the caller is not told.
            AtomicFiles.write(file, GSON.toJson(settings));
        } catch (IOException e) {
            CoreLog.warn("Could not write " + file, e);
        }
    }
}
