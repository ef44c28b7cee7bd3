// Stand-in host, game side: what Forge 1.12.2 and the client do once the classes load through the
// transformers. Starts the client with the title screen, constructs the @Mod classes, calls their
// pre-initialisation with <game>/config, then posts the END client tick each 50 ms until the game
// is shut down or the tick limit is reached.
package host;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class ClientLoop {
    private ClientLoop() {
    }

    public static void run(File game, String language, List<File> modJars, List<String> modClasses, int tickLimit)
            throws Exception {
        // The mod jars, then the game folder's resources/ folder, which wins over them.
        List<Path> packs = new ArrayList<>();
        for (File jar : modJars) {
            packs.add(jar.toPath());
        }
        File resources = new File(game, "resources");
        if (resources.isDirectory()) {
            packs.add(resources.toPath());
        }
        Minecraft mc = new Minecraft(game, language, packs);

        List<Class<?>> classes = new ArrayList<>();
        for (String name : modClasses) {
            Class<?> modClass = Class.forName(name);
            Loader.addMod(modClass.getAnnotation(Mod.class).modid());
            classes.add(modClass);
        }
        File config = new File(game, "config");
        config.mkdirs();
        FMLPreInitializationEvent preInit = new FMLPreInitializationEvent(config);
        for (Class<?> modClass : classes) {
            Object mod = modClass.getDeclaredConstructor().newInstance();
            for (Method method : modClass.getMethods()) {
                if (method.isAnnotationPresent(Mod.EventHandler.class)
                        && method.getParameterTypes()[0] == FMLPreInitializationEvent.class) {
                    method.invoke(mod, preInit);
                }
            }
        }

        int tick = 0;
        while (mc.running && tick < tickLimit) {
            mc.runScheduledTasks();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            tick++;
            Thread.sleep(50);
        }
        System.out.println("[host] client stopped after " + tick + " ticks"
                + (mc.running ? " (tick limit)" : " (the game was shut down)"));
    }
}
