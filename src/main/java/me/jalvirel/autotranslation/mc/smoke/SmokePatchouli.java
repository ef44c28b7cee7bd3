/*
 * Smoke checks for the Patchouli hooks, each recording a pass or fail in a SmokeReport. run first
 * checks by name that the handlers are present on their Patchouli targets. It then builds a bare
 * Book with only its id set and drives real Patchouli calls: a parser parse, page label lookups
 * and page markup. Translations are not ready on the first lookup, so results are polled with
 * waitFor until the provider's "TR| " prefix appears.
 */
package me.jalvirel.autotranslation.mc.smoke;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import me.jalvirel.autotranslation.core.smoke.SmokeReport;
import me.jalvirel.autotranslation.engine.Engine;
import me.jalvirel.autotranslation.mc.Texts;
import me.jalvirel.autotranslation.mc.patchouli.PatchouliSupport;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import vazkii.patchouli.client.book.page.PageText;
import vazkii.patchouli.client.book.text.BookTextParser;
import vazkii.patchouli.common.book.Book;

final class SmokePatchouli {
    private SmokePatchouli() {}

    static void run(SmokeReport report) {
        ClassLoader loader = SmokePatchouli.class.getClassLoader();
        // The searched names are the mixin handler names without their at$ prefix. Finding one on
        // the target class shows that the mixin was applied there.
        report.expectMethod(loader, "vazkii.patchouli.client.book.BookEntry", "translateName",
                "patchouli: BookEntry.getName hooked");
        report.expectMethod(loader, "vazkii.patchouli.client.book.BookCategory", "translateName",
                "patchouli: BookCategory.getName hooked");
        report.expectMethod(loader, "vazkii.patchouli.client.book.BookPage", "translateLabel",
                "patchouli: BookPage.i18n hooked");
        report.expectMethod(loader, "vazkii.patchouli.client.book.text.BookTextParser", "translateBeforeLayout",
                "patchouli: BookTextParser.parse hooked before layout");

        try {
            // allocate skips Book's constructor, so only id is set. That is enough because the
            // shown translate paths read only book.id.
            Book book = allocate(Book.class);
            set(book, "id", Identifier.fromNamespaceAndPath("smoke", "book"));

            // This runs before any direct translatePageText call, because those calls also mark
            // the patchouli.page-text hook and would make this check's before value true.
            checkParserHook(report, book);

            PageText page = new PageText();
            page.book = book;
            // The first lookup must still return the untranslated label; the poll below then
            // expects the same label prefixed with "TR| ".
            String before = page.i18n("Iron Age");
            report.check("patchouli: original label shown while translation is pending",
                    before.equals("Iron Age"), before);
            report.waitFor("patchouli: page title translated through BookPage.i18n -> pipeline -> provider",
                    () -> page.i18n("Iron Age").equals("TR| Iron Age"), 600, () -> page.i18n("Iron Age"));

            // A page's markup commands must survive the round trip intact.
            String markup = "Smelt the ore in a $(item)furnace$(), then $(l:smoke:book/entry)read more$(/l).$(br)Done.";
            // The markup is a plain literal with no siblings, since translatePageText passes
            // anything else through untranslated.
            Component original = Texts.literal(markup);

            // Seed, then assert on the cached result.
            PatchouliSupport.translatePageText(book, original);
            // The call above only seeds the translation. This poll repeats it until the result has
            // the prefix and every $(...) command intact.
            report.waitFor("patchouli: page markup commands preserved in the translation",
                    () -> {
                        String got = PatchouliSupport.translatePageText(book, original).getString();
                        return got.startsWith("TR| ")
                                && got.contains("$(item)furnace$()")
                                && got.contains("$(l:smoke:book/entry)read more$(/l)")
                                && got.contains("$(br)");
                    }, 600,
                    () -> PatchouliSupport.translatePageText(book, original).getString());
        } catch (Throwable t) {
            // Any exception during setup becomes one failed check rather than escaping run.
            report.check("patchouli: functional test setup", false, t.toString());
        }
    }

    private static void checkParserHook(SmokeReport report, Book book) {
        try {
            // The parser is created without running its constructor, and only its private book
            // field is filled. That needs getDeclaredField, because set looks up public fields
            // only.
            BookTextParser parser = allocate(BookTextParser.class);
            Field f = BookTextParser.class.getDeclaredField("book");
            f.setAccessible(true);
            f.set(parser, book);
            boolean before = Engine.get().hooksSeen().contains("patchouli.page-text");
            try {
                parser.parse(Texts.literal("Smoke parser text"));
            } catch (Throwable ignored) {
                // The parser instance is not fully set up; only whether the hook
                // ran at the head of parse() matters here.
            }
            boolean after = Engine.get().hooksSeen().contains("patchouli.page-text");
            // The check passes only if the mark was absent before and present after, which ties it
            // to this one parse call.
            report.check("patchouli: page text hook runs when Patchouli parses a page", !before && after,
                    "before=" + before + " after=" + after);
        } catch (Throwable t) {
            report.check("patchouli: page text hook runs when Patchouli parses a page", false, t.toString());
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T allocate(Class<T> type) throws Exception {
        // Reaches sun.misc.Unsafe through reflection and calls allocateInstance, which creates an
        // object without running any constructor.
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        Method method = unsafe.getClass().getMethod("allocateInstance", Class.class);
        return (T) method.invoke(unsafe, type);
    }

    static void set(Object target, String name, Object value) throws Exception {
        // getField finds only public fields, inherited ones included, which suits Book's public
        // id.
        Field field = target.getClass().getField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
