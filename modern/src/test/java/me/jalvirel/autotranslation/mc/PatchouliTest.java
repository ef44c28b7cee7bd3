/*
 * Starts the client against a FakeOpenAiServer, creates a Patchouli book and an entry, and opens
 * the entry's screen. The parser mixin's handler is called on a subclass instance until a page
 * comes back translated with its $( ) commands intact. A page made of several parts must come back
 * as the same object. Entry names, category names and labels are then awaited through
 * PatchouliSupport. Finally a GuiBook that records resize calls is opened, onTranslationArrived is
 * fired, and the recorded width and height are checked.
 */
package me.jalvirel.autotranslation.mc;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.jalvirel.autotranslation.core.smoke.FakeOpenAiServer;
import me.jalvirel.autotranslation.engine.Engine;
import me.jalvirel.autotranslation.mc.mixin.patchouli.BookTextParserMixin;
import me.jalvirel.autotranslation.mc.patchouli.PatchouliSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vazkii.patchouli.client.book.BookEntry;
import vazkii.patchouli.client.book.gui.GuiBook;
import vazkii.patchouli.client.book.gui.GuiBookEntry;
import vazkii.patchouli.common.book.Book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Patchouli page text, names and labels through PatchouliSupport and the parser handler, and the book refresh. */
class PatchouliTest {
    /**
     * The empty subclass lets the mixin be instantiated so its handler can be called through
     * Client.call.
     */
    static class Parser extends BookTextParserMixin {
    }

    @Test
    void bookTextIsTranslatedWithCommandsKeptAndTheOpenBookLaidOutAgain(@TempDir Path game) throws Exception {
        FakeOpenAiServer server = new FakeOpenAiServer();
        try {
            Minecraft mc = Client.start(game, "tr_tr", "http://127.0.0.1:" + server.port());
            Book book = new Book(Identifier.fromNamespaceAndPath("smoke", "book"));
            BookEntry entry = new BookEntry(book, Identifier.fromNamespaceAndPath("smoke", "book/ores"), "Ores");
            mc.setScreen(new GuiBookEntry(entry));

            Parser parser = new Parser();
            // The handler reads the book from this field, so the field must be set before the
            // call.
            Client.set(parser, BookTextParserMixin.class, "book", book);
            Component page = Component.literal("Smelt the $(item)ore$() in a furnace.$(br)Done.");
            String text = Client.await(mc, () -> {
                // The handler returns a rebuilt component; null from the lambda keeps await
                // ticking until the prefix appears.
                String got = ((Component) Client.call(parser, "at$translateBeforeLayout", page)).getString();
                return got.startsWith("TR| ") ? got : null;
            });
            // The $(item), $() and $(br) commands must survive around the translated words.
            assertTrue(text.contains("$(item)ore$()") && text.contains("$(br)"), text);
            // A page with siblings would be flattened by the rebuild, so it passes through as it is.
            MutableComponent parts = Component.literal("Smelt the ore").append(Component.literal(" twice"));
            // assertSame requires the very same object back, not a rebuilt copy.
            assertSame(parts, PatchouliSupport.translatePageText(book, parts));

            // Each name is looked up with a kind ("entry" or "category") and an id, next to its
            // display text.
            assertEquals("TR| Ores", Client.await(mc, () -> PatchouliSupport.translateName(book, "entry",
                    entry.getId().toString(), entry.getName())).getString());
            assertEquals("TR| Metals", Client.await(mc, () -> PatchouliSupport.translateName(book, "category",
                    "smoke:metals", Component.literal("Metals"))).getString());
            assertEquals("TR| Iron Age", Client.await(mc, () -> PatchouliSupport.translateLabel(book, "Iron Age")));

            List<Integer> laidOut = new ArrayList<>();
            mc.setScreen(new GuiBook(book) {
                @Override
                public void resize(Minecraft minecraft, int width, int height) {
                    laidOut.add(width);
                    laidOut.add(height);
                }
            });
            // Fired directly so the book refresh runs without waiting for a server reply.
            Engine.get().onTranslationArrived();
            Client.await(mc, () -> laidOut.isEmpty() ? null : laidOut);
            // The recorded list holds the width first, then the height, from the single resize
            // call.
            assertEquals(List.of(427, 240), laidOut);
        } finally {
            server.close();
        }
    }
}
