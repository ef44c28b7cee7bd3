// Stand-in for Minecraft 1.12.2's net.minecraft.client.gui.ScaledResolution: the window size divided
// by the largest GUI scale that still leaves at least 320x240.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScaledResolution {
    private final int width;
    private final int height;

    public ScaledResolution(Minecraft mc) {
        int scale = 1;
        while (mc.displayWidth / (scale + 1) >= 320 && mc.displayHeight / (scale + 1) >= 240) {
            scale++;
        }
        width = mc.displayWidth / scale;
        height = mc.displayHeight / scale;
    }

    public int func_78326_a() {
        return width;
    }

    public int func_78328_b() {
        return height;
    }
}
