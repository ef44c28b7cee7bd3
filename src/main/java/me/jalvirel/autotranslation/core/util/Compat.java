package me.jalvirel.autotranslation.core.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Java 8 stand-ins for the newer library calls the core uses (String.isBlank, List.of,
 * Files.readString, ...), so the same classes run on the old game's Java too.
 */
public final class Compat {
    private Compat() {
    }

    /** True for an empty string or one of whitespace only. */
    public static boolean isBlank(String text) {
        return strip(text).isEmpty();
    }

    /** Removes leading and trailing whitespace as {@link Character#isWhitespace(int)} sees it. */
    public static String strip(String text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.codePointAt(start))) {
            start += Character.charCount(text.codePointAt(start));
        }
        while (end > start && Character.isWhitespace(text.codePointBefore(end))) {
            end -= Character.charCount(text.codePointBefore(end));
        }
        return text.substring(start, end);
    }

    /** An unmodifiable copy of the items. */
    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return listCopyOf(Arrays.asList(items));
    }

    /** An unmodifiable copy; later changes to the source do not show through. */
    public static <T> List<T> listCopyOf(Collection<? extends T> items) {
        return Collections.unmodifiableList(new ArrayList<T>(items));
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... items) {
        return setCopyOf(Arrays.asList(items));
    }

    public static <T> Set<T> setCopyOf(Collection<? extends T> items) {
        return Collections.unmodifiableSet(new LinkedHashSet<T>(items));
    }

    public static <K, V> Map<K, V> mapOf() {
        return Collections.emptyMap();
    }

    public static <K, V> Map<K, V> mapOf(K k1, V v1, K k2, V v2, K k3, V v3,
                                         K k4, V v4, K k5, V v5, K k6, V v6) {
        Map<K, V> map = new LinkedHashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        map.put(k5, v5);
        map.put(k6, v6);
        return Collections.unmodifiableMap(map);
    }

    /** Parses JSON; malformed input throws a RuntimeException. */
    @SuppressWarnings("deprecation")
    public static JsonElement parseJson(String json) {
        // The instance method exists in old and new Gson alike.
        return new JsonParser().parse(json);
    }

    public static String readString(Path file) throws IOException {
        return readString(file, StandardCharsets.UTF_8);
    }

    public static String readString(Path file, Charset charset) throws IOException {
        return new String(Files.readAllBytes(file), charset);
    }

    /** Without options the file is created or truncated, as {@link Files#write} does. */
    public static void writeString(Path file, CharSequence text, Charset charset, OpenOption... options)
            throws IOException {
        Files.write(file, text.toString().getBytes(charset), options);
    }

    /** Lower-case hex, two characters a byte. */
    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }
}
