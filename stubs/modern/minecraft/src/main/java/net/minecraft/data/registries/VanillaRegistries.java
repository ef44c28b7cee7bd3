// Stand-in for Minecraft 26.1.2's VanillaRegistries; the registries themselves are not rebuilt.
package net.minecraft.data.registries;

import net.minecraft.core.HolderLookup;

public class VanillaRegistries {
    public static HolderLookup.Provider createLookup() {
        return new HolderLookup.Provider() {
        };
    }
}
