package me.jalvirel.autotranslation.mc;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Component helpers shared by the mod's integrations. */
public final class Texts {
    private Texts() {
    }

    /** A literal text component that can be styled and appended to. */
    public static MutableComponent literal(String text) {
        return Component.literal(text);
    }

    /** True when the component's own contents are plain literal text or a translation key. */
    public static boolean isSimple(Component text) {
        // Read once: with the generic mixin woven, each getContents call runs the literal hook.
        ComponentContents contents = text.getContents();
        return contents instanceof PlainTextContents || contents instanceof TranslatableContents;
    }
}
