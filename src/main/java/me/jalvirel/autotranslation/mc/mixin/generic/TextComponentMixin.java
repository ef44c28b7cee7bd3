package me.jalvirel.autotranslation.mc.mixin.generic;

import me.jalvirel.autotranslation.mc.generic.GenericText;

import net.minecraft.network.chat.TextComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Generic translation at the literal-Component seam (see {@link GenericText}). Replaces the string
 * returned to renderers; {@code require = 0} so a missing target does not fail loading.
 */
@Mixin(TextComponent.class)
public abstract class TextComponentMixin {

    @Inject(method = "getContents()Ljava/lang/String;",
            at = @At("RETURN"), cancellable = true, require = 0)
    private void at$translate(CallbackInfoReturnable<String> cir) {
        String original = cir.getReturnValue();
        String translated = GenericText.translate(original);
        // Reference comparison: GenericText returns the very same string when it leaves text
        // untouched, so the return value is replaced only when a translation was produced.
        if (translated != original) cir.setReturnValue(translated);
    }
}
