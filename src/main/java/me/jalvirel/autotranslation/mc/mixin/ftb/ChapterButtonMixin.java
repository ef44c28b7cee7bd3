package me.jalvirel.autotranslation.mc.mixin.ftb;

import dev.ftb.mods.ftbquests.quest.Chapter;

import java.util.List;

import me.jalvirel.autotranslation.mc.ftb.FtbQuestsSupport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** The chapter list's buttons show the chapter subtitle through {@link FtbQuestsSupport#chapterSubtitle}. */
@Pseudo
@Mixin(targets = "dev.ftb.mods.ftbquests.client.gui.quests.ChapterPanel$ChapterButton")
public abstract class ChapterButtonMixin {
    @Redirect(method = "<init>", at = @At(value = "INVOKE",
            target = "Ldev/ftb/mods/ftbquests/quest/Chapter;getRawSubtitle()Ljava/util/List;"), remap = false, require = 0)
    private List<String> at$translateChapterSubtitle(Chapter chapter) {
        return FtbQuestsSupport.chapterSubtitle(chapter, chapter.getRawSubtitle());
    }
}
