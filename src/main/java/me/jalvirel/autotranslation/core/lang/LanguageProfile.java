/*
 * Turns a Minecraft locale code into a profile for the translation provider. Null or blank input
 * yields an English profile, and tr or tr_tr yields the shared TURKISH constant. Other codes keep
 * their region only when listed in KEEP_REGION. Language names come from the JDK Locale tables,
 * falling back to the bare code. isTurkish and languageOnly both read providerCode.
 */
package me.jalvirel.autotranslation.core.lang;

import java.util.Locale;
import java.util.Map;

import me.jalvirel.autotranslation.core.util.Compat;

/**
 * Maps a Minecraft locale code (e.g. {@code en_us}) to the language identifiers the
 * translation provider expects, plus the English and native language names.
 */
public record LanguageProfile(String minecraftCode, String providerCode, String englishName, String nativeName) {

    public static final LanguageProfile TURKISH = new LanguageProfile("tr_tr", "tr", "Turkish", "Türkçe");

    /**
     * Minecraft codes whose region the provider needs, mapped to hyphenated BCP 47 tags; any other
     * code is reduced to its language part.
     */
    private static final Map<String, String> KEEP_REGION = Compat.mapOf(
            "zh_cn", "zh-CN", "zh_tw", "zh-TW", "zh_hk", "zh-HK",
            "pt_br", "pt-BR", "pt_pt", "pt-PT", "en_gb", "en-GB");

    public static LanguageProfile of(String minecraftCode) {
        if (minecraftCode == null || Compat.isBlank(minecraftCode)) {
            return new LanguageProfile("en_us", "en", "English", "English");
        }
        // Normalises spacing, case and separator, so " PT-BR " becomes "pt_br".
        String raw = minecraftCode.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (raw.equals("tr_tr") || raw.equals("tr")) {
            return TURKISH;
        }
        String language = raw.contains("_") ? raw.substring(0, raw.indexOf('_')) : raw;
        // For example, "pt_br" gives "pt-BR", while "es_mx" gives "es".
        String providerCode = KEEP_REGION.getOrDefault(raw, language);
        Locale locale = Locale.forLanguageTag(language);
        String english = locale.getDisplayLanguage(Locale.ENGLISH);
        String nativeName = locale.getDisplayLanguage(locale);
        // An unknown language can have an empty display name, so the raw language code stands in.
        if (Compat.isBlank(english)) {
            english = language;
        }
        if (Compat.isBlank(nativeName)) {
            nativeName = english;
        }
        return new LanguageProfile(raw, providerCode, english, nativeName);
    }

    /**
     * Also true for any other tr_ region code, since all of them reduce to "tr".
     */
    public boolean isTurkish() {
        return providerCode.equals("tr");
    }

    /** Language-only code for providers that do not accept regional variants. */
    public String languageOnly() {
        int dash = providerCode.indexOf('-');
        // For example, "zh-CN" gives "zh".
        return dash < 0 ? providerCode : providerCode.substring(0, dash);
    }
}
