/*
 * Runs Transformer over the class bytes of each patch target found on the test classpath, defines
 * the result in a fresh child class loader and calls the patched method through reflection. An
 * engine is started in tr_tr against a FakeOpenAiServer, and translated() keeps calling each
 * method until its result begins with "TR| ". The test also loads a class patched under Locale's
 * name to check that the rewritten bytes verify and still return the key, and checks that a class
 * without the target method comes back as the same array.
 */
package me.jalvirel.autotranslation.legacy;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.jalvirel.autotranslation.Support;
import me.jalvirel.autotranslation.core.smoke.FakeOpenAiServer;
import me.jalvirel.autotranslation.engine.Engine;

import net.minecraft.client.Minecraft;

import smoketest.OtherModScreen;

import static me.jalvirel.autotranslation.Support.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/** Each patch, applied to the stand-in class's bytes, sends its text through the engine. */
class TransformerTest {
    @TempDir
    Path dir;

    @Test
    void eachPatchedClassShowsTheTranslationOnceItArrives() throws Exception {
        FakeOpenAiServer server = new FakeOpenAiServer();
        Support.writeKey(dir, "local-key");
        // Support.custom points the engine at the local server's port.
        Engine engine = Engine.start(Support.platform(dir, "tr_tr"), Support.custom("http://127.0.0.1:" + server.port()));
        try {
            // The font hooks translate on an allowed screen only.
            new Minecraft(dir.toFile(), "tr_tr", List.of()).func_147108_a(new OtherModScreen());

            Class<?> locale = patched("net.minecraft.client.resources.Locale");
            // The patched Locale's entries map is filled by reflection so translate finds an
            // English value for the key.
            Object table = locale.getConstructor().newInstance();
            ((Map<String, String>) field(locale, "entries").get(table)).put("item.lantern.name", "Brass Lantern");
            assertEquals("TR| Brass Lantern", translated(() -> locale.getMethod("translate", String.class)
                    .invoke(table, "item.lantern.name")));

            Object font = patched("net.minecraft.client.gui.FontRenderer").getConstructor().newInstance();
            // The wrap method returns a list of lines, and only its first element is checked.
            assertEquals("TR| Welcome back, brave explorer", translated(() -> ((List<?>) font.getClass()
                    .getMethod("func_78271_c", String.class, int.class).invoke(font, "Welcome back, brave explorer", 100000)).get(0)));

            Class<?> entryClass = patched("vazkii.patchouli.client.book.BookEntry");
            Object entry = entryClass.getConstructor().newInstance();
            field(entryClass, "name").set(entry, "Iron Age");
            assertEquals("TR| Iron Age", translated(() -> entryClass.getMethod("getName").invoke(entry)));

            Class<?> quests = patched("betterquesting.api2.utils.QuestTranslation");
            assertEquals("TR| Collect twelve iron ingots", translated(() -> quests.getMethod("translate", String.class, Object[].class)
                    .invoke(null, "Collect twelve iron ingots", new Object[0])));

            Class<?> ftb = patched("com.feed_the_beast.ftbquests.client.FTBQuestsClient");
            // The expected text has the & colour codes turned into section-sign codes around the
            // translated words.
            assertEquals("TR| Collect \u00a76Iron\u00a7r Ingots", translated(() -> ftb.getMethod("addI18nAndColors", String.class)
                    .invoke(null, "Collect &6Iron&r Ingots")));

            // A lookup that needs a single stack slot of its own still verifies once patched.
            Object echo = patched(Echo.class.getName(), "net.minecraft.client.resources.Locale").getConstructor().newInstance();
            // Defining and invoking the class makes the JVM verify the rewritten bytecode; echo
            // still hands back the key it was given.
            assertEquals("item.lantern.name", echo.getClass().getMethod("echo", String.class).invoke(echo, "item.lantern.name"));

            // A target class without the expected method comes back as it was.
            byte[] other = bytes("net.minecraft.client.gui.GuiScreen");
            // assertSame checks identity: the transformer must return the very array it was given,
            // not an equal copy.
            assertSame(other, new Transformer().transform("x", "betterquesting.api2.utils.QuestTranslation", other));
        } finally {
            // The engine is shut down before the server it talks to is closed.
            engine.shutdown();
            server.close();
        }
    }

    /** Polls the call until it shows a translation. */
    private static Object translated(Callable<Object> call) {
        // The lambda returns null while the text is untranslated, so Support.await keeps polling.
        return await(() -> {
            try {
                Object shown = call.call();
                // String.valueOf turns a null result into "null", which counts as not yet
                // translated instead of throwing.
                return String.valueOf(shown).startsWith("TR| ") ? shown : null;
            } catch (Exception e) {
                // Checked reflection errors are rethrown unchecked because the lambda cannot throw
                // them.
                throw new IllegalStateException(e);
            }
        });
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones.
        Field field = type.getDeclaredField(name);
        // setAccessible allows reading and writing private fields of the patched classes.
        field.setAccessible(true);
        return field;
    }

    private static byte[] bytes(String name) throws IOException {
        // The binary name maps to a resource path, e.g. net.minecraft.client.gui.GuiScreen to
        // /net/minecraft/client/gui/GuiScreen.class.
        try (InputStream in = TransformerTest.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    /**
     * Public and static so getConstructor() finds an implicit public no-argument constructor after
     * patching.
     */
    public static class Echo {
        public String echo(String key) {
            return key;
        }
    }

    private static Class<?> patched(String name) throws IOException {
        return patched(name, name);
    }

    /** The class defined afresh from its bytes as transformed under the name {@code as}. */
    private static Class<?> patched(String name, String as) throws IOException {
        // The bytes are read for name, while the transformer is told the class is named as, so its
        // patch rules follow that name.
        byte[] patched = new Transformer().transform(name, as, bytes(name));
        // A new loader per call defines the patched class apart from the copy the test's loader
        // already holds; the parent still resolves every other class.
        return new ClassLoader(TransformerTest.class.getClassLoader()) {
            Class<?> define() {
                // defineClass is protected, so an anonymous subclass exposes it through define().
                return defineClass(name, patched, 0, patched.length);
            }
        }.define();
    }
}
