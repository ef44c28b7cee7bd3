// Stand-in for Minecraft 26.1.2's ResourceManager.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Set<String> getNamespaces();

    /** Every pack's copy of the resource, in pack order. */
    List<Resource> getResourceStack(Identifier id);
}
