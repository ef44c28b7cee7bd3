// Stand-in for Minecraft 26.1.2's TranslatableContents: a language key, looked up again only when
// the language it was last decomposed with is no longer the current one.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private Language decomposedWith;
    private String decomposed;

    public TranslatableContents(String key) {
        this.key = key;
    }

    private void decompose() {
        Language language = Language.getInstance();
        if (language == decomposedWith) return;
        decomposedWith = language;
        decomposed = language.getOrDefault(key);
    }

    @Override
    public String text() {
        decompose();
        return decomposed;
    }
}
