package me.jalvirel.autotranslation.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * User-facing settings of the engine.
 */
public class EngineSettings {

    /**
     * The fields are public and mutable, and their initializers are the defaults. This master
     * switch is on by default.
     */
    public boolean enabled = true;

    /**
     * The per-content toggles below are all on by default. Each one gates its own kind of text
     * independently of the others.
     */
    public boolean translateQuests = true;
    public boolean translateBooks = true;
    public boolean translateGeneric = true;
    /** Show the original text next to the translation. */
    public boolean showOriginal = false;
    /** Pause translation work while quests are being edited. */
    public boolean pauseWhileEditingQuests = true;
    /** Translate language files in bulk (off by default). */
    public boolean bulkLanguageFiles = false;
    /** Pre-translate language files. */
    public boolean pretranslateLanguageFiles = true;
    /** Use shared translation packs. */
    public boolean sharedPacks = true;
    /** Shared pack server URL. */
    public String sharedPackUrl = null;

    /** Default shared pack server. */
    public static final String DEFAULT_PACK_URL = "https://packs.example";

    /**
     * Default target-language fingerprint: a character class of letters
     * that occur in Turkish but not in English.
     */
    public static final String DEFAULT_TURKISH_HINT =
            "[çğıöşüÇĞİÖŞÜ]";

    // --- Translation provider ---
    /** Translation provider id; "auto" by default. */
    public String provider = "auto";
    /** Allow a fallback provider that needs no API key. */
    public boolean keylessFallback = true;
    /** OpenAI-compatible endpoint base, e.g. https://api.openai.com/v1. */
    public String endpoint = "https://api.openai.com/v1";
    /**
     * The model used with the endpoint above. It is only a default and can be replaced together
     * with the endpoint.
     */
    public String model = "gpt-4o-mini";
    /** Max provider calls per minute. */
    public int requestsPerMinute = 60;
    /** Per-request HTTP timeout in seconds. */
    public int timeoutSeconds = 45;
    /** Retry limit for failed requests. */
    public int maxRetries = 2;

    // --- Queue / cache ---
    /** Maximum pending translation jobs. */
    public int queueSize = 512;
    /** Number of translation worker threads. */
    public int workerThreads = 4;
    /** Maximum number of entries in the translation cache. */
    public int cacheMaxEntries = 50000;

    /** Provider sampling temperature; low = faithful, less paraphrase. */
    public double temperature = 0.2;

    /**
     * Pattern that distinguishes text in the TARGET language from English.
     */
    public String targetLanguageHint = DEFAULT_TURKISH_HINT;

    /**
     * Word blacklist for translation.
     */
    public List<String> wordBlacklist = new ArrayList<>();

    /** Verbose diagnostic logging. Off by default. */
    public boolean debug = false;
}
