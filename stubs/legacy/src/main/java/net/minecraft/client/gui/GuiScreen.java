// Stand-in for Minecraft 1.12.2's net.minecraft.client.gui.GuiScreen: a screen that is laid out at a size.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class GuiScreen {
    public Minecraft mc;
    public int width;
    public int height;

    public void func_146280_a(Minecraft mc, int width, int height) {
        this.mc = mc;
        this.width = width;
        this.height = height;
    }
}
