/*
 * Client-only mod entry point that passes client setup the game directory, a check for whether a
 * mod is loaded, and a way to run work after every client tick.
 */
package me.jalvirel.autotranslation.mc;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = AutoTranslationMod.MOD_ID, dist = Dist.CLIENT)
public final class AutoTranslationMod {
    public static final String MOD_ID = "autotranslation";

    public AutoTranslationMod(IEventBus modBus, ModContainer container) {
        // Each runnable handed to the third argument gets its own listener, so registering the
        // same work twice runs it twice per tick.
        ClientInit.init(FMLPaths.GAMEDIR.get(), modId -> ModList.get().isLoaded(modId), work -> NeoForge.EVENT_BUS.addListener(
                (ClientTickEvent.Post event) -> work.run()));
    }
}
