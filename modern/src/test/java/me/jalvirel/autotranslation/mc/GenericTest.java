/*
 * Starts the engine once for the whole class in tr_tr against a FakeOpenAiServer, with a resource
 * pack that supplies tr_tr text for one autotranslation key, and with OtherModScreen open. Each
 * test creates an empty subclass of a mixin, sets the mixin's fields through Client.set, calls its
 * handler with a CallbackInfo or CallbackInfoReturnable built by hand, and reads the result. The
 * tests share mc and its open screen, so a test that changes the screen puts OtherModScreen back.
 */
package me.jalvirel.autotranslation.mc;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import me.jalvirel.autotranslation.core.smoke.FakeOpenAiServer;
import me.jalvirel.autotranslation.engine.Engine;
import me.jalvirel.autotranslation.mc.generic.GenericLanguage;
import me.jalvirel.autotranslation.mc.mixin.generic.ClientLanguageMixin;
import me.jalvirel.autotranslation.mc.mixin.generic.MutableComponentMixin;
import me.jalvirel.autotranslation.mc.mixin.generic.TranslatableContentsMixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.PlainTextContents;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import smoketest.OtherModScreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The generic mixins' handlers, on instances of small subclasses, with the engine in tr_tr. */
class GenericTest {
    static class Literal extends MutableComponentMixin {
    }

    static class Value extends ClientLanguageMixin {
    }

    static class Translatable extends TranslatableContentsMixin {
    }

    @TempDir
    static Path game;
    static FakeOpenAiServer server;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        server = new FakeOpenAiServer();
        Path lang = Files.createDirectories(game.resolve("resourcepacks/turkish/assets/autotranslation/lang"));
        // This pack entry localizes "autotranslation.smoke.sample" for tr_tr; the second test
        // relies on it.
        Files.write(lang.resolve("tr_tr.json"), "{\"autotranslation.smoke.sample\": \"Sandığı aç.\"}".getBytes(StandardCharsets.UTF_8));
        mc = Client.start(game, "tr_tr", "http://127.0.0.1:" + server.port());
        // The literal handler's result depends on the open screen, and this one lets it translate.
        mc.setScreen(new OtherModScreen());
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** Reads a literal through the handler; null when vanilla's contents are kept. */
    private static ComponentContents literal(Literal component) {
        // The returnable is cancellable, so the handler can set a return value; if it sets none,
        // getReturnValue gives null.
        CallbackInfoReturnable<ComponentContents> cir = new CallbackInfoReturnable<>("getContents", true);
        Client.call(component, "at$translateLiteral", cir);
        return cir.getReturnValue();
    }

    @Test
    void literalComesBackTranslatedExceptOnListedScreens() throws Exception {
        Literal component = new Literal();
        Client.set(component, MutableComponentMixin.class, "contents", PlainTextContents.create("Open the door"));
        // Client.await ticks until the handler supplies new contents.
        ComponentContents translated = Client.await(mc, () -> literal(component));
        assertEquals("TR| Open the door", ((PlainTextContents) translated).text());

        // With TitleScreen open, the handler leaves vanilla's contents alone and literal returns
        // null.
        mc.setScreen(new TitleScreen());
        assertNull(literal(component));
        // OtherModScreen goes back because the other tests share mc.
        mc.setScreen(new OtherModScreen());
    }

    @Test
    void languageValueComesBackTranslatedUnlessAlreadyLocalized() throws Exception {
        Value language = new Value();
        String translated = Client.await(mc, () -> {
            // The returnable starts with the English value, so an unchanged value means no
            // translation yet and await keeps ticking.
            CallbackInfoReturnable<String> cir = new CallbackInfoReturnable<>("getOrDefault", true, "Close the door");
            // The handler gets "test.close" as its first two arguments, followed by the
            // returnable.
            Client.call(language, "at$translateValue", "test.close", "test.close", cir);
            return "Close the door".equals(cir.getReturnValue()) ? null : cir.getReturnValue();
        });
        assertEquals("TR| Close the door", translated);

        // The key is localized by the resource pack: syncIfNeeded finds it and leaves it alone.
        Client.await(mc, () -> ((Set<?>) Client.get(null, GenericLanguage.class, "localizedKeys"))
                .contains("autotranslation.smoke.sample") ? true : null);
        // A null result means GenericLanguage gives no translation for a key that the pack already
        // localizes.
        assertNull(GenericLanguage.translate("autotranslation.smoke.sample", "Open the chest and collect the shiny gems."));
    }

    @Test
    void translatableDecomposesAgainOnANewGeneration() throws Exception {
        Translatable contents = new Translatable();
        Engine engine = Engine.get();
        // A non-null decomposedWith marks contents already split against that Language instance.
        Client.set(contents, TranslatableContentsMixin.class, "decomposedWith", Language.getInstance());
        Client.call(contents, "at$refreshOnTranslationArrival", new CallbackInfo("decompose", false));
        // The first call clears the field, so the contents will be decomposed again.
        assertNull(Client.get(contents, TranslatableContentsMixin.class, "decomposedWith"));

        Client.set(contents, TranslatableContentsMixin.class, "decomposedWith", Language.getInstance());
        Client.call(contents, "at$refreshOnTranslationArrival", new CallbackInfo("decompose", false));
        // A second call with no new translation in between leaves the field set.
        assertNotNull(Client.get(contents, TranslatableContentsMixin.class, "decomposedWith"));

        // A new arrival starts a new generation, so the next call below clears the field again.
        engine.onTranslationArrived();
        Client.call(contents, "at$refreshOnTranslationArrival", new CallbackInfo("decompose", false));
        assertNull(Client.get(contents, TranslatableContentsMixin.class, "decomposedWith"));
    }
}
