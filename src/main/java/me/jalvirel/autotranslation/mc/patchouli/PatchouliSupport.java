package me.jalvirel.autotranslation.mc.patchouli;

import me.jalvirel.autotranslation.core.mask.MaskProfile;
import me.jalvirel.autotranslation.core.service.Types;
import me.jalvirel.autotranslation.engine.Engine;
import me.jalvirel.autotranslation.engine.TextSupport;
import me.jalvirel.autotranslation.mc.Texts;

import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.MutableComponent;

import vazkii.patchouli.client.book.gui.GuiBook;
import vazkii.patchouli.client.book.gui.GuiBookEntry;
import vazkii.patchouli.common.book.Book;

/**
 * The three kinds of Patchouli text that get translated, each only while the
 * engine has books enabled:
 *
 * <ul>
 *   <li><b>names</b> — entry/category titles;</li>
 *   <li><b>labels</b> — page labels such as titles;</li>
 *   <li><b>page text</b> — the page's own markup.</li>
 * </ul>
 */
public final class PatchouliSupport {
    private PatchouliSupport() {}

    // --- page text ----------------------------------------------------------

    /**
     * Translate a page's source text, or return {@code text} untouched.
     *
     * <p>Only a simple component without siblings is translated; anything else
     * passes through unchanged.
     */
    public static Component translatePageText(Book book, Component text) {
        Engine engine = Engine.get();
        if (engine == null || !engine.booksEnabled() || text == null) return text;
        // The result is rebuilt from getString() as one literal, which would flatten multi-part
        // text, so only a single simple component is translated.
        if (!text.getSiblings().isEmpty() || !Texts.isSimple(text)) return text;
        String markup = text.getString();
        // Blank markup neither marks the hook nor reaches the engine.
        if (markup.trim().isEmpty()) return text;

        // Marked before translate, so the hook counts as seen even while the result is still
        // pending; the smoke test checks this key.
        engine.markHook("patchouli.page-text");
        String out = engine.translate(markup, pageContent(book), MaskProfile.PATCHOULI);
        // A null result keeps the original text until the engine has a translation.
        if (out == null) return text;
        // The Patchouli variant is used instead of the " (original)" suffix that names and labels
        // get, since out is markup.
        if (engine.showOriginal()) out = TextSupport.appendOriginalPatchouli(out, markup);
        return Texts.literal(out).setStyle(text.getStyle());
    }

    // --- names --------------------------------------------------------------

    /**
     * Translate an entry or category name.
     * Returning {@code null} means "leave it to Patchouli".
     */
    public static MutableComponent translateName(Book book, String kind, String id, MutableComponent name) {
        Engine engine = Engine.get();
        if (engine == null || !engine.booksEnabled() || name == null) return null;
        String shown = name.getString();
        if (shown.trim().isEmpty()) return null;

        engine.markHook("patchouli.names");
        // For book id smoke:book, kind "entry" and id "smoke:book/entry", the key is
        // "patchouli:smoke:book:entry:smoke:book/entry".
        Types.Content content = new Types.Content(namespace(book), "book " + kind + " title",
                "patchouli:" + book.id + ":" + kind + ":" + id, "book: " + book.id);
        String out = engine.translate(shown, content, MaskProfile.PATCHOULI);
        if (out == null) return null;
        // out "X" with shown "Y" becomes "X (Y)".
        if (engine.showOriginal()) out = out + " (" + shown + ")";
        return Texts.literal(out).setStyle(name.getStyle());
    }

    // --- labels -------------------------------------------------------------

    /** Translate a page label; {@code null} leaves it to Patchouli. */
    public static String translateLabel(Book book, String label) {
        Engine engine = Engine.get();
        if (engine == null || !engine.booksEnabled() || label == null || label.trim().isEmpty()) {
            return null;
        }
        engine.markHook("patchouli.labels");
        // Every label in one book shares the key "patchouli:<book id>:label"; only the context
        // names the open entry.
        Types.Content content = new Types.Content(namespace(book), "book page title",
                "patchouli:" + book.id + ":label", entryName());
        String out = engine.translate(label, content, MaskProfile.PATCHOULI);
        if (out == null) return null;
        return engine.showOriginal() ? out + " (" + label + ")" : out;
    }

    // --- helpers ------------------------------------------------------------

    private static Types.Content pageContent(Book book) {
        // The key depends on the screen open at parse time, so the same markup gets a different
        // key per screen.
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = minecraft.screen;
        String id = "page";
        String context = "book: " + book.id;
        if (screen instanceof GuiBookEntry entryScreen) {
            id = "entry:" + entryScreen.getEntry().getId();
            context = "book entry: " + entryScreen.getEntry().getName().getString();
        } else if (screen instanceof GuiBook) {
            // Other book screens are keyed by their simple class name.
            id = screen.getClass().getSimpleName();
        }
        return new Types.Content(namespace(book), "book page text",
                "patchouli:" + book.id + ":" + id, context);
    }

    private static String entryName() {
        Screen screen = Minecraft.getInstance().screen;
        // Returns an empty context when no entry screen is open.
        return screen instanceof GuiBookEntry entryScreen
                ? "book entry: " + entryScreen.getEntry().getId() : "";
    }

    private static String namespace(Book book) {
        // The book id's namespace, "smoke" for smoke:book.
        return book.id.getNamespace();
    }

    /** Re-initialise the open book screen so its text is laid out again. */
    public static void refreshOpenScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        // Only a GuiBook is re-initialised, using two size values read from the window; any other
        // screen is left alone.
        if (minecraft.screen instanceof GuiBook) {
            minecraft.screen.resize(minecraft, minecraft.getWindow().getGuiScaledWidth(),
                    minecraft.getWindow().getGuiScaledHeight());
        }
    }
}
