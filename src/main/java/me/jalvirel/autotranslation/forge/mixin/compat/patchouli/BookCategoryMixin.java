/*
 * Runs after a Patchouli category's getName and substitutes a translated name when
 * PatchouliSupport.translateName returns one; otherwise the name Patchouli built is kept. The
 * lookup uses the owning book, the kind "category", the category id as a string and the original
 * name.
 */
package me.jalvirel.autotranslation.forge.mixin.compat.patchouli;

import me.jalvirel.autotranslation.forge.tr.patchouli.PatchouliSupport;

import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import vazkii.patchouli.client.book.BookCategory;

@Pseudo
@Mixin(BookCategory.class)
public abstract class BookCategoryMixin {
    @Inject(method = "getName", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void at$translateName(CallbackInfoReturnable<MutableComponent> cir) {
        BookCategory category = (BookCategory) (Object) this;
        String key = category.getId().toString();
        MutableComponent translated = PatchouliSupport.translateName(
                category.getBook(), "category", key, cir.getReturnValue());
        // Null means there is no translation for this name, so Patchouli's own return value
        // stands.
        if (translated != null) {
            cir.setReturnValue(translated);
        }
    }
}
