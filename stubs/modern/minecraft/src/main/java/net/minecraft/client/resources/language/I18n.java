// Stand-in for Minecraft 26.1.2's I18n: formats a key's text from the current language.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
    public static String get(String key, Object... args) {
        String text = Language.getInstance().getOrDefault(key);
        try {
            return String.format(text, args);
        } catch (IllegalArgumentException e) {
            return "Format error: " + text;
        }
    }
}
