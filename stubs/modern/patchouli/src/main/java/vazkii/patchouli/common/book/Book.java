// Stand-in for Patchouli's book: its id only.
package vazkii.patchouli.common.book;

import net.minecraft.resources.Identifier;

public class Book {
    public final Identifier id;

    public Book(Identifier id) {
        this.id = id;
    }
}
