// Stand-in for Minecraft 26.1.2's Screen: a titled screen; nothing is drawn.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Lays the screen out again for a new size; the stand-in screens have no parts to place. */
    public void resize(Minecraft minecraft, int width, int height) {
    }
}
