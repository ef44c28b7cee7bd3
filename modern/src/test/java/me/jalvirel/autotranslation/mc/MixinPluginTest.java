package me.jalvirel.autotranslation.mc;

import java.nio.file.Path;

import me.jalvirel.autotranslation.mc.plugin.OptionalModsMixinPlugin;

import net.neoforged.fml.loading.LoadingModList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The optional-mod mixins apply only with their mod loaded (its own JVM: no loader has started yet). */
class MixinPluginTest {
    @Test
    void pluginAppliesModMixinsOnlyWithTheirModLoaded(@TempDir Path game) {
        OptionalModsMixinPlugin plugin = new OptionalModsMixinPlugin();
        String ftb = "me.jalvirel.autotranslation.mc.mixin.ftb.QuestMixin";
        String patchouli = "me.jalvirel.autotranslation.mc.mixin.patchouli.BookEntryMixin";
        // No loader knows the mods yet.
        assertFalse(plugin.shouldApplyMixin("dev.ftb.mods.ftbquests.quest.Quest", ftb));
        assertFalse(plugin.shouldApplyMixin("vazkii.patchouli.client.book.BookEntry", patchouli));

        // NeoForge's list, asked when Fabric Loader is not there.
        new LoadingModList();
        assertTrue(plugin.shouldApplyMixin("dev.ftb.mods.ftbquests.quest.Quest", ftb));
        assertTrue(plugin.shouldApplyMixin("vazkii.patchouli.client.book.BookEntry", patchouli));

        new net.fabricmc.loader.api.FabricLoader(game);
        assertTrue(plugin.shouldApplyMixin("dev.ftb.mods.ftbquests.quest.Quest", ftb));
        assertTrue(plugin.shouldApplyMixin("vazkii.patchouli.client.book.BookEntry", patchouli));
        assertTrue(plugin.shouldApplyMixin("net.minecraft.network.chat.MutableComponent", "me.jalvirel.autotranslation.mc.mixin.generic.MutableComponentMixin"));
    }
}
