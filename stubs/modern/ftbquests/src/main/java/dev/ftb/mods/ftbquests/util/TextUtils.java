// Stand-in for FTB Quests' rich-text parser: &-colour codes start a coloured span and &r ends it;
// each span becomes a sibling of an empty root component. A backslash escapes the next character,
// and a backslash, 'u' and four hex digits is a character by its code; a malformed one is an error.
package dev.ftb.mods.ftbquests.util;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

public class TextUtils {
    public static Component parseRawText(String text, HolderLookup.Provider lookup) {
        MutableComponent root = Component.literal("");
        Style style = Style.EMPTY;
        StringBuilder span = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\\' && i + 1 < text.length()) {
                if (text.charAt(++i) != 'u') {
                    span.append(text.charAt(i));
                    continue;
                }
                if (i + 5 > text.length()) throw new IllegalArgumentException("Malformed \\u escape");
                span.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                i += 4;
                continue;
            }
            ChatFormatting format = text.charAt(i) == '&' && i + 1 < text.length() ? ChatFormatting.getByCode(text.charAt(i + 1)) : null;
            if (format == null) {
                span.append(text.charAt(i));
                continue;
            }
            append(root, span, style);
            style = Style.EMPTY.withColor(TextColor.fromLegacyFormat(format));
            i++;
        }
        append(root, span, style);
        return root;
    }

    private static void append(MutableComponent root, StringBuilder span, Style style) {
        if (span.length() == 0) return;
        root.append(Component.literal(span.toString()).setStyle(style));
        span.setLength(0);
    }
}
