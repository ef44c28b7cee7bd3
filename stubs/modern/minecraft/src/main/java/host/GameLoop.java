// Part of the stand-in hosts: the client and its tick loop, 20 ticks a second with the title
// screen up, until the mod calls Minecraft.stop() or the tick limit is reached.
package host;

import java.nio.file.Paths;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

final class GameLoop {
    interface Tick {
        void run() throws Exception;
    }

    private GameLoop() {
    }

    static void usage(String[] args, String host) {
        if (args.length < 2) {
            System.err.println("Usage: java -cp <mod jar and libraries> host." + host
                    + " <game folder> <language, e.g. tr_tr> [tick limit, default 2400]");
            System.exit(2);
        }
    }

    static Minecraft client(String[] args) {
        return new Minecraft(Paths.get(args[0]), args[1]);
    }

    static void run(Minecraft mc, String[] args, Tick tick) throws Exception {
        int limit = args.length > 2 ? Integer.parseInt(args[2]) : 2400;
        mc.setScreen(new TitleScreen());
        int ticks = 0;
        while (mc.isRunning() && ticks < limit) {
            mc.tick();
            tick.run();
            ticks++;
            Thread.sleep(50);
        }
        System.out.println("Client " + (mc.isRunning() ? "reached its tick limit" : "stopped") + " after " + ticks + " ticks");
        System.exit(0);
    }
}
