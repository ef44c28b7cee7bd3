/*
 * Runs in-game checks that the Patchouli hooks are installed and work end to end. run checks each
 * hook by class and method name, builds a Book and parser without constructors, calls parse
 * directly, and queues deferred checks that poll until a page label and marked-up page text come
 * back with the TR| prefix.
 */
package me.jalvirel.autotranslation.forge.smoke;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import me.jalvirel.autotranslation.forge.tr.patchouli.PatchouliSupport;
import me.jalvirel.autotranslation.smoke.SmokeTest;
import me.jalvirel.autotranslation.tr.TranslationRuntime;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

import vazkii.patchouli.client.book.page.PageText;
import vazkii.patchouli.client.book.text.BookTextParser;
import vazkii.patchouli.common.book.Book;

/** In-game functional checks for Patchouli. */
public final class SmokeTestPatchouli {
    private SmokeTestPatchouli() {}

    public static void run() {
        // Each method name is a hook handler's name minus its at$ prefix, as
        // at$translateBeforeLayout in BookTextParserMixin.
        SmokeTest.expectMethod("vazkii.patchouli.client.book.BookEntry", "translateName", "patchouli: BookEntry.getName hooked");
        SmokeTest.expectMethod("vazkii.patchouli.client.book.BookCategory", "translateName", "patchouli: BookCategory.getName hooked");
        SmokeTest.expectMethod("vazkii.patchouli.client.book.BookPage", "translateLabel", "patchouli: BookPage.i18n hooked");
        SmokeTest.expectMethod("vazkii.patchouli.client.book.text.BookTextParser", "translateBeforeLayout", "patchouli: BookTextParser.parse hooked before layout");

        try {
            Book book = allocateBook();
            // Must run before anything else records patchouli.page-text, since checkParserHook
            // fails when the hook was already seen.
            checkParserHook(book);

            PageText page = new PageText();
            page.book = book;
            // The first request cannot have a result yet, so i18n must return the label as given.
            String before = page.i18n("Iron Age");
            SmokeTest.check("patchouli: original label shown while translation is pending", before.equals("Iron Age"), before);

            // The predicate is polled with a limit of 600; the failure action reports the current
            // label and the service's last error.
            SmokeTest.WAITING.add(new SmokeTest.Pending(
                    "patchouli: page title translated through BookPage.i18n -> pipeline -> provider",
                    () -> page.i18n("Iron Age").equals("TR| Iron Age"), 600,
                    () -> SmokeTest.check("patchouli: page title translated through BookPage.i18n -> pipeline -> provider", false,
                            page.i18n("Iron Age") + " | last error: " + TranslationRuntime.service().stats().lastError())));

            // Markup commands must survive translation intact.
            String markup = "Smelt the ore in a $(item)furnace$(), then $(l:smoke:book/entry)read more$(/l).$(br)Done.";
            // Holds an item tag, a link with its closing tag and a line break, all expected
            // verbatim in the translated output.
            MutableComponent original = Component.m_237113_(markup);
            // Result discarded: this call only submits the text, and the pending check reads later
            // results for the same component.
            PatchouliSupport.translatePageText(book, original);
            SmokeTest.WAITING.add(new SmokeTest.Pending(
                    "patchouli: page markup commands preserved in the translation",
                    () -> {
                        // getString flattens the component to plain text so the markup can be
                        // matched as substrings.
                        String text = PatchouliSupport.translatePageText(book, original).getString();
                        return text.startsWith("TR| ")
                                && text.contains("$(item)furnace$()")
                                && text.contains("$(l:smoke:book/entry)read more$(/l)")
                                && text.contains("$(br)");
                    }, 600,
                    () -> SmokeTest.check("patchouli: page markup commands preserved in the translation", false,
                            PatchouliSupport.translatePageText(book, original).getString())));
        } catch (Throwable t) {
            // Any failure building the Book, PageText or component becomes one failed setup check
            // instead of escaping run.
            SmokeTest.check("patchouli: functional test setup", false, t.toString());
        }
    }

    // Allocates a Book through Unsafe without running its constructor and sets only its id.
    private static Book allocateBook() throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Method allocate = unsafe.getClass().getMethod("allocateInstance", Class.class);
        // allocateInstance skips every constructor, so all Book fields keep default values except
        // id.
        Book book = (Book) allocate.invoke(unsafe, Book.class);
        // getField finds only public fields; setAccessible(true) also permits the write if id is
        // final.
        Field id = Book.class.getField("id");
        id.setAccessible(true);
        id.set(book, new ResourceLocation("smoke", "book"));
        return book;
    }

    // Allocates a bare parser for the book, calls parse and checks that the
    // page-text hook was recorded by it.
    private static void checkParserHook(Book book) {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            Method allocate = unsafe.getClass().getMethod("allocateInstance", Class.class);
            // Same constructor-free allocation; the parser gets only its book, so parse may fail
            // once past the hook.
            BookTextParser parser = (BookTextParser) allocate.invoke(unsafe, BookTextParser.class);
            Field field = BookTextParser.class.getDeclaredField("book");
            field.setAccessible(true);
            field.set(parser, book);
            // Sampled before parse so the check proves this call recorded the hook.
            boolean before = TranslationRuntime.hooksSeen().contains("patchouli.page-text");
            try {
                parser.parse(Component.m_237113_("Smoke parser text"));
            } catch (Throwable ignored) { // the bare parser may fail after the hook at HEAD has run
            }
            boolean after = TranslationRuntime.hooksSeen().contains("patchouli.page-text");
            // Passes only for before=false and after=true; a hook recorded earlier fails it even
            // if parse ran it.
            SmokeTest.check("patchouli: page text hook runs when Patchouli parses a page", !before && after,
                    "before=" + before + " after=" + after);
        } catch (Throwable t) {
            SmokeTest.check("patchouli: page text hook runs when Patchouli parses a page", false, t.toString());
        }
    }
}
