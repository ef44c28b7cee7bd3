package me.jalvirel.autotranslation.mc.mixin.patchouli;

import me.jalvirel.autotranslation.mc.patchouli.PatchouliSupport;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import vazkii.patchouli.common.book.Book;

/**
 * Translate a page's raw markup before Patchouli's own parser tokenises and
 * lays it out, so the {@code $(...)} commands are handed over as source text.
 */
@Pseudo
@Mixin(targets = "vazkii/patchouli/client/book/text/BookTextParser")
public abstract class BookTextParserMixin {
    /**
     * The parser's own book, used as the namespace and key source for the translated page.
     */
    @Shadow(remap = false) @Final private Book book;

    /**
     * HEAD with argsOnly swaps the argument before any tokenising runs, so $(...) commands reach
     * the engine as plain source; translatePageText returns the input when it does not translate.
     */
    @ModifyVariable(method = "parse", at = @At("HEAD"), argsOnly = true, remap = false, require = 0)
    private Component at$translateBeforeLayout(Component text) {
        return PatchouliSupport.translatePageText(book, text);
    }
}
