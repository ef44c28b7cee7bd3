// Stand-in for NeoForge's LoadingModList: the mod files the loader found before the game starts,
// here those with a META-INF/neoforge.mods.toml on the class path. Made by the host.
package net.neoforged.fml.loading;

import java.util.Set;

import host.ModFiles;

public class LoadingModList {
    private static LoadingModList instance;

    private final Set<String> mods = ModFiles.ids(ModFiles.NEOFORGE);

    public LoadingModList() {
        instance = this;
    }

    public static LoadingModList get() {
        return instance;
    }

    /** The mod's file, given here by its id; null when no mod file has that id. */
    public String getModFileById(String modId) {
        return mods.contains(modId) ? modId : null;
    }
}
