package me.jalvirel.autotranslation.mc.generic;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import me.jalvirel.autotranslation.core.glossary.GameLanguageIndex;
import me.jalvirel.autotranslation.core.util.CoreLog;
import me.jalvirel.autotranslation.engine.Engine;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Generic interface-text translation: translates a vanilla / modded string when
 * its language key is looked up, and feeds Minecraft's own localized names to
 * the engine as reference.
 */
public final class GenericLanguage {

    /**
     * A cached result is valid only for the same source value and the same engine generation.
     */
    private static final class Entry {
        final String value;
        final long generation;
        final String translated; // null = no translation (cache the miss, avoid re-querying)

        Entry(String value, long generation, String translated) {
            this.value = value;
            this.generation = generation;
            this.translated = translated;
        }
    }

    /**
     * Keyed by language key.
     */
    private static final ConcurrentHashMap<String, Entry> CACHE = new ConcurrentHashMap<>();

    /**
     * Keys whose loaded translation is already localized; those display as-is.
     * Replaced as a whole after each background scan and read lock-free. It
     * stays empty on an English client.
     */
    private static volatile Set<String> localizedKeys = Collections.emptySet();

    /** Language instance / code of the last sync, shared with the background scan. */
    private static volatile Object lastLanguageInstance;
    private static volatile String lastLanguageCode;

    /** Guards the non-English pack scan currently running on the IO executor. */
    private static volatile boolean indexing;

    private GenericLanguage() {
    }

    /** @return the translated string, or {@code null} for "keep the original". */
    public static String translate(String key, String value) {
        Engine engine = Engine.get();
        // Values shorter than two characters are never translated.
        if (engine == null || value == null || value.length() < 2 || !engine.displayGenericEnabled()) {
            return null; // absent engine/settings disable interface-text work
        }
        if (localizedKeys.contains(key)) {
            return null; // loaded pack/mod translation; leave as-is
        }
        long generation = engine.generation();
        Entry entry = CACHE.get(key);
        // A changed source value or a new engine generation forces a fresh lookup.
        if (entry != null && entry.generation == generation && entry.value.equals(value)) {
            return entry.translated;
        }
        // A null result is cached as well, so a miss is not retried until the value or generation
        // changes.
        String translated = engine.translateLegacy(key, value, null);
        // Past 60,000 entries the whole cache is dropped rather than evicting single entries.
        if (CACHE.size() > 60_000) {
            CACHE.clear();
        }
        CACHE.put(key, new Entry(value, generation, translated));
        return translated;
    }

    /**
     * Starts a background scan of the loaded language files when the client
     * language changes, refreshing the set of already localized keys and the
     * engine's name reference. On an English client it only clears that set.
     */
    public static void syncIfNeeded(Engine engine) {
        // Never runs during the smoke test.
        if (engine == null || !engine.settings().enabled || Boolean.getBoolean("autotranslation.smoketest")) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Skipped while an overlay is shown; a later tick tries again.
        if (mc == null || mc.options == null || mc.getOverlay() != null) {
            return;
        }
        Language currentLang = Language.getInstance();
        String rawCode = mc.options.languageCode;
        if (currentLang == null || rawCode == null) {
            return;
        }
        // Normalizes the code, for example " EN-us " becomes "en_us".
        String lang = rawCode.trim().toLowerCase(Locale.ROOT).replace('-', '_');

        if ("en_us".equals(lang)) {
            // English client: no scan; forget the previous one.
            if (!lang.equals(lastLanguageCode) || currentLang != lastLanguageInstance) {
                localizedKeys = Collections.emptySet();
                lastLanguageInstance = currentLang;
                lastLanguageCode = lang;
            }
            return;
        }
        // Only one scan runs at a time. A different language chosen mid-scan starts a new scan on
        // a tick after this one ends.
        if (indexing || (currentLang == lastLanguageInstance && lang.equals(lastLanguageCode))) {
            return;
        }

        ResourceManager manager = mc.getResourceManager();
        if (manager == null) {
            return;
        }
        // These are set on the calling thread before submitting, so the next tick does not start a
        // second scan for the same language.
        indexing = true;
        lastLanguageInstance = currentLang;
        lastLanguageCode = lang;
        // Reading every language file is slow, so the scan runs on the IO executor.
        engine.io(new Runnable() {
            @Override
            public void run() {
                try {
                    indexLanguages(engine, manager, lang);
                } catch (Throwable t) {
                    CoreLog.debug("Background language indexing skipped: " + t);
                    // Let the next sync retry the scan.
                    lastLanguageInstance = null;
                } finally {
                    indexing = false;
                }
            }
        });
    }

    /** Runs on the IO executor; only publishes to the engine when still current. */
    private static void indexLanguages(Engine engine, ResourceManager manager, String lang) {
        Map<String, String> englishAll = new LinkedHashMap<>();
        Map<String, String> targetAll = new LinkedHashMap<>();
        Set<String> minecraftTargetKeys = new HashSet<>();
        // Both the English and the target file are read for every namespace.
        List<String> namespaces = new ArrayList<>(manager.getNamespaces());
        for (String ns : namespaces) {
            readLang(manager, ns, "en_us", englishAll, null);
            // Keys from minecraft:lang/<code>.json always count as localized;
            // other keys only when they differ from the English value.
            readLang(manager, ns, lang, targetAll, "minecraft".equals(ns) ? minecraftTargetKeys : null);
        }
        Set<String> alreadyLocalized = new HashSet<>();
        Map<String, String> englishNames = new LinkedHashMap<>();
        Map<String, String> targetNames = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : targetAll.entrySet()) {
            String key = entry.getKey();
            String targetVal = entry.getValue();
            String enVal = englishAll.get(key);
            // A key outside minecraft counts as localized only when its target value differs from
            // English. For example, a de_de file that repeats "Copper Wire" leaves that key open
            // to translation.
            if (!minecraftTargetKeys.contains(key) && (targetVal == null || targetVal.equals(enVal))) {
                continue;
            }
            alreadyLocalized.add(key);
            // Only name keys with an English counterpart feed the engine's name reference.
            if (enVal != null && GameLanguageIndex.isNameKey(key)) {
                englishNames.put(key, enVal);
                targetNames.put(key, targetVal);
            }
        }
        // Publish only while still current (not switched away mid-scan).
        if (lang.equals(lastLanguageCode) && Engine.get() == engine) {
            localizedKeys = Collections.unmodifiableSet(alreadyLocalized);
            CACHE.clear(); // cached values may now differ; re-evaluate on demand
            // Both maps share the same keys, pairing each English name with its localized form.
            engine.onLanguageLoaded(englishNames, targetNames);
        }
    }

    /**
     * Reads every loaded copy of a namespace's language file into the sink,
     * recording the keys when a recorder is given.
     */
    private static void readLang(ResourceManager manager, String ns, String lang, Map<String, String> sink, Set<String> keyRecorder) {
        Identifier id;
        try {
            // An invalid namespace or path, whether it yields null or throws, skips the namespace.
            id = Identifier.tryBuild(ns, "lang/" + lang + ".json");
        } catch (RuntimeException e) {
            return;
        }
        if (id == null) {
            return;
        }
        List<Resource> resources = manager.getResourceStack(id);
        if (resources == null || resources.isEmpty()) {
            return;
        }
        BiConsumer<String, String> consumer = new BiConsumer<String, String>() {
            @Override
            public void accept(String k, String v) {
                // Copies read later in the resource stack overwrite values read earlier.
                sink.put(k, v);
                if (keyRecorder != null) {
                    keyRecorder.add(k);
                }
            }
        };
        for (Resource resource : resources) {
            // A copy that fails to open or parse is skipped, and the remaining copies are still
            // read.
            try (InputStream stream = resource.open()) {
                Language.loadFromJson(stream, consumer);
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }
}
