// Stand-in for Patchouli 1.12's vazkii.patchouli.client.book.gui.BookTextRenderer: the text of a page
// laid out in a box of the book.
package vazkii.patchouli.client.book.gui;

public class BookTextRenderer {
    final String text;

    public BookTextRenderer(GuiBook book, String text, int x, int y, int width, int height, int color) {
        this.text = text;
    }
}
