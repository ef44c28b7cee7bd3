package me.jalvirel.autotranslation.mc.mixin.generic;

import me.jalvirel.autotranslation.engine.Engine;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Invalidates vanilla's {@code TranslatableContents} decomposition cache when the
 * engine's translation generation has changed since the last decomposition, so
 * the component is resolved again with the newly arrived translations.
 */
@Mixin(TranslatableContents.class)
public abstract class TranslatableContentsMixin {

    @Shadow private Language decomposedWith;

    /**
     * Per-instance. Starting at -1 makes the first decompose clear the vanilla cache once.
     */
    @Unique private long at$generation = -1L;

    @Inject(method = "decompose()V", at = @At("HEAD"), require = 0)
    private void at$refreshOnTranslationArrival(CallbackInfo ci) {
        Engine engine = Engine.get();
        if (engine == null || !engine.displayGenericEnabled()) return;
        long gen = engine.generation();
        if (this.at$generation != gen) {
            this.at$generation = gen;
            // With decomposedWith set to null, vanilla's comparison with the current Language
            // fails, so decompose rebuilds its parts against the newer translations.
            this.decomposedWith = null;
        }
    }
}
