package me.jalvirel.autotranslation.core.pack;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import me.jalvirel.autotranslation.core.util.CoreLog;

/**
 * Downloads the shared pack and opens it as a lookup.
 *
 * <p>The manifest's hash pins every shard. Plain HTTP is refused except for
 * loopback addresses.</p>
 *
 * <p>The downloader never clears the local copy: a failed download or hash
 * mismatch only affects that shard, and the rest keep working.</p>
 */
public final class PackDownloader {
    private static final Gson GSON = new Gson();

    private PackDownloader() {
    }

    /**
     * Https is accepted for any host; plain http only for the three loopback hosts, with an
     * optional port and path. The check ignores case and surrounding spaces.
     */
    static boolean allowedUrl(String url) {
        if (url == null) {
            return false;
        }
        String u = url.trim().toLowerCase();
        return u.startsWith("https://")
                || u.matches("http://(localhost|127\\.0\\.0\\.1|\\[::1])(:\\d+)?(/.*)?");
    }

    /**
     * Refreshes the shared pack on disk (best effort) and returns a lookup
     * over the verified shards in the local folder, an empty pack when no
     * usable manifest exists, or {@code null} when the language or URL is
     * not accepted.
     */
    public static SharedPack sync(String baseUrl, String language, Path dir, int timeoutMillis) {
        // null means refused input, unlike the empty pack returned when nothing usable is found.
        if (!PackFormat.validLanguage(language) || !allowedUrl(baseUrl)) {
            return null;
        }
        String base = baseUrl.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        Path local = dir.resolve(language);
        JsonObject manifest = null;
        try {
            Files.createDirectories(local);
            // The literal /v1/ mirrors the builder's "v" + FORMAT folder.
            byte[] manifestBytes = get(base + "/v1/" + language + "/manifest.json", PackFormat.MAX_MANIFEST_BYTES, timeoutMillis);
            // A rejected manifest is treated like an unreachable one: the saved copy is tried
            // below.
            JsonObject remote = parseManifest(manifestBytes, language);
            if (remote != null) {
                // download catches failures per shard, so the code after it runs even if some
                // shards did not arrive. load rechecks every hash.
                download(base, language, remote, local, timeoutMillis);
                // The manifest is saved only after the shard downloads were attempted.
                Files.write(local.resolve("manifest.json"), manifestBytes);
                manifest = remote;
            }
        } catch (IOException | RuntimeException e) {
            CoreLog.info("Shared pack: not reachable (" + e.getMessage() + "); using the copy on this computer, if any");
        }
        // Reached when the remote manifest was unreachable, unreadable or rejected.
        if (manifest == null) {
            // Fall back to the manifest saved earlier.
            try {
                Path saved = local.resolve("manifest.json");
                if (Files.exists(saved)) {
                    manifest = parseManifest(Files.readAllBytes(saved), language);
                }
            } catch (IOException | RuntimeException e) {
                CoreLog.warn("Shared pack: the local copy cannot be read", e);
            }
        }
        if (manifest == null) {
            return new SharedPack(language, new HashMap<>());
        }
        return new SharedPack(language, load(manifest, local));
    }

    /** Shard names and hashes are validated here; the names become file names. */
    private static JsonObject parseManifest(byte[] bytes, String language) {
        // Malformed JSON or a missing "language" or "shards" throws here; both callers catch
        // RuntimeException.
        JsonObject manifest = GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), JsonObject.class);
        if (manifest == null || !manifest.has("format") || manifest.get("format").getAsInt() != PackFormat.FORMAT
                || !language.equals(manifest.get("language").getAsString())) {
            return null;
        }
        JsonArray shards = manifest.getAsJsonArray("shards");
        for (JsonElement element : shards) {
            JsonObject shard = element.getAsJsonObject();
            // One bad entry rejects the whole manifest. The name regex allows no separators, so
            // resolve() stays inside the language folder.
            if (!PackFormat.SHARD_NAME.matcher(shard.get("name").getAsString()).matches()
                    || !PackFormat.HASH.matcher(shard.get("sha256").getAsString()).matches()) {
                return null;
            }
        }
        return manifest;
    }

    /**
     * Fetches shards whose hash changed. Earlier copies are never touched
     * before the replacement is hash-verified, so a failure mid-way only
     * leaves those shards out of this session's lookup.
     */
    private static void download(String base, String language, JsonObject manifest, Path local, int timeoutMillis) {
        JsonArray shards = manifest.getAsJsonArray("shards");
        for (JsonElement element : shards) {
            JsonObject shard = element.getAsJsonObject();
            String name = shard.get("name").getAsString();
            String expected = shard.get("sha256").getAsString();
            try {
                Path file = local.resolve(name);
                // A local file already matching the manifest hash is not fetched again.
                if (Files.exists(file) && expected.equals(PackFormat.sha256(Files.readAllBytes(file)))) {
                    continue;
                }
                byte[] bytes = get(base + "/v1/" + language + "/" + name, PackFormat.MAX_SHARD_BYTES, timeoutMillis);
                // Mismatched bytes are never written, so any older file stays as it was.
                if (!expected.equals(PackFormat.sha256(bytes))) {
                    CoreLog.warn("Shared pack: " + name + " does not match the manifest; ignored");
                    continue;
                }
                Path temp = local.resolve(name + ".tmp");
                Files.write(temp, bytes);
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | RuntimeException e) {
                CoreLog.warn("Shared pack: could not fetch " + name + " (" + e.getMessage() + ")");
            }
        }
    }

    private static Map<String, String> load(JsonObject manifest, Path local) {
        // Shards are read in manifest order; a hash found in two shards keeps the later shard's
        // text.
        Map<String, String> entries = new LinkedHashMap<>();
        JsonArray shards = manifest.getAsJsonArray("shards");
        for (JsonElement element : shards) {
            JsonObject shard = element.getAsJsonObject();
            Path file = local.resolve(shard.get("name").getAsString());
            try {
                if (!Files.exists(file)) {
                    continue;
                }
                byte[] bytes = Files.readAllBytes(file);
                // The hash is checked again at load, so a file changed on disk or left from an
                // older manifest is skipped.
                if (!shard.get("sha256").getAsString().equals(PackFormat.sha256(bytes))) {
                    continue; // only this shard's knowledge is lost
                }
                entries.putAll(PackFormat.decode(bytes));
            } catch (IOException | RuntimeException e) {
                CoreLog.warn("Shared pack: " + file.getFileName() + " cannot be read (" + e.getMessage() + ")");
            }
        }
        return entries;
    }

    private static byte[] get(String url, int max, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestProperty("User-Agent", "AutoTranslation-Pack/1");
            connection.setInstanceFollowRedirects(true);
            int status = connection.getResponseCode();
            // Any status but 200 is a failure for this shard or manifest.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return PackFormat.readCapped(in, max);
            }
        } finally {
            connection.disconnect();
        }
    }
}
