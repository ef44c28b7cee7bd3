// Stand-in for Minecraft 26.1.2's Overlay (the loading overlay's type); the stand-in client shows none.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
