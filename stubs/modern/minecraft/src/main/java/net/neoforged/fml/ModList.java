// Stand-in for NeoForge's ModList: the mods whose META-INF/neoforge.mods.toml is on the class path.
package net.neoforged.fml;

import java.util.Set;

import host.ModFiles;

public class ModList {
    private static ModList instance;

    private final Set<String> mods = ModFiles.ids(ModFiles.NEOFORGE);

    public static synchronized ModList get() {
        if (instance == null) instance = new ModList();
        return instance;
    }

    public boolean isLoaded(String modId) {
        return mods.contains(modId);
    }
}
