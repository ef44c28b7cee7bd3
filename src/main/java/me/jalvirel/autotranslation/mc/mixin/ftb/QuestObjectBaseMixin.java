/*
 * Replaces the result of getTitle for any quest object with a cached translation from FTB Quests
 * support. The translation is rebuilt only when the engine generation or the raw title changes.
 * When the raw title is null or empty, when support is disabled, or when the translation is null,
 * the original getter runs.
 */
package me.jalvirel.autotranslation.mc.mixin.ftb;

import dev.ftb.mods.ftbquests.quest.QuestObjectBase;

import me.jalvirel.autotranslation.engine.Engine;
import me.jalvirel.autotranslation.mc.ftb.FtbQuestsSupport;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** QuestObjectBase.getTitle — returns the translated title of any quest object while
    the raw title field stays untouched. */
@Pseudo
@Mixin(QuestObjectBase.class)
public abstract class QuestObjectBaseMixin {

    @Unique private Component at$title;
    @Unique private String at$titleRaw;
    /**
     * Set to -1 so the first call always computes a translation, unless the engine generation is
     * also -1.
     */
    @Unique private long at$titleGeneration = -1L;

    @Inject(method = "getTitle", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void at$translateTitle(CallbackInfoReturnable<Component> cir) {
        var self = (dev.ftb.mods.ftbquests.quest.QuestObjectBase) (Object) this;
        var raw = self.getRawTitle();
        if (raw == null || raw.isEmpty() || !FtbQuestsSupport.enabled()) return;
        var generation = Engine.get().generation();
        // A changed raw title invalidates the entry even within the same generation, so editing a
        // title shows the new text at once.
        if (at$titleGeneration != generation || !raw.equals(at$titleRaw)) {
            at$title = FtbQuestsSupport.title(self, raw);
            at$titleRaw = raw;
            at$titleGeneration = generation;
        }
        // A null result leaves the original getter in charge.
        if (at$title != null) cir.setReturnValue(at$title);
    }
}
