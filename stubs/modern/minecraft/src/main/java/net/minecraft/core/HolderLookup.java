// Stand-in for Minecraft 26.1.2's HolderLookup; the registries themselves are not rebuilt.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
