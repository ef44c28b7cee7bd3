/*
 * Clears the shadowed f_237499_ field at the start of decompose when TranslationRuntime's
 * generation has changed since this instance last checked, but only while the pipeline and generic
 * translation are both on. at$generation starts at -1 and the counter only counts up from zero, so
 * the first qualifying call always clears the field.
 */
package me.jalvirel.autotranslation.mixin;

import me.jalvirel.autotranslation.tr.TranslationRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TranslatableContents.class)
public abstract class TranslatableContentsMixin {

    @Shadow
    private Language f_237499_;

    @Unique
    private long at$generation = -1L;

    /**
     * Clears the cached language whenever the translation generation changes,
     * so the contents are decomposed again with newly arrived translations.
     */
    @Inject(method = "decompose()V", at = @At("HEAD"), require = 0)
    private void at$refreshOnTranslationArrival(CallbackInfo ci) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91265_() != null) return;
        if (!TranslationRuntime.usesPipeline() || !TranslationRuntime.genericEnabled()) return;

        long gen = TranslationRuntime.generation();
        // The check clears the field once per generation and not on every call: with generation 3
        // already seen, f_237499_ is left alone until an arrival or config change raises it to 4.
        if (at$generation != gen) {
            at$generation = gen;
            f_237499_ = null;
        }
    }
}
