/*
 * Defines the pack's file layout and the checks shared by the builder and the downloader. The
 * patterns validate language codes, shard names and hashes, and entries are split into
 * gzip-compressed JSON-lines shards keyed by the first hex digit of the source hash. encode writes
 * sorted {s, t} lines, and decode reads them back, skipping bad lines and capping the total
 * unpacked text. sha256 fingerprints shard bytes for the manifest, and readCapped bounds network
 * reads.
 */
package me.jalvirel.autotranslation.core.pack;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import me.jalvirel.autotranslation.core.util.Compat;

/**
 * The pack layout.
 *
 * <pre>
 * pack/v1/tr_tr/
 *   manifest.json        { format, language, count, shards:[{name,sha256,count}] }
 *   shard-0.jsonl.gz     { s, t } lines sorted by source hash
 *   ...
 *   shard-f.jsonl.gz
 * </pre>
 */
public final class PackFormat {
    public static final int FORMAT = 1;

    /**
     * Accepts codes such as "tr_tr": two or three lowercase letters, an underscore, then two to
     * four lowercase letters or digits.
     */
    static final Pattern LANGUAGE = Pattern.compile("[a-z]{2,3}_[a-z0-9]{2,4}");
    /**
     * Admits exactly sixteen names, shard-0 through shard-f, which are the names shardName gives a
     * lowercase hex hash. These names become file names, so nothing else is let through.
     */
    static final Pattern SHARD_NAME = Pattern.compile("shard-[0-9a-f]\\.jsonl\\.gz");
    static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");

    /**
     * The download caps are 64 KiB for a manifest and 32 MiB for a compressed shard;
     * MAX_SHARD_TEXT_BYTES bounds what one shard may unpack to.
     */
    static final int MAX_MANIFEST_BYTES = 64 * 1024;
    static final int MAX_SHARD_BYTES = 32 * 1024 * 1024;
    static final int MAX_SHARD_TEXT_BYTES = 128 * 1024 * 1024;

    private static final Gson GSON = new Gson();

    private PackFormat() {
    }

    public static boolean validLanguage(String language) {
        return language != null && LANGUAGE.matcher(language).matches();
    }

    /** Shards by the first hex digit of the source hash. */
    static String shardName(String sourceHash) {
        // Requires a non-empty hash, since an empty string makes charAt throw
        // StringIndexOutOfBoundsException.
        return "shard-" + sourceHash.charAt(0) + ".jsonl.gz";
    }

    static byte[] encode(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            // The entries are copied into a TreeMap so lines come out sorted by source hash,
            // whatever order the input map has.
            for (Map.Entry<String, String> entry : new TreeMap<>(entries).entrySet()) {
                JsonObject line = new JsonObject();
                line.addProperty("s", entry.getKey());
                line.addProperty("t", entry.getValue());
                gzip.write((GSON.toJson(line) + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Decodes a shard. Lines that fail validation are skipped; a shard that
     * unpacks to too much text is rejected.
     */
    static Map<String, String> decode(byte[] gzipped) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        // Each line is charged its char length plus one for the newline, blank lines included.
        // Once the total passes the cap, the whole shard fails with IOException instead of
        // returning part of it.
        long budget = MAX_SHARD_TEXT_BYTES;
        try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(gzipped));
             BufferedReader reader = new BufferedReader(new InputStreamReader(gzip, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                budget -= line.length() + 1L;
                if (budget < 0) {
                    throw new IOException("pack shard is too large when unpacked");
                }
                if (Compat.isBlank(line)) {
                    continue;
                }
                try {
                    JsonObject entry = GSON.fromJson(line, JsonObject.class);
                    String hash = entry.get("s").getAsString();
                    String translated = entry.get("t").getAsString();
                    if (HASH.matcher(hash).matches() && !translated.isEmpty() && translated.length() <= PackValidator.MAX_CHARS) {
                        // When a later line repeats a hash, its text replaces the earlier one in
                        // the LinkedHashMap, which keeps the key's first position.
                        entries.put(hash, translated);
                    }
                } catch (RuntimeException ignored) {
                    // A malformed line is skipped.
                }
            }
        }
        return entries;
    }

    static String sha256(byte[] bytes) {
        try {
            return Compat.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is required by the Java platform", e);
        }
    }

    /**
     * Reads a stream up to {@code max} bytes; a bigger response is rejected
     * rather than buffered in full.
     */
    static byte[] readCapped(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        // The loop stops at end of stream (-1), and the size check runs before each write. With
        // max 65536 and 60000 bytes held, a further 8192-byte chunk makes 68192 and throws, while
        // a total of exactly max is accepted.
        while ((read = in.read(chunk)) > 0) {
            if (out.size() + read > max) {
                throw new IOException("response is larger than " + max + " bytes");
            }
            out.write(chunk, 0, read);
        }
        return out.toByteArray();
    }
}
