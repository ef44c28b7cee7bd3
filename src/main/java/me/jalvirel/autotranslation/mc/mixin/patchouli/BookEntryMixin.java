/*
 * Applies the same return-value swap as the category hook to BookEntry.getName. It passes kind
 * "entry" so that the translation key becomes patchouli:<book id>:entry:<entry id>.
 */
package me.jalvirel.autotranslation.mc.mixin.patchouli;

import me.jalvirel.autotranslation.mc.patchouli.PatchouliSupport;

import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import vazkii.patchouli.client.book.BookEntry;

@Pseudo
@Mixin(BookEntry.class)
public abstract class BookEntryMixin {
    @Inject(method = "getName", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void at$translateName(CallbackInfoReturnable<MutableComponent> cir) {
        BookEntry entry = (BookEntry) (Object) this;
        MutableComponent replacement = PatchouliSupport.translateName(entry.getBook(), "entry",
                entry.getId().toString(), cir.getReturnValue());
        // The replacement is null when books are disabled, there is no engine, or the name is
        // blank or still untranslated, and in those cases Patchouli's own name stays.
        if (replacement != null) cir.setReturnValue(replacement);
    }
}
