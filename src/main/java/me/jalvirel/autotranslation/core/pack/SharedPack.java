/*
 * Wraps one language's pack entries as a lookup. Any other target language gets null, and the map
 * is kept as passed in, not copied.
 */
package me.jalvirel.autotranslation.core.pack;

import java.util.Map;

/** An in-memory pack for one target language. */
public final class SharedPack implements PackLookup {
    private final String language;
    private final Map<String, String> entries;

    public SharedPack(String language, Map<String, String> entries) {
        this.language = language;
        this.entries = entries;
    }

    public String language() {
        return language;
    }

    public int size() {
        return entries.size();
    }

    @Override
    public String find(String targetLanguage, String sourceHash) {
        return language.equals(targetLanguage) ? entries.get(sourceHash) : null;
    }
}
