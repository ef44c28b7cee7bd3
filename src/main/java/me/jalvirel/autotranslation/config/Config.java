/*
 * Holds the mod's settings as public, mutable fields backed by a Forge Configuration file. The
 * fields keep their initial values until load() reads each setting from the file; the get* calls
 * supply a default and a comment for any missing key. load() then calls save(), which writes the
 * current field values back into the Configuration and writes the file only if it reports a
 * change. TranslationSettings and the command change these fields directly and rely on save() to
 * persist them.
 */
package me.jalvirel.autotranslation.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraftforge.common.config.Configuration;

public class Config {
    /**
     * Wraps the file given to the constructor. The constructor does not read it; load() does.
     */
    private Configuration config;

    public String translator = "Google";
    public boolean appendOriginal = true;
    public boolean debug = false;
    public boolean enableChat = false;
    public boolean enableTooltips = true;
    public boolean enableGui = true;
    public boolean enableScreen = true;
    public boolean enableManuals = true;

    /**
     * The default pattern needs at least two words, each an optionally capitalised run of
     * lowercase letters, with whitespace between them. For example, "Iron ingot" fits, but "HP"
     * can't start it because it has no lowercase letter.
     */
    public String enFeature = "[A-Z]?[a-z]+\\s([A-Z]?[a-z]+\\s*)+";
    public String yourLanguageFeature = "";
    public List<String> wordBlacklist = new ArrayList<>();

    public GoogleConfig google = new GoogleConfig();

    public Config(File file) {
        this.config = new Configuration(file);
    }

    public void load() {
        // This must run before the reads below so that they return values stored in the file, not
        // just the defaults.
        config.load();

        // General settings
        translator = config.getString("translator", "General", "Google", "Translation API to use (currently only Google is available)");
        appendOriginal = config.getBoolean("appendOriginal", "General", true, "Append original text after translation");
        debug = config.getBoolean("debug", "General", false, "Enable debug logging");

        // Modes
        enableChat = config.getBoolean("enableChat", "Modes", true, "Enable chat translation");
        enableTooltips = config.getBoolean("enableTooltips", "Modes", true, "Enable tooltips translation");
        enableGui = config.getBoolean("enableGui", "Modes", true, "Enable GUI/buttons/items translation");
        enableScreen = config.getBoolean("enableScreen", "Modes", true, "Enable screen FontRenderer proxy translation");
        enableManuals = config.getBoolean("enableManuals", "Modes", true, "Enable HBM manuals translation");

        // Translation settings
        enFeature = config.getString("enFeature", "Translation", "[A-Z]?[a-z]+\\s([A-Z]?[a-z]+\\s*)+",
            "Regex pattern to detect English text");
        // The default matches any string containing at least one Cyrillic letter. Ё and ё are
        // listed separately because they fall outside the А–я range.
        yourLanguageFeature = config.getString("yourLanguageFeature", "Translation", ".*[А-Яа-яЁё].*",
            "Regex pattern to detect your language (e.g. Cyrillic for Russian). Default: detects Cyrillic");
        // Arrays.asList returns a fixed-size list, so calling add or remove on wordBlacklist after
        // load throws UnsupportedOperationException.
        String[] defaultBlacklist = {"Minecraft", "Forge", "Java", "FPS", "TPS"};
        wordBlacklist = Arrays.asList(config.getStringList("wordBlacklist", "Translation", defaultBlacklist,
            "Words that should not be translated"));

        // Google settings
        google.domain = config.getString("domain", "Google", "translate.google.com",
            "Google Translate domain");
        // save() does not write the Google section back, so domain and dns only change through the
        // file.
        google.dns = Arrays.asList(config.getStringList("dns", "Google",
            new String[]{"142.250.185.46", "142.251.1.90", "172.217.160.46"},
            "DNS IP addresses for Google Translate (for China users)"));

        // Writes the loaded values back, so on the first run every key with its default ends up in
        // the file.
        save();
    }

    public void save() {
        if (config == null) return;

        // Modes
        config.get("Modes", "enableChat", enableChat).set(enableChat);
        config.get("Modes", "enableTooltips", enableTooltips).set(enableTooltips);
        config.get("Modes", "enableGui", enableGui).set(enableGui);
        config.get("Modes", "enableScreen", enableScreen).set(enableScreen);
        config.get("Modes", "enableManuals", enableManuals).set(enableManuals);

        // General settings
        config.get("General", "translator", translator).set(translator);
        config.get("General", "appendOriginal", appendOriginal).set(appendOriginal);
        config.get("General", "debug", debug).set(debug);

        // Save translation settings
        config.get("Translation", "enFeature", enFeature).set(enFeature);
        config.get("Translation", "yourLanguageFeature", yourLanguageFeature).set(yourLanguageFeature);
        // The blacklist is converted to an array twice: once as the default for a missing key and
        // once as the value to store.
        config.get("Translation", "wordBlacklist", wordBlacklist.toArray(new String[0]))
            .set(wordBlacklist.toArray(new String[0]));

        if (config.hasChanged()) {
            config.save();
        }
    }

    /**
     * Google-specific settings, filled only by load().
     */
    public static class GoogleConfig {
        public String domain = "translate.google.com";
        public List<String> dns = new ArrayList<>();
    }
}
