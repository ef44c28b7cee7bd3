package me.jalvirel.autotranslation.mc.mixin.dev;

import net.minecraft.util.math.vector.TransformationMatrix;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Adds the SRG-named methods to {@link TransformationMatrix} in the dev environment,
 * delegating to the vanilla implementations.
 */
@Mixin(value = TransformationMatrix.class, remap = false)
public abstract class TransformationDevMixin {
    /**
     * Never runs: Mixin redirects calls to the target's own method, and remap=false keeps this
     * name unchanged.
     */
    @Shadow
    private TransformationMatrix composeVanilla(TransformationMatrix transform) { throw new AssertionError(); }

    @Shadow
    private TransformationMatrix inverseVanilla() { throw new AssertionError(); }

    /**
     * Added to the target as public, so callers using the SRG name resolve here.
     */
    public TransformationMatrix func_227985_a_(TransformationMatrix other) {
        return composeVanilla(other);
    }

    public TransformationMatrix func_227987_b_() {
        return inverseVanilla();
    }
}
