// Stand-in for Patchouli 1.12's vazkii.patchouli.client.book.BookPage; the smoke test probes for it.
package vazkii.patchouli.client.book;

public class BookPage {
}
