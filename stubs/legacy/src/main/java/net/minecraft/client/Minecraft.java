// Stand-in for Minecraft 1.12.2's net.minecraft.client.Minecraft (SRG names): the members legacy/
// calls, plus the constructor and runScheduledTasks that the stand-in host's client loop uses.
package net.minecraft.client;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.resources.I18n;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.Locale;
import net.minecraft.client.resources.PackResourceManager;
import net.minecraft.client.settings.GameSettings;

public class Minecraft {
    private static Minecraft instance;

    public GameSettings field_71474_y;
    public GuiScreen field_71462_r;
    public FontRenderer field_71466_p = new FontRenderer();
    public final int displayWidth = 854;
    public final int displayHeight = 480;
    /** False once the game is asked to shut down. */
    public volatile boolean running = true;

    private final IResourceManager resources;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** Starts the client: language files from the packs (later ones win), then the title screen. */
    public Minecraft(File gameDir, String language, List<Path> packs) throws IOException {
        instance = this;
        field_71474_y = new GameSettings(language);
        resources = new PackResourceManager(packs);
        Locale locale = new Locale();
        locale.load(resources, Arrays.asList("en_us", language));
        I18n.setLocale(locale);
        func_147108_a(new GuiMainMenu());
    }

    public static Minecraft func_71410_x() {
        return instance;
    }

    /** Queues a task for the client thread. */
    public ListenableFuture<Object> func_152344_a(Runnable task) {
        ListenableFutureTask<Object> future = ListenableFutureTask.create(task, null);
        tasks.add(future);
        return future;
    }

    /** Runs the queued tasks; called on the client thread once per tick. */
    public void runScheduledTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public IResourceManager func_110442_L() {
        return resources;
    }

    /** Shows a screen, laid out at the current scaled size. */
    public void func_147108_a(GuiScreen screen) {
        field_71462_r = screen;
        if (screen != null) {
            ScaledResolution res = new ScaledResolution(this);
            screen.func_146280_a(this, res.func_78326_a(), res.func_78328_b());
        }
    }

    /** Asks the game to shut down. */
    public void func_71400_g() {
        running = false;
    }
}
