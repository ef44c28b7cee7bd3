/*
 * Hooks both of BookPage's label lookups, the String-returning i18n and the Component-returning
 * i18nText. Each one passes the already-resolved label through PatchouliSupport.translateLabel. A
 * page with no book is skipped, and a null result leaves Patchouli's value in place.
 */
package me.jalvirel.autotranslation.mc.mixin.patchouli;

import me.jalvirel.autotranslation.mc.Texts;
import me.jalvirel.autotranslation.mc.patchouli.PatchouliSupport;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import vazkii.patchouli.client.book.BookPage;

@Pseudo
@Mixin(BookPage.class)
public abstract class BookPageMixin {
    /**
     * The key parameter is taken only to match i18n's signature. What gets translated is the
     * resolved return value, not the key.
     */
    @Inject(method = "i18n", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void at$translateLabel(String key, CallbackInfoReturnable<String> cir) {
        BookPage page = (BookPage) (Object) this;
        // translateLabel reads book.id to build the content key, so a page that is not yet tied to
        // a book is passed over.
        if (page.book == null) return;
        String replacement = PatchouliSupport.translateLabel(page.book, cir.getReturnValue());
        if (replacement != null) cir.setReturnValue(replacement);
    }

    @Inject(method = "i18nText", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void at$translateLabelText(String key, CallbackInfoReturnable<Component> cir) {
        BookPage page = (BookPage) (Object) this;
        // The null return has to be caught here because the next line flattens it with getString.
        if (page.book == null || cir.getReturnValue() == null) return;
        String replacement = PatchouliSupport.translateLabel(page.book, cir.getReturnValue().getString());
        if (replacement != null) {
            // The translated string is rebuilt as one literal that carries over the original
            // value's getStyle, as the other translate paths do.
            cir.setReturnValue(Texts.literal(replacement).setStyle(cir.getReturnValue().getStyle()));
        }
    }
}
