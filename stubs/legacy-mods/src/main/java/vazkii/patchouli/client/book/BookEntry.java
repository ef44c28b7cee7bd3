// Stand-in for Patchouli 1.12's vazkii.patchouli.client.book.BookEntry: an entry and its title.
package vazkii.patchouli.client.book;

public class BookEntry {
    private String name;

    public String getName() {
        return name;
    }
}
