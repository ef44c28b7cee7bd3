/*
 * Hooks a quest's subtitle and description getters so they return translated text from
 * FtbQuestsSupport when support is enabled and the raw text is non-empty. Each getter caches its
 * last result per quest. The cache stores the raw input the result came from and the
 * TranslationRuntime generation it was built under, and is rebuilt only when either of these
 * changes. When the cached result is null, the original getter runs unchanged. The shadowed raw
 * fields are only read here, never written.
 */
package me.jalvirel.autotranslation.forge.mixin.compat.ftbquests;

import dev.ftb.mods.ftbquests.quest.Quest;

import java.util.List;

import me.jalvirel.autotranslation.forge.tr.ftb.FtbQuestsSupport;
import me.jalvirel.autotranslation.tr.TranslationRuntime;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(Quest.class)
public abstract class QuestMixin {
    @Shadow
    private String rawSubtitle;

    @Shadow
    @Final
    private List<String> rawDescription;

    @Unique
    private Component at$subtitle;

    @Unique
    private String at$subtitleRaw;

    /**
     * Starts at -1 so the first call always rebuilds, unless the runtime generation is itself -1.
     */
    @Unique
    private long at$subtitleGeneration = -1L;

    @Unique
    private List<Component> at$description;

    @Unique
    private List<String> at$descriptionRaw;

    @Unique
    private long at$descriptionGeneration = -1L;

    @Inject(method = "getSubtitle", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void at$translateSubtitle(CallbackInfoReturnable<Component> cir) {
        String raw = this.rawSubtitle;
        if (raw == null || raw.isEmpty() || !FtbQuestsSupport.enabled()) {
            return;
        }
        long generation = TranslationRuntime.generation();
        // A null result is cached like any other, so a failed lookup is not retried until the
        // generation moves on or the subtitle text changes.
        if (this.at$subtitleGeneration != generation || !raw.equals(this.at$subtitleRaw)) {
            this.at$subtitle = FtbQuestsSupport.subtitle((Quest) (Object) this, raw);
            this.at$subtitleRaw = raw;
            this.at$subtitleGeneration = generation;
        }
        if (this.at$subtitle != null) {
            cir.setReturnValue(this.at$subtitle);
        }
    }

    @Inject(method = "getDescription", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void at$translateDescription(CallbackInfoReturnable<List<Component>> cir) {
        // rawDescription is read without a null check; an empty list falls through to the original
        // getter.
        if (this.rawDescription.isEmpty() || !FtbQuestsSupport.enabled()) {
            return;
        }
        long generation = TranslationRuntime.generation();
        if (this.at$descriptionGeneration != generation || !this.rawDescription.equals(this.at$descriptionRaw)) {
            this.at$description = FtbQuestsSupport.description((Quest) (Object) this, this.rawDescription);
            // Stores a snapshot because rawDescription can be edited in place; keeping the live
            // reference would make the equals check above pass even after edits.
            this.at$descriptionRaw = List.copyOf(this.rawDescription);
            this.at$descriptionGeneration = generation;
        }
        if (this.at$description != null) {
            cir.setReturnValue(this.at$description);
        }
    }
}
