// Stand-in for Patchouli's book entry: its book, id and name.
package vazkii.patchouli.client.book;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

import vazkii.patchouli.common.book.Book;

public class BookEntry {
    private final Book book;
    private final Identifier id;
    private final String name;

    public BookEntry(Book book, Identifier id, String name) {
        this.book = book;
        this.id = id;
        this.name = name;
    }

    public Book getBook() {
        return book;
    }

    public Identifier getId() {
        return id;
    }

    /**
     * Always literal here; Patchouli translates the name when the book uses i18n.
     */
    public MutableComponent getName() {
        return Component.literal(name);
    }
}
