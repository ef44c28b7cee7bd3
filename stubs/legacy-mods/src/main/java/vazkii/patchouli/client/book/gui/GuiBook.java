// Stand-in for Patchouli 1.12's book screen, vazkii.patchouli.client.book.gui.GuiBook.
package vazkii.patchouli.client.book.gui;

import net.minecraft.client.gui.GuiScreen;

public class GuiBook extends GuiScreen {
    /** Draws a page title; the stand-in has no drawing, so nothing is drawn. */
    public void drawCenteredStringNoShadow(String text, int x, int y, int color) {
    }
}
