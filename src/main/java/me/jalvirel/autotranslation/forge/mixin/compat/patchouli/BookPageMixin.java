/*
 * Post-processes the results of a Patchouli page's i18n and i18nText, passing the resolved label
 * through PatchouliSupport.translateLabel for the page's book. A non-null translation replaces the
 * return value. Pages with no book keep Patchouli's output, and so does an i18nText call that
 * returned null.
 */
package me.jalvirel.autotranslation.forge.mixin.compat.patchouli;

import me.jalvirel.autotranslation.forge.tr.patchouli.PatchouliSupport;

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
    // Page-level labels routed through i18n / i18nText.
    @Inject(method = "i18n", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void at$translateLabel(String text, CallbackInfoReturnable<String> cir) {
        BookPage page = (BookPage) (Object) this;
        // Pages without a book assigned are left as they are
        if (page.book == null) {
            return;
        }
        // The value i18n returned is translated, not the text argument, so the lookup sees the
        // label Patchouli already resolved.
        String translated = PatchouliSupport.translateLabel(page.book, cir.getReturnValue());
        if (translated != null) {
            cir.setReturnValue(translated);
        }
    }

    @Inject(method = "i18nText", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void at$translateLabelText(String text, CallbackInfoReturnable<Component> cir) {
        BookPage page = (BookPage) (Object) this;
        // The null return check is needed because getString is called on the returned component
        // below.
        if (page.book == null || cir.getReturnValue() == null) {
            return;
        }
        String translated = PatchouliSupport.translateLabel(page.book, cir.getReturnValue().getString());
        if (translated != null) {
            // translateLabel works on the flattened string, so a new component is built from its
            // result, taking data from the original return value.
            cir.setReturnValue(Component.m_237113_(translated).m_6270_(cir.getReturnValue().m_7383_()));
        }
    }
}
