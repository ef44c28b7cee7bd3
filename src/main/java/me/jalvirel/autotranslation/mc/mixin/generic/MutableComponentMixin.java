package me.jalvirel.autotranslation.mc.mixin.generic;

import me.jalvirel.autotranslation.core.mask.MaskProfile;
import me.jalvirel.autotranslation.core.service.Types;
import me.jalvirel.autotranslation.engine.Engine;
import me.jalvirel.autotranslation.mc.generic.GenericGate;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.PlainTextContents;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Translates {@code PlainTextContents} components (literal/raw text) when their
 * contents are read. The result is cached per component for the current source
 * text and engine generation, so it is only recomputed when either changes.
 *
 * <p>The screen gate (see {@code GenericGate}) decides on which screens this
 * applies.
 */
@Mixin(MutableComponent.class)
public abstract class MutableComponentMixin {

    @Shadow @Final private ComponentContents contents;

    @Unique
    private static final Types.Content AT$CONTENT = new Types.Content("game", "interface text", "ui", "");

    @Unique
    private ComponentContents at$translated;

    @Unique
    private String at$source;

    /**
     * Starts at -1 so the first read misses the cache, unless the engine itself reports generation
     * -1.
     */
    @Unique
    private long at$generation = -1L;

    @Inject(method = "getContents()Lnet/minecraft/network/chat/ComponentContents;", at = @At("HEAD"), cancellable = true, require = 0)
    private void at$translateLiteral(CallbackInfoReturnable<ComponentContents> cir) {
        // Only literal text is handled; every other contents type passes through to vanilla
        // unchanged.
        if (!(this.contents instanceof PlainTextContents)) {
            return;
        }
        Engine engine = Engine.get();
        if (engine == null || !engine.displayGenericEnabled() || !GenericGate.screenAllowed()) {
            return;
        }
        String text = ((PlainTextContents) this.contents).text();
        long generation = engine.generation();
        // The cache key is source text plus generation. A null result is cached too, so it is not
        // retried until the text or the generation changes.
        if (this.at$generation != generation || !text.equals(this.at$source)) {
            // Single characters are left as they are.
            String translated = text.length() < 2 ? null : engine.translate(text, AT$CONTENT, MaskProfile.PLAIN);
            // A null translation keeps the cache empty, so the vanilla contents are returned.
            this.at$translated = translated == null ? null : PlainTextContents.create(translated);
            this.at$source = text;
            this.at$generation = generation;
        }
        // Without setReturnValue the callback does not cancel, and vanilla returns the original
        // contents.
        if (this.at$translated != null) {
            cir.setReturnValue(this.at$translated);
        }
    }
}
