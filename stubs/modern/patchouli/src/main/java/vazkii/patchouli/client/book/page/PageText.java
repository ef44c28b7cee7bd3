// Stand-in for Patchouli's text page.
package vazkii.patchouli.client.book.page;

import vazkii.patchouli.client.book.BookPage;

public class PageText extends BookPage {
}
