/*
 * Builds one language's shard folder under out/v<FORMAT>/<language> from a JSON-lines cache. build
 * first loads every shard already there, then lays cache entries over them. write then regroups
 * the merged map into shards by the first hex digit of each source hash. A cache entry is kept
 * only if it has the requested language, a "ui" or "lang:"-prefixed context, no non-empty "r"
 * runs, a 64-hex hash and a non-empty text within PackValidator.MAX_CHARS; per hash the highest
 * "ts" wins. Each shard is written through a ".tmp" file, stray shard files are deleted, and
 * manifest.json comes last with each shard's SHA-256 and count.
 */
package me.jalvirel.autotranslation.core.pack;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import me.jalvirel.autotranslation.core.util.Compat;

/**
 * Merges the local cache into the shared-pack folder for one language.
 *
 * <pre>
 * java -cp ... me.jalvirel.autotranslation.core.pack.PackBuilder cache/translations.jsonl tr_tr pack
 * </pre>
 *
 * <p>It reads the existing shards first and only then overlays the cache, so
 * repeated runs are additive. It never reads network endpoints and never
 * writes outside the given output folder.</p>
 */
public final class PackBuilder {
    private static final Gson GSON = new Gson();

    private PackBuilder() {
    }

    /**
     * Exits with status 2 when fewer than three arguments are given; otherwise prints the merged
     * total and the folder that was written.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: PackBuilder <translations.jsonl> <language, e.g. tr_tr> <output folder>");
            System.exit(2);
        }
        int total = build(Paths.get(args[0]), args[1], Paths.get(args[2]));
        System.out.println("Pack " + args[1] + ": " + total + " translations in " + Paths.get(args[2]).resolve("v" + PackFormat.FORMAT).resolve(args[1]));
    }

    public static int build(Path cache, String language, Path out) throws IOException {
        if (!PackFormat.validLanguage(language)) {
            throw new IOException("not a language code like tr_tr: " + language);
        }
        Path data = out.resolve("v" + PackFormat.FORMAT).resolve(language);
        // Existing shard entries go in first so that, once the cache is laid over them, a cache
        // text replaces the pack text for the same hash.
        Map<String, String> merged = new TreeMap<>();
        merged.putAll(existing(data));

        // Holds the timestamp of the text chosen so far for each hash; fromCache holds that text.
        Map<String, Long> newest = new HashMap<>();
        Map<String, String> fromCache = new HashMap<>();
        try (BufferedReader reader = Files.newBufferedReader(cache, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped before parsing. A line that is not a JSON object, or
                // lacks "l", "c", "v", "s", "t" or "ts", throws a RuntimeException that is caught
                // below and dropped.
                if (Compat.isBlank(line)) {
                    continue;
                }
                try {
                    JsonObject entry = GSON.fromJson(line, JsonObject.class);
                    if (!language.equals(entry.get("l").getAsString())) {
                        continue;
                    }
                    String context = entry.get("c").getAsString();
                    if (!(context.startsWith("lang:") || context.equals("ui"))) {
                        continue;
                    }
                    JsonObject value = entry.getAsJsonObject("v");
                    JsonArray runs = value.has("r") ? value.getAsJsonArray("r") : null;
                    // Entries whose value carries a non-empty "r" array stay out of the pack; a
                    // missing or empty "r" is accepted.
                    if (runs != null && runs.size() > 0) {
                        continue;
                    }
                    String hash = entry.get("s").getAsString();
                    String text = value.get("t").getAsString();
                    long time = entry.get("ts").getAsLong();
                    if (PackFormat.HASH.matcher(hash).matches() && !text.isEmpty() && text.length() <= PackValidator.MAX_CHARS) {
                        Long seen = newest.get(hash);
                        // Ties go to the later line: with two lines for one hash at ts 100, the
                        // second text is kept, while a line at ts 100 after one at ts 200 is
                        // ignored.
                        if (seen == null || time >= seen) {
                            newest.put(hash, time);
                            fromCache.put(hash, text);
                        }
                    }
                } catch (RuntimeException ignored) {
                    // A malformed cache line is skipped, not fatal.
                }
            }
        }
        // Hashes found only in the existing pack are kept, so repeated runs add to the pack and do
        // not drop earlier entries.
        merged.putAll(fromCache);

        write(data, language, merged);
        // Counts each hash once, whether it came from the pack, the cache or both.
        return merged.size();
    }

    private static Map<String, String> existing(Path data) throws IOException {
        Map<String, String> entries = new HashMap<>();
        // A missing folder means a first build, so the merge starts empty.
        if (!Files.isDirectory(data)) {
            return entries;
        }
        try (DirectoryStream<Path> shards = Files.newDirectoryStream(data, "shard-*.jsonl.gz")) {
            for (Path shard : shards) {
                // The glob also matches names such as "shard-ab.jsonl.gz", but only
                // single-hex-digit names are read. An oversized shard makes decode throw
                // IOException, which aborts the build.
                if (PackFormat.SHARD_NAME.matcher(shard.getFileName().toString()).matches()) {
                    entries.putAll(PackFormat.decode(Files.readAllBytes(shard)));
                }
            }
        }
        return entries;
    }

    private static void write(Path data, String language, Map<String, String> entries) throws IOException {
        Files.createDirectories(data);
        // Sorted by name, so the manifest lists shards from shard-0 upward. Only digits that begin
        // some hash get a shard; for example, a hash starting with "3" lands in shard-3.jsonl.gz.
        Map<String, Map<String, String>> shards = new TreeMap<>();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            String name = PackFormat.shardName(entry.getKey());
            Map<String, String> shard = shards.get(name);
            if (shard == null) {
                shard = new TreeMap<>();
                shards.put(name, shard);
            }
            shard.put(entry.getKey(), entry.getValue());
        }

        JsonArray manifestShards = new JsonArray();
        for (Map.Entry<String, Map<String, String>> shard : shards.entrySet()) {
            byte[] bytes = PackFormat.encode(shard.getValue());
            Path file = data.resolve(shard.getKey());
            Path temp = data.resolve(shard.getKey() + ".tmp");
            // The bytes go to a ".tmp" file and then replace the shard by a move, so a failed
            // write leaves the earlier shard file in place.
            Files.write(temp, bytes);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            JsonObject item = new JsonObject();
            item.addProperty("name", shard.getKey());
            // The hash is taken over the exact bytes written, and the downloader checks each
            // fetched or stored shard against it.
            item.addProperty("sha256", PackFormat.sha256(bytes));
            item.addProperty("count", shard.getValue().size());
            manifestShards.add(item);
        }

        // Delete shard files that are not part of the new manifest, so the
        // folder matches the manifest.
        try (DirectoryStream<Path> old = Files.newDirectoryStream(data, "shard-*.jsonl.gz")) {
            for (Path file : old) {
                // Any file matching the glob that was not just written is removed, including a
                // shard whose digit no longer has entries; if the merge is empty, every shard file
                // goes.
                if (!shards.containsKey(file.getFileName().toString())) {
                    Files.delete(file);
                }
            }
        }

        JsonObject manifest = new JsonObject();
        manifest.addProperty("format", PackFormat.FORMAT);
        manifest.addProperty("language", language);
        manifest.addProperty("count", entries.size());
        manifest.add("shards", manifestShards);
        // The top-level "count" is the total across all shards, and the file is overwritten in
        // place.
        Files.write(data.resolve("manifest.json"), GSON.toJson(manifest).getBytes(StandardCharsets.UTF_8));
    }
}
