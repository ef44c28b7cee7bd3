// Stand-in for Minecraft 1.12.2's net.minecraft.client.resources.IResourceManager.
package net.minecraft.client.resources;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

public interface IResourceManager {
    /** The resource domains (the folder names under assets/). */
    Set<String> func_135055_a();

    /** The file in every pack that has it, lowest priority first; FileNotFoundException if none has. */
    List<IResource> func_135056_b(ResourceLocation location) throws IOException;
}
