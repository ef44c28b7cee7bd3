package me.jalvirel.autotranslation.mc.plugin;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Gates optional-mod mixins (FTB Quests, Patchouli) on the real mod list, decided
 * at Mixin configuration time, so each of them applies only when its mod is present.
 *
 * <p>The presence probe is reflection over the loader: on Fabric it uses
 * {@code FabricLoader.isModLoaded}; on NeoForge it asks {@code FMLLoader} (or
 * {@code LoadingModList}) for the loading mod list and probes
 * {@code getModFileById}. Mixins are grouped by package so each mod needs only
 * one rule — see {@link #shouldApplyMixin}.
 */
public final class OptionalModsMixinPlugin implements IMixinConfigPlugin {

    @Override public void onLoad(String mixinPackage) {}
    /**
     * Null means no refmap beyond the config's own.
     */
    @Override public String getRefMapperConfig() { return null; }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Matched by package segment, with dots on both sides so only that exact package counts. A
        // mixin outside these packages always applies.
        if (mixinClassName.contains(".mixin.ftb.")) return isModPresent("ftbquests");
        if (mixinClassName.contains(".mixin.patchouli.")) return isModPresent("patchouli");
        // Non-optional mixins always apply.
        return true;
    }

    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * Null adds no mixins beyond those listed in the config.
     */
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    /** True when a mod with the given id is loaded. */
    private static boolean isModPresent(String modId) {
        // When Fabric is present its answer is final and the NeoForge probes are never tried.
        Object fabric = fabricLoader();
        if (fabric != null) {
            try {
                // Any reflection failure, including a null result failing the unboxing, counts as
                // absent.
                return (Boolean) fabric.getClass().getMethod("isModLoaded", String.class).invoke(fabric, modId);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false;
            }
        }
        Object list = null;
        try {
            // On a non-NeoForge loader this throws ClassNotFoundException, which skips to the
            // LoadingModList fallback.
            Class<?> fmlLoader = Class.forName("net.neoforged.fml.loading.FMLLoader");
            try {
                // Lookup order is the instance accessor, then the static
                // FMLLoader.getLoadingModList, then LoadingModList.get.
                Object current = fmlLoader.getMethod("getCurrent").invoke(null);
                if (current != null) list = current.getClass().getMethod("getLoadingModList").invoke(current);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Fall back to the static FMLLoader accessor.
            }
            if (list == null) {
                list = fmlLoader.getMethod("getLoadingModList").invoke(null);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Fall back to LoadingModList below.
        }
        if (list == null) {
            try {
                Class<?> loadingModList = Class.forName("net.neoforged.fml.loading.LoadingModList");
                list = loadingModList.getMethod("get").invoke(null);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false;
            }
        }
        try {
            // A mod counts as present when it has a non-null mod file.
            return list != null && list.getClass().getMethod("getModFileById", String.class).invoke(list, modId) != null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private static Object fabricLoader() {
        try {
            return Class.forName("net.fabricmc.loader.api.FabricLoader").getMethod("getInstance").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }
}
