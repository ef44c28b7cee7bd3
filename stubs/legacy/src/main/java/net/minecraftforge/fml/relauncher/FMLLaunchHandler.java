// Stand-in for Forge 1.12.2's net.minecraftforge.fml.relauncher.FMLLaunchHandler: the side this launch
// runs; the stand-in host launches the client only.
package net.minecraftforge.fml.relauncher;

public class FMLLaunchHandler {
    public static Side side() {
        return Side.CLIENT;
    }
}
