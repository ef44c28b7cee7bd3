package me.jalvirel.autotranslation.mc.mixin.generic;

import me.jalvirel.autotranslation.mc.generic.GenericLanguage;

import net.minecraft.client.resources.language.ClientLanguage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands every language-file value that is found (I18n.get, translatable components) to
 * {@link GenericLanguage#translate}, and returns its translation when there is one.
 */
@Mixin(ClientLanguage.class)
public abstract class ClientLanguageMixin {
    @Inject(method = "getOrDefault(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", at = @At("RETURN"), cancellable = true)
    private void at$translateValue(String key, String fallback, CallbackInfoReturnable<String> cir) {
        String value = cir.getReturnValue();
        // A missing key returns the fallback itself, which is no language-file text.
        if (value == null || value == fallback) return;
        String translated = GenericLanguage.translate(key, value);
        if (translated != null) cir.setReturnValue(translated);
    }
}
