package me.jalvirel.autotranslation.mc;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Component helpers shared by the mod's integrations. */
public final class Texts {
    private Texts() {
    }

    /** A literal text component that can be styled and appended to. */
    public static MutableComponent literal(String text) {
        return Component.literal(text);
    }
}
