package me.jalvirel.autotranslation.core.pack;

/**
 * The read side of a shared pack.
 */
public interface PackLookup {
    /** Returns the pack translation for the key under that target language, or null. */
    String find(String targetLanguage, String sourceHash);
}
