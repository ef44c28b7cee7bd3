// Stand-in for Patchouli's page text parser: splits the markup into its $(...) commands and the
// text between them. Nothing is laid out.
package vazkii.patchouli.client.book.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

import vazkii.patchouli.common.book.Book;

public class BookTextParser {
    private static final Pattern COMMAND = Pattern.compile("\\$\\([^)]*\\)");

    private final Book book;

    public BookTextParser(Book book) {
        this.book = book;
    }

    public List<String> parse(Component text) {
        List<String> parts = new ArrayList<>();
        String markup = text.getString();
        Matcher m = COMMAND.matcher(markup);
        int start = 0;
        while (m.find()) {
            if (m.start() > start) parts.add(markup.substring(start, m.start()));
            parts.add(m.group());
            start = m.end();
        }
        if (start < markup.length()) parts.add(markup.substring(start));
        return parts;
    }
}
