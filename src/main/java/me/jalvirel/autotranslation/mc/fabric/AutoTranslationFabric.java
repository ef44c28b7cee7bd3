/*
 * Fabric client entry point that passes the game directory, the loader's mod check and the
 * ClientTicks registry to the shared bootstrap.
 */
package me.jalvirel.autotranslation.mc.fabric;

import me.jalvirel.autotranslation.mc.ClientInit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class AutoTranslationFabric implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        FabricLoader loader = FabricLoader.getInstance();
        // ClientTicks::add only stores each tick task, which runs whenever ClientTicks.run is
        // called.
        ClientInit.init(loader.getGameDir(), loader::isModLoaded, ClientTicks::add);
    }
}
