// Stand-in for Minecraft 26.1.2's PlainTextContents: literal text.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record PlainTextContents(String text) implements ComponentContents {
    public static PlainTextContents create(String text) {
        return new PlainTextContents(text);
    }
}
