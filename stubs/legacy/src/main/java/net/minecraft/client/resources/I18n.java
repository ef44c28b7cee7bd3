// Stand-in for Minecraft 1.12.2's client net.minecraft.client.resources.I18n: lookups in the loaded Locale.
package net.minecraft.client.resources;

public class I18n {
    private static Locale locale;

    public static void setLocale(Locale loaded) {
        locale = loaded;
    }

    public static boolean func_188566_a(String key) {
        return locale.hasKey(key);
    }

    public static String func_135052_a(String key, Object... args) {
        return locale.format(key, args);
    }
}
