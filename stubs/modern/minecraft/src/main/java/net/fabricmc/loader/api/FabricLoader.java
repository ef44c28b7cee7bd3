// Stand-in for Fabric Loader: the game folder it was started with and the mods whose
// fabric.mod.json is on the class path.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;

import host.ModFiles;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Set<String> mods = ModFiles.ids(ModFiles.FABRIC);

    /** Started by the host with its game folder. */
    public FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
        instance = this;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }
}
