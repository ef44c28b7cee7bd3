/*
 * Gives Mod Menu a client-side config screen factory; the constructor reference builds a new
 * TranslatorSettingsScreen from the parent screen on each request.
 */
package me.jalvirel.autotranslation.fabric.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import me.jalvirel.autotranslation.gui.TranslatorSettingsScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return TranslatorSettingsScreen::new;
    }
}
