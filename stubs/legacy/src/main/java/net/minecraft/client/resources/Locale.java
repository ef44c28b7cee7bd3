// Stand-in for Minecraft 1.12.2's net.minecraft.client.resources.Locale: the loaded language table,
// read from lang/<language>.lang of every domain (later languages and packs overwrite).
package net.minecraft.client.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;

import net.minecraft.util.ResourceLocation;

public class Locale {
    private final Map<String, String> entries = new HashMap<>();

    public void load(IResourceManager resources, List<String> languages) throws IOException {
        entries.clear();
        for (String language : languages) {
            for (String domain : resources.func_135055_a()) {
                try {
                    for (IResource file : resources.func_135056_b(new ResourceLocation(domain, "lang/" + language + ".lang"))) {
                        read(file);
                    }
                } catch (FileNotFoundException e) {
                    // this domain has no file for the language
                }
            }
        }
    }

    private void read(IResource file) throws IOException {
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(file.func_110527_b(), StandardCharsets.UTF_8))) {
            for (String line; (line = lines.readLine()) != null; ) {
                int equals = line.indexOf('=');
                if (!line.startsWith("#") && equals > 0) {
                    entries.put(line.substring(0, equals), line.substring(equals + 1));
                }
            }
        }
    }

    /** The value of {@code key}, or the key itself when the table lacks it. */
    public String translate(String key) {
        String value = entries.get(key);
        return value == null ? key : value;
    }

    public boolean hasKey(String key) {
        return entries.containsKey(key);
    }

    public String format(String key, Object... args) {
        String value = translate(key);
        try {
            return String.format(value, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + value;
        }
    }
}
