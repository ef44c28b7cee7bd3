/*
 * Runs after a Patchouli entry's getName and substitutes a translated name when
 * PatchouliSupport.translateName returns one; otherwise Patchouli's name is kept. The lookup uses
 * the owning book, the kind "entry", the entry id as a string and the original name.
 */
package me.jalvirel.autotranslation.forge.mixin.compat.patchouli;

import me.jalvirel.autotranslation.forge.tr.patchouli.PatchouliSupport;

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
        String key = entry.getId().toString();
        MutableComponent translated = PatchouliSupport.translateName(
                entry.getBook(), "entry", key, cir.getReturnValue());
        // A null translation leaves the value getName already produced untouched.
        if (translated != null) {
            cir.setReturnValue(translated);
        }
    }
}
