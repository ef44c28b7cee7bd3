/*
 * Replaces the name that Patchouli's BookCategory.getName returns with
 * PatchouliSupport.translateName's result when that result is non-null, and keeps Patchouli's name
 * otherwise. Because of @Pseudo and require = 0, a missing target class or injection point does
 * not stop loading.
 */
package me.jalvirel.autotranslation.mc.mixin.patchouli;

import me.jalvirel.autotranslation.mc.patchouli.PatchouliSupport;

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
        // The cast goes through Object because the compiler treats the mixin class as unrelated to
        // BookCategory.
        BookCategory category = (BookCategory) (Object) this;
        MutableComponent replacement = PatchouliSupport.translateName(category.getBook(), "category",
                category.getId().toString(), cir.getReturnValue());
        if (replacement != null) cir.setReturnValue(replacement);
    }
}
