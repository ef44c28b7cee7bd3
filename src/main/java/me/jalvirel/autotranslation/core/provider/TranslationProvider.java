/*
 * A translation backend: id and model, a configured check that defaults to true, and translate,
 * which may throw ProviderException.
 */
package me.jalvirel.autotranslation.core.provider;

import java.util.List;

public interface TranslationProvider {
    String id();

    String model();

    default boolean isConfigured() {
        return true;
    }

    List<String> translate(ProviderRequest request) throws ProviderException;
}
