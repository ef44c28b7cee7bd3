// Stand-in host for NeoForge on Minecraft 26.1.2, doing the loader's part and no more: it applies
// the [[mixins]] configs of each META-INF/neoforge.mods.toml on the class path, finds the @Mod
// classes for the client in those mod files, constructs them with a mod event bus and a container,
// then runs the tick loop, posting ClientTickEvent.Post on NeoForge.EVENT_BUS after each tick.
package host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class NeoForgeHost {
    /** The config key of a [[mixins]] entry. */
    private static final Pattern MIXIN_CONFIG = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"");

    private NeoForgeHost() {
    }

    public static void main(String[] args) throws Exception {
        GameLoop.usage(args, "NeoForgeHost");
        FMLPaths.loadAbsolutePaths(Paths.get(args[0]));
        new LoadingModList();
        List<String> configs = new ArrayList<>();
        for (String descriptor : ModFiles.find(ModFiles.NEOFORGE).values()) {
            for (Matcher m = MIXIN_CONFIG.matcher(descriptor); m.find(); ) configs.add(m.group(1));
        }
        Weaving.run(configs, NeoForgeHost.class, args);
    }

    /** The game side, in the class loader that applies the mixins. */
    public static void game(String[] args) throws Exception {
        Minecraft mc = GameLoop.client(args);
        for (Path root : ModFiles.find(ModFiles.NEOFORGE).keySet()) {
            List<Path> classes;
            try (Stream<Path> files = Files.walk(root)) {
                classes = files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
            }
            for (Path file : classes) {
                String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type;
                try {
                    type = Class.forName(name, false, NeoForgeHost.class.getClassLoader());
                } catch (LinkageError | ClassNotFoundException e) {
                    continue; // needs a class this run does not have
                }
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && Arrays.asList(mod.dist()).contains(Dist.CLIENT)) {
                    type.getConstructor(IEventBus.class, ModContainer.class)
                            .newInstance(BusBuilder.builder().build(), new ModContainer(mod.value()));
                }
            }
        }
        GameLoop.run(mc, args, () -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()));
    }
}
