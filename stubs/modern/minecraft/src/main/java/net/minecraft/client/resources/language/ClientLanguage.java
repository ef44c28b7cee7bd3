// Stand-in for Minecraft 26.1.2's ClientLanguage: the loaded language files' entries, later
// languages overriding earlier ones.
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ClientLanguage extends Language {
    private final Map<String, String> storage;

    private ClientLanguage(Map<String, String> storage) {
        this.storage = storage;
    }

    public static ClientLanguage loadFrom(ResourceManager manager, List<String> languages) {
        Map<String, String> storage = new HashMap<>();
        Set<String> namespaces = manager.getNamespaces();
        for (String language : languages) {
            for (String namespace : namespaces) {
                for (Resource resource : manager.getResourceStack(Identifier.fromNamespaceAndPath(namespace, "lang/" + language + ".json"))) {
                    try (InputStream stream = resource.open()) {
                        // The game also logs a warning for each skipped file; this stub drops it
                        // without a word.
                        loadFromJson(stream, storage::put);
                    } catch (IOException | RuntimeException e) {
                        // A broken file is skipped, as the game does.
                    }
                }
            }
        }
        return new ClientLanguage(storage);
    }

    @Override
    public String getOrDefault(String key, String fallback) {
        return storage.getOrDefault(key, fallback);
    }
}
