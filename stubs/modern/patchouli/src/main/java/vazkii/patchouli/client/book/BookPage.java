// Stand-in for Patchouli's book page: the book it belongs to and the lookup of its labels.
package vazkii.patchouli.client.book;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import vazkii.patchouli.common.book.Book;

public abstract class BookPage {
    public Book book;

    /** A label's text in the current language; a label that is no language key stays as written. */
    public String i18n(String label) {
        return I18n.get(label);
    }

    public Component i18nText(String label) {
        return Component.literal(i18n(label));
    }
}
