package me.jalvirel.autotranslation.forge.tr.patchouli;

import me.jalvirel.autotranslation.core.mask.MaskProfile;
import me.jalvirel.autotranslation.core.service.Types;
import me.jalvirel.autotranslation.tr.TextSupport;
import me.jalvirel.autotranslation.tr.TranslationBridge;
import me.jalvirel.autotranslation.tr.TranslationRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import vazkii.patchouli.client.book.gui.GuiBook;
import vazkii.patchouli.client.book.gui.GuiBookEntry;
import vazkii.patchouli.common.book.Book;

/**
 * Shared translation helpers for the Patchouli hooks: page text, names and
 * labels are translated as plain strings and rewrapped with the original
 * component's style.
 */
public final class PatchouliSupport {
    private PatchouliSupport() {
    }

    /**
     * Page-hook step: translate a flat page text component, keeping its style.
     * Returns the original component on miss/off.
     */
    public static Component translatePageText(Book book, Component text) {
        if (!TranslationRuntime.booksEnabled() || text == null) {
            return text;
        }
        // Only a flat literal or translatable component is handled; anything
        // with siblings or other contents is left untouched.
        if (!text.m_7360_().isEmpty()) {
            return text;
        }
        if (!(text.m_214077_() instanceof LiteralContents)
                && !(text.m_214077_() instanceof TranslatableContents)) {
            return text;
        }
        // The translation applies to the rendered string, so a translatable component is
        // translated by its resolved text, not by its key.
        String markup = text.getString();
        if (markup.isBlank()) {
            return text;
        }
        TranslationRuntime.markHook("patchouli.page-text");
        // If translation misses, the original component is returned unchanged.
        String translated = TranslationBridge.translate(markup, pageContent(book), MaskProfile.PATCHOULI);
        if (translated == null) {
            return text;
        }
        if (TranslationRuntime.showOriginal()) {
            // The original is appended before rewrapping, so the translation and the original
            // share one base style.
            translated = TextSupport.appendOriginalPatchouli(translated, markup);
        }
        // Keep the original component's style as the base.
        return Component.m_237113_(translated).m_6270_(text.m_7383_());
    }

    /**
     * Name-hook step (book names, entry names, categories): returns a
     * translated copy of a name component, or {@code null} to leave the
     * original untouched.
     */
    public static MutableComponent translateName(Book book, String kind, String id, MutableComponent shown) {
        if (!TranslationRuntime.booksEnabled() || shown == null) {
            return null;
        }
        String text = shown.getString();
        if (text.isBlank()) {
            return null;
        }
        TranslationRuntime.markHook("patchouli.names");
        // For example, book "modid:guide", kind "entry" and id "x" give
        // "patchouli:modid:guide:entry:x".
        Types.Content content = new Types.Content(namespace(book), "book " + kind + " title",
                "patchouli:" + book.id + ":" + kind + ":" + id,
                "book: " + book.id);
        String translated = TranslationBridge.translate(text, content, MaskProfile.PATCHOULI);
        if (translated == null) {
            return null;
        }
        if (TranslationRuntime.showOriginal()) {
            // Unlike page text, this appends the displayed text as is, without a
            // Patchouli-specific helper.
            translated = translated + " (" + text + ")";
        }
        // Keep the original name's style.
        return Component.m_237113_(translated).m_6270_(shown.m_7383_());
    }

    /** Plain-text book labels; returns the translation, or {@code null} on a miss. */
    public static String translateLabel(Book book, String shown) {
        if (!TranslationRuntime.booksEnabled() || shown == null || shown.isBlank()) {
            return null;
        }
        TranslationRuntime.markHook("patchouli.labels");
        // All labels of a book share one id. The context is the open entry's id, or empty on any
        // other screen.
        Types.Content content = new Types.Content(namespace(book), "book page title",
                "patchouli:" + book.id + ":label", entryContext());
        String translated = TranslationBridge.translate(shown, content, MaskProfile.PATCHOULI);
        if (translated == null) {
            return null;
        }
        return TranslationRuntime.showOriginal() ? translated + " (" + shown + ")" : translated;
    }

    private static Types.Content pageContent(Book book) {
        // Page text carries no page context of its own; use the entry the
        // currently open screen is showing, if any.
        Screen screen = Minecraft.m_91087_().f_91080_;
        String where = "page";
        String context = "book: " + book.id;
        // Entry screens are keyed by entry id, other book screens by their class name, and
        // anything else by "page".
        if (screen instanceof GuiBookEntry entryScreen) {
            where = "entry:" + entryScreen.getEntry().getId();
            context = "book entry: " + entryScreen.getEntry().getName().getString();
        } else if (screen instanceof GuiBook) {
            where = screen.getClass().getSimpleName();
        }
        return new Types.Content(namespace(book), "book page text",
                "patchouli:" + book.id + ":" + where, context);
    }

    private static String entryContext() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        return screen instanceof GuiBookEntry entryScreen
                ? "book entry: " + entryScreen.getEntry().getId() : "";
    }

    private static String namespace(Book book) {
        return book.id.m_135827_();
    }

    /**
     * Re-initializes an open book screen via {@link GuiBook#m_6574_} so its
     * layout is rebuilt with the current translation settings.
     */
    public static void refreshOpenScreen() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only book screens are re-initialized, using the current window size. Other screens are
        // left alone.
        if (minecraft.f_91080_ instanceof GuiBook) {
            minecraft.f_91080_.m_6574_(minecraft, minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_());
        }
    }
}
