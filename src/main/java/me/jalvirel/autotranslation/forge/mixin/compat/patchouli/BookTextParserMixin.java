/*
 * Swaps the text Patchouli's BookTextParser.parse receives for
 * PatchouliSupport.translatePageText's result with the parser's book, so parsing and layout use
 * translated text.
 */
package me.jalvirel.autotranslation.forge.mixin.compat.patchouli;

import me.jalvirel.autotranslation.forge.tr.patchouli.PatchouliSupport;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import vazkii.patchouli.common.book.Book;

@Pseudo
@Mixin(targets = "vazkii.patchouli.client.book.text.BookTextParser")
public abstract class BookTextParserMixin {
    @Shadow(remap = false) @Final private Book book;

    /**
     * require = 0 keeps a missing parse method from failing the mixin.
     */
    @ModifyVariable(method = "parse", at = @At("HEAD"), argsOnly = true, remap = false, require = 0)
    private Component at$translateBeforeLayout(Component text) {
        return PatchouliSupport.translatePageText(this.book, text);
    }
}
