/*
 * Fabric entry point that registers the FTB Quests and Patchouli integrations, each with a
 * bootstrap action and a smoke check keyed to one of that mod's class names. It then starts the
 * core translator, blacklists Mod Menu's mods screen, and stops the core when the server stops.
 */
package me.jalvirel.autotranslation.fabric;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.ScreenTranslationHelper;
import me.jalvirel.autotranslation.forge.smoke.SmokeTestFtb;
import me.jalvirel.autotranslation.forge.smoke.SmokeTestPatchouli;
import me.jalvirel.autotranslation.forge.tr.ftb.FtbQuestsBootstrap;
import me.jalvirel.autotranslation.forge.tr.patchouli.PatchouliBootstrap;
import me.jalvirel.autotranslation.tr.Integrations;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

public class AutoTranslationFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        // Lambdas keep the optional integration classes from being resolved until they actually run
        Integrations.register("ftbquests", () -> FtbQuestsBootstrap.init());
        Integrations.register("patchouli", () -> PatchouliBootstrap.init());
        // The class names are plain strings, so this file keeps no compile-time link to either
        // optional mod.
        Integrations.registerSmokeCheck("ftbquests", "dev.ftb.mods.ftbquests.quest.QuestObjectBase", () -> SmokeTestFtb.run());
        Integrations.registerSmokeCheck("patchouli", "vazkii.patchouli.client.book.BookPage", () -> SmokeTestPatchouli.run());

        AutoTranslation.init();
        ScreenTranslationHelper.addScreenBlacklist("com.terraformersmc.modmenu.gui.ModsScreen");
        // The server argument is ignored; shutdown only calls the core's static stop.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> AutoTranslation.stop());
    }
}
