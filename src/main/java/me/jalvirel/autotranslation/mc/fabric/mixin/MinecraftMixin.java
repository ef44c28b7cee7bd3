package me.jalvirel.autotranslation.mc.fabric.mixin;

import me.jalvirel.autotranslation.mc.fabric.ClientTicks;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fabric has no client tick event of its own here, so the registered tick tasks run at the end of
 * each client tick. Only fabric.mod.json names this mixin's config: NeoForge ticks through
 * ClientTickEvent.Post, and applying it there would tick twice.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void at$runClientTicks(CallbackInfo ci) {
        ClientTicks.run();
    }
}
