/*
 * Makes a quest's subtitle and description getters return translated text when FTB Quests support
 * is enabled and the raw text is non-empty. Otherwise the original getter runs. Each injection
 * keeps a cache on the quest: the last translation, the raw input it came from, and the engine
 * generation it was built under. The cache is rebuilt only when the generation or the raw text
 * changes. A null result is cached as well, so the original getter keeps running until one of
 * those two changes.
 */
package me.jalvirel.autotranslation.mc.mixin.ftb;

import dev.ftb.mods.ftbquests.quest.Quest;

import java.util.ArrayList;
import java.util.List;

import me.jalvirel.autotranslation.engine.Engine;
import me.jalvirel.autotranslation.mc.ftb.FtbQuestsSupport;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(Quest.class)
public abstract class QuestMixin {

    @Unique private Component at$subtitle;
    @Unique private String at$subtitleRaw;
    /**
     * Starting at -1 makes the first call miss the cache, unless the engine generation is itself
     * -1.
     */
    @Unique private long at$subtitleGeneration = -1L;

    @Unique private List<Component> at$description;
    @Unique private List<String> at$descriptionRaw;
    @Unique private long at$descriptionGeneration = -1L;

    @Inject(method = "getSubtitle", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void at$translateSubtitle(CallbackInfoReturnable<Component> cir) {
        var self = (dev.ftb.mods.ftbquests.quest.Quest) (Object) this;
        var raw = self.getRawSubtitle();
        // Returning without setting a value lets the original getter run and leaves the cache as
        // it was.
        if (raw == null || raw.isEmpty() || !FtbQuestsSupport.enabled()) return;
        var generation = Engine.get().generation();
        // For example, if the engine generation moves from 3 to 4, the entry is rebuilt even
        // though the raw subtitle is the same.
        if (at$subtitleGeneration != generation || !raw.equals(at$subtitleRaw)) {
            at$subtitle = FtbQuestsSupport.subtitle(self, raw);
            at$subtitleRaw = raw;
            at$subtitleGeneration = generation;
        }
        // A null translation means none is available yet, so the original getter supplies the
        // subtitle.
        if (at$subtitle != null) cir.setReturnValue(at$subtitle);
    }

    @Inject(method = "getDescription", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void at$translateDescription(CallbackInfoReturnable<List<Component>> cir) {
        var self = (dev.ftb.mods.ftbquests.quest.Quest) (Object) this;
        var raw = self.getRawDescription();
        if (raw == null || raw.isEmpty() || !FtbQuestsSupport.enabled()) return;
        var generation = Engine.get().generation();
        if (at$descriptionGeneration != generation || !raw.equals(at$descriptionRaw)) {
            at$description = FtbQuestsSupport.description(self, raw);
            // A copy is stored because the quest's list may be changed in place later; a stored
            // reference to that same list would then always compare equal and hide the change.
            at$descriptionRaw = new ArrayList<>(raw);
            at$descriptionGeneration = generation;
        }
        if (at$description != null) cir.setReturnValue(at$description);
    }
}
