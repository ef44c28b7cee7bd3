/*
 * Cuts text into consecutive pieces of at most max(200, maxChars) characters and keeps each
 * piece's trailing whitespace apart from its text. split walks the input window by window and asks
 * findCut for a break point whenever a window stops short of the end. Joining every piece's text
 * and trailingWhitespace in order rebuilds the input exactly.
 */
package me.jalvirel.autotranslation.core.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class TextChunker {
    /**
     * Text may start with whitespace but never ends with it; text is empty only for a leading
     * whitespace-only chunk or for empty input.
     */
    public static final class Piece {
        private final String text;
        private final String trailingWhitespace;

        public Piece(String text, String trailingWhitespace) {
            this.text = text;
            this.trailingWhitespace = trailingWhitespace;
        }

        public String text() { return text; }

        public String trailingWhitespace() { return trailingWhitespace; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Piece that = (Piece) o;
            return Objects.equals(text, that.text)
                    && Objects.equals(trailingWhitespace, that.trailingWhitespace);
        }

        @Override
        public int hashCode() {
            return Objects.hash(text, trailingWhitespace);
        }

        @Override
        public String toString() {
            return "Piece[text=" + text + ", trailingWhitespace=" + trailingWhitespace + "]";
        }
    }

    private TextChunker() {
    }

    public static List<Piece> split(String text, int maxChars) {
        List<Piece> pieces = new ArrayList<>();
        // The floor of 200 keeps findCut's search at least 66 characters past start, so every cut
        // moves forward; e.g. maxChars 50 still gives 200-character windows.
        int max = Math.max(200, maxChars);
        int length = text.length();
        int start = 0;

        while (start < length) {
            int end = Math.min(length, start + max);
            // The last window takes everything that is left, with no cut search.
            if (end < length) {
                end = findCut(text, start, end);
            }
            int textEnd = end;
            while (textEnd > start && Character.isWhitespace(text.charAt(textEnd - 1))) {
                textEnd--;
            }
            if (textEnd == start) {
                // whitespace-only chunk: attach it to the previous piece
                if (!pieces.isEmpty()) {
                    Piece last = pieces.remove(pieces.size() - 1);
                    pieces.add(new Piece(last.text(), last.trailingWhitespace() + text.substring(start, end)));
                } else {
                    // A whitespace-only first chunk becomes a piece with empty text.
                    pieces.add(new Piece("", text.substring(start, end)));
                }
            } else {
                pieces.add(new Piece(text.substring(start, textEnd), text.substring(textEnd, end)));
            }
            start = end;
        }

        // Empty input still returns one piece, so callers always get at least one.
        if (pieces.isEmpty()) {
            pieces.add(new Piece("", ""));
        }
        return pieces;
    }

    // Cut point within the last two thirds of the window: after a newline, then after a
    // sentence end, then after any whitespace, else before an unclosed "[[" marker.
    private static int findCut(String text, int start, int limit) {
        // E.g. start 0 and limit 300 give min 100, so each scan tries cuts from 300 down to 101.
        int min = start + (limit - start) / 3;
        for (int i = limit; i > min; i--) {
            if (text.charAt(i - 1) == '\n') return i;
        }
        for (int i = limit; i > min; i--) {
            char c = text.charAt(i - 1);
            // The i - 2 >= start check keeps the look-back inside the window; for "Done. Next" the
            // cut falls after the space, which becomes trailing whitespace.
            if (Character.isWhitespace(c) && i - 2 >= start) {
                char before = text.charAt(i - 2);
                if (before == '.' || before == '!' || before == '?' || before == '\u3002') {
                    return i;
                }
            }
        }
        for (int i = limit; i > min; i--) {
            if (Character.isWhitespace(text.charAt(i - 1))) return i;
        }
        // This finds the last "[[" starting before limit and the first "]]" at or after it; if
        // that pair does not close inside the window, the cut goes before "[[" so the marker moves
        // to the next piece.
        int open = text.lastIndexOf("[[", limit - 1);
        int close = text.indexOf("]]", Math.max(open, start));
        if (open >= start && open < limit && (close < 0 || close + 2 > limit) && open > min) {
            return open;
        }
        // Hard cut at the window end, which may split a word.
        return limit;
    }

}
