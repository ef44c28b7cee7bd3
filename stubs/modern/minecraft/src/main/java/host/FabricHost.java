// Stand-in host for Fabric Loader on Minecraft 26.1.2, doing the loader's part and no more: it
// starts the client entrypoints named in each fabric.mod.json on the class path, then runs the
// tick loop. There is no Mixin weaving here, so each tick it calls ClientTicks.run(), which the
// mod's tick mixin adds to the end of Minecraft.tick.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.nio.file.Paths;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class FabricHost {
    private FabricHost() {
    }

    public static void main(String[] args) throws Exception {
        Minecraft mc = GameLoop.client(args, "FabricHost");
        new FabricLoader(Paths.get(args[0]));
        for (String descriptor : ModFiles.find(ModFiles.FABRIC).values()) {
            JsonObject entrypoints = JsonParser.parseString(descriptor).getAsJsonObject().getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                Class<?> type = Class.forName(entry.getAsString());
                ((ClientModInitializer) type.getConstructor().newInstance()).onInitializeClient();
            }
        }
        Method tickMixin = Class.forName("me.jalvirel.autotranslation.mc.fabric.ClientTicks").getMethod("run");
        GameLoop.run(mc, args, () -> tickMixin.invoke(null));
    }
}
