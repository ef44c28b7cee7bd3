package me.jalvirel.autotranslation.core.glossary;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import me.jalvirel.autotranslation.core.util.AtomicFiles;
import me.jalvirel.autotranslation.core.util.Compat;
import me.jalvirel.autotranslation.core.util.CoreLog;

/**
 * Reads/writes the glossary as a simple single-level JSON map:
 * <pre>{ "Skeleton": "İskelet", ... }</pre>
 */
public final class GlossaryStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Starter list shipped with the mod; written out when there is no glossary file. */
    public static final String STARTER_RESOURCE = "/autotranslation/glossary-tr.json";

    private final Path file;

    public GlossaryStore(Path file) {
        this.file = file;
    }

    public Path file() {
        return file;
    }

    /**
     * Strict terms. If the file is missing, the starter list is loaded and
     * written to the file; a failed write is only logged. An unreadable file
     * is kept as it is, and the starter list is used without being written.
     */
    public Map<String, String> load() {
        if (Files.exists(file)) {
            try {
                // An empty file parses to no object and yields an empty glossary, not the starter
                // list.
                return parse(Compat.readString(file, StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                CoreLog.warn("Could not read glossary " + file + ", using the starter list", e);
                return loadStarter();
            }
        }
        Map<String, String> starter = loadStarter();
        try {
            save(starter);
        } catch (IOException e) {
            CoreLog.warn("Could not write initial glossary " + file, e);
        }
        return starter;
    }

    /** Overwrites the file with the current terms. */
    public void save(Map<String, String> terms) throws IOException {
        AtomicFiles.write(file, GSON.toJson(new LinkedHashMap<>(terms)));
    }

    /** Reads the bundled starter list; falls back to an empty map on failure. */
    public static Map<String, String> loadStarter() {
        try (InputStream in = GlossaryStore.class.getResourceAsStream(STARTER_RESOURCE)) {
            // A missing resource gives an empty map without a warning; load then writes an empty
            // JSON object.
            if (in == null) {
                return new LinkedHashMap<>();
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[2048];
                int n;
                while ((n = reader.read(buf)) > 0) {
                    sb.append(buf, 0, n);
                }
                return parse(sb.toString());
            }
        } catch (IOException | RuntimeException e) {
            CoreLog.warn("Could not read the starter glossary", e);
            return new LinkedHashMap<>();
        }
    }

    /** Flat-map JSON -> String->String. Non-primitive values are skipped. */
    static Map<String, String> parse(String json) {
        Map<String, String> terms = new LinkedHashMap<>();
        JsonObject object = GSON.fromJson(json, JsonObject.class);
        if (object == null) {
            return terms;
        }
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            // Numbers and booleans are kept as text, e.g. 5 becomes "5"; JSON null, arrays and
            // objects are skipped.
            if (e.getValue().isJsonPrimitive()) {
                terms.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return terms;
    }
}
