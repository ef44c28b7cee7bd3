// Stand-in for Patchouli's screen of one open entry.
package vazkii.patchouli.client.book.gui;

import vazkii.patchouli.client.book.BookEntry;

public class GuiBookEntry extends GuiBook {
    private final BookEntry entry;

    public GuiBookEntry(BookEntry entry) {
        super(entry.getBook());
        this.entry = entry;
    }

    public BookEntry getEntry() {
        return entry;
    }
}
