/*
 * Builds the pretranslation work list from the resource manager. For every resource domain,
 * English and target-language .lang files are merged into two maps, and each English key with no
 * target entry is returned with its English value. Names and GUI labels come first and all other
 * keys after them, each group keeping the order in which its keys were first read. Numeric printf
 * conversions in values are rewritten as %s while reading.
 */
package me.jalvirel.autotranslation.legacy;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import me.jalvirel.autotranslation.engine.LanguageSource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

/**
 * Reads the English and target-language files of every domain through the game's own resource
 * manager, and returns the English entries that have no target-language value.
 */
final class LanguageFiles implements LanguageSource {

    /** Numeric printf conversions (e.g. %d, %2$d, %.1f), rewritten as %s. */
    private static final Pattern NUMBER_FORMAT = Pattern.compile("%(\\d+\\$)?[\\d\\.]*[df]");

    @Override
    public Map<String, String> untranslated(String targetLanguage) throws IOException {
        IResourceManager manager = Minecraft.func_71410_x().func_110442_L();
        if (manager == null) {
            throw new IOException("the resources are not loaded yet");
        }

        Map<String, String> english = new LinkedHashMap<>();
        Map<String, String> target = new LinkedHashMap<>();
        try {
            for (String domain : new ArrayList<>(manager.func_135055_a())) {
                read(manager, domain, "en_us", english);
                // When the target is en_us the target map stays empty, so every eligible English
                // key counts as untranslated.
                if (!"en_us".equals(targetLanguage)) {
                    read(manager, domain, targetLanguage, target);
                }
            }
        } catch (RuntimeException e) {
            // The resources can change while they reload; report it instead of returning an
            // incomplete read.
            throw new IOException("the resources changed while they were read: " + e);
        }
        List<String> first = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        for (Map.Entry<String, String> entry : english.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // A key present in the target file, even with an empty value, counts as translated;
            // values under two characters or equal to their key are dropped as well.
            if (target.containsKey(key) || value.length() < 2 || value.equals(key)) {
                continue;
            }
            (isName(key) ? first : rest).add(key);
        }
        // Names and GUI labels are placed ahead of the rest.
        Map<String, String> ordered = new LinkedHashMap<>();
        for (String key : first) {
            ordered.put(key, english.get(key));
        }
        for (String key : rest) {
            ordered.put(key, english.get(key));
        }
        return ordered;
    }

    /**
     * For example, item.apple.name, itemGroup.tools and gui.done count as names, while
     * tile.stone.desc does not.
     */
    private static boolean isName(String key) {
        return key.endsWith(".name") || key.startsWith("itemGroup.") || key.startsWith("gui.")
                || key.startsWith("container.");
    }

    private static void read(IResourceManager manager, String domain, String language,
                             Map<String, String> into) throws IOException {
        List<IResource> files;
        try {
            files = manager.func_135056_b(new ResourceLocation(domain, "lang/" + language + ".lang"));
        } catch (FileNotFoundException e) {
            return;
        }
        // Later entries are later (higher priority) packs, so they overwrite earlier ones.
        for (IResource file : files) {
            InputStream stream = file.func_110527_b();
            try {
                BufferedReader lines = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                String line;
                while ((line = lines.readLine()) != null) {
                    if (line.isEmpty() || line.charAt(0) == '#') {
                        continue;
                    }
                    // The key is everything before the first '=', so values may themselves contain
                    // '='; a line without '=' is skipped.
                    int equals = line.indexOf('=');
                    if (equals < 0) {
                        continue;
                    }
                    into.put(line.substring(0, equals),
                            NUMBER_FORMAT.matcher(line.substring(equals + 1)).replaceAll("%$1s"));
                }
            } finally {
                // The stream is closed in finally, so a read failure partway through a file still
                // releases it before the IOException propagates.
                stream.close();
            }
        }
    }
}
