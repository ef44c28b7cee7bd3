// Stand-in for Minecraft 26.1.2's client: options, the current screen, a task queue run on each
// tick, the resource manager over the mod files and <game>/resourcepacks, and stop(). No renderer.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public Screen screen;
    /** The default 854 x 480 window at GUI scale 2. */
    private final Window window = new Window(427, 240);
    private final ResourceManager resourceManager;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public Minecraft(Path gameDir, String languageCode) {
        instance = this;
        options.languageCode = languageCode;
        resourceManager = new MultiPackResourceManager(gameDir.resolve("resourcepacks"));
        Language.inject(ClientLanguage.loadFrom(resourceManager, List.of("en_us", languageCode)));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Overlay getOverlay() {
        return null;
    }

    public Window getWindow() {
        return window;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Queues a task for the client thread; it runs on the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
