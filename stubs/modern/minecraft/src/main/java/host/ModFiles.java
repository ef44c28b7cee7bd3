// Part of the stand-in hosts: finds the mod files on the class path by their descriptor, as the
// loaders do, and reads the mod ids the descriptors declare.
package host;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModFiles {
    public static final String FABRIC = "fabric.mod.json";
    public static final String NEOFORGE = "META-INF/neoforge.mods.toml";
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    private ModFiles() {
    }

    /** Each mod file's root (a folder or the inside of a jar) with the text of its descriptor. */
    public static Map<Path, String> find(String descriptor) {
        Map<Path, String> found = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(ModFiles.class.getClassLoader().getResources(descriptor))) {
                URI uri = url.toURI();
                if ("jar".equals(uri.getScheme())) {
                    try {
                        FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException opened) {
                        // Already open from an earlier look.
                    }
                }
                Path file = Paths.get(uri);
                Path root = file;
                for (String ignored : descriptor.split("/")) root = root.getParent();
                found.put(root, Files.readString(file));
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the mod files: " + e, e);
        }
        return found;
    }

    /** The ids of the mods on the class path that have the given descriptor. */
    public static Set<String> ids(String descriptor) {
        Set<String> ids = new LinkedHashSet<>();
        for (String text : find(descriptor).values()) {
            if (descriptor.equals(FABRIC)) {
                ids.add(JsonParser.parseString(text).getAsJsonObject().get("id").getAsString());
            } else {
                for (Matcher m = MOD_ID.matcher(text); m.find(); ) ids.add(m.group(1));
            }
        }
        return ids;
    }
}
