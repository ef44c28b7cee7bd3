// Stand-in host for Fabric Loader on Minecraft 26.1.2, doing the loader's part and no more: it
// applies the mixin configs named in each fabric.mod.json on the class path, starts the client
// entrypoints named there, then runs the tick loop. The mod's tick mixin runs its tick tasks at the
// end of Minecraft.tick.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class FabricHost {
    private FabricHost() {
    }

    public static void main(String[] args) throws Exception {
        GameLoop.usage(args, "FabricHost");
        new FabricLoader(Paths.get(args[0]));
        List<String> configs = new ArrayList<>();
        for (String descriptor : ModFiles.find(ModFiles.FABRIC).values()) {
            JsonArray mixins = JsonParser.parseString(descriptor).getAsJsonObject().getAsJsonArray("mixins");
            if (mixins != null) for (JsonElement config : mixins) configs.add(config.getAsString());
        }
        Weaving.run(configs, FabricHost.class, args);
    }

    /** The game side, in the class loader that applies the mixins. */
    public static void game(String[] args) throws Exception {
        Minecraft mc = GameLoop.client(args);
        for (String descriptor : ModFiles.find(ModFiles.FABRIC).values()) {
            JsonObject entrypoints = JsonParser.parseString(descriptor).getAsJsonObject().getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                Class<?> type = Class.forName(entry.getAsString());
                ((ClientModInitializer) type.getConstructor().newInstance()).onInitializeClient();
            }
        }
        GameLoop.run(mc, args, () -> { });
    }
}
