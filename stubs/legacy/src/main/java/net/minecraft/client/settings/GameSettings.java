// Stand-in for Minecraft 1.12.2's net.minecraft.client.settings.GameSettings: the language code only.
package net.minecraft.client.settings;

public class GameSettings {
    public String field_74363_ab;

    public GameSettings(String language) {
        field_74363_ab = language;
    }
}
