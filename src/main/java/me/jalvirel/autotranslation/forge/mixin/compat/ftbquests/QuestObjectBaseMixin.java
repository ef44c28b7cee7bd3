/*
 * Hooks the title getter shared by FTB Quests objects so it returns a translated title when
 * FtbQuestsSupport is enabled and the raw title is non-empty. The translation is cached per object
 * along with the raw title and the TranslationRuntime generation it was made for, and is fetched
 * again only when one of them changes. A null result from FtbQuestsSupport.title lets the original
 * getter run.
 */
package me.jalvirel.autotranslation.forge.mixin.compat.ftbquests;

import dev.ftb.mods.ftbquests.quest.QuestObjectBase;

import me.jalvirel.autotranslation.forge.tr.ftb.FtbQuestsSupport;
import me.jalvirel.autotranslation.tr.TranslationRuntime;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(QuestObjectBase.class)
public abstract class QuestObjectBaseMixin {
    @Shadow
    protected String rawTitle;

    @Unique
    private Component at$title;

    @Unique
    private String at$titleRaw;

    @Unique
    private long at$titleGeneration = -1L;

    @Inject(method = "getTitle", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void at$translateTitle(CallbackInfoReturnable<Component> cir) {
        String raw = this.rawTitle;
        if (raw == null || raw.isEmpty() || !FtbQuestsSupport.enabled()) {
            return;
        }
        long generation = TranslationRuntime.generation();
        // Example: with generation 5 cached for "Collect Iron", a call under generation 6, or with
        // a different raw title, fetches again; a repeat under 5 with the same text reuses the
        // cached component.
        if (this.at$titleGeneration != generation || !raw.equals(this.at$titleRaw)) {
            this.at$title = FtbQuestsSupport.title((QuestObjectBase) (Object) this, raw);
            this.at$titleRaw = raw;
            this.at$titleGeneration = generation;
        }
        if (this.at$title != null) {
            // Returns a marked copy, leaving the cached title itself untouched
            cir.setReturnValue(FtbQuestsSupport.markTranslated(this.at$title.m_6881_()));
        }
    }
}
