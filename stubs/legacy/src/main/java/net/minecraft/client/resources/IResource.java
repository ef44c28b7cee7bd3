// Stand-in for Minecraft 1.12.2's net.minecraft.client.resources.IResource: one file of one pack.
package net.minecraft.client.resources;

import java.io.IOException;
import java.io.InputStream;

public interface IResource {
    InputStream func_110527_b() throws IOException;
}
