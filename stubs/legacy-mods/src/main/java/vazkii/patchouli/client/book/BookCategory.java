// Stand-in for Patchouli 1.12's vazkii.patchouli.client.book.BookCategory: a category and its title.
package vazkii.patchouli.client.book;

public class BookCategory {
    private String name;

    public String getName() {
        return name;
    }
}
