// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.Loader: which mods were found.
package net.minecraftforge.fml.common;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Loader {
    private static final Set<String> MODS = ConcurrentHashMap.newKeySet();

    /** Called by the host for each @Mod it finds. */
    public static void addMod(String modId) {
        MODS.add(modId);
    }

    public static boolean isModLoaded(String modId) {
        return MODS.contains(modId);
    }
}
