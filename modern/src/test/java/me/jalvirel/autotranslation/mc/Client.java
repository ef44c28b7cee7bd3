package me.jalvirel.autotranslation.mc;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import me.jalvirel.autotranslation.Support;
import me.jalvirel.autotranslation.mc.fabric.ClientTicks;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/** A stand-in client with the mod started the Fabric way, and reflective access to mixin handlers. */
final class Client {
    private Client() {
    }

    /** Starts the mod in {@code game} for {@code language}, with the translation service at {@code base}. */
    static Minecraft start(Path game, String language, String base) throws Exception {
        Path dir = game.resolve("AutoTranslation");
        Files.createDirectories(dir);
        Files.write(dir.resolve("settings.json"), new Gson().toJson(Support.custom(base)).getBytes(StandardCharsets.UTF_8));
        Support.writeKey(dir, "sk-test-0123456789");
        FabricLoader loader = new FabricLoader(game);
        Minecraft mc = new Minecraft(game, language);
        ClientInit.init(game, loader::isModLoaded, ClientTicks::add);
        return mc;
    }

    /** One client tick, with the tick mixin's call. */
    static void tick(Minecraft mc) {
        mc.tick();
        ClientTicks.run();
        Support.sleep(5);
    }

    /** Ticks until the value is non-null. */
    static <T> T await(Minecraft mc, Supplier<T> value) {
        return Support.await(() -> {
            tick(mc);
            return value.get();
        });
    }

    /** Calls a private method (a mixin handler) of the target's class or a superclass. */
    static Object call(Object target, String name, Object... args) {
        try {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(name)) {
                        method.setAccessible(true);
                        return method.invoke(target, args);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, Class<?> owner, String name, Object value) {
        try {
            field(owner, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(Object target, Class<?> owner, String name) {
        try {
            return field(owner, name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }
}
