// Stand-in for Patchouli's book screen; nothing is drawn.
package vazkii.patchouli.client.book.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import vazkii.patchouli.common.book.Book;

public class GuiBook extends Screen {
    public GuiBook(Book book) {
        super(Component.literal(book.id.toString()));
    }
}
