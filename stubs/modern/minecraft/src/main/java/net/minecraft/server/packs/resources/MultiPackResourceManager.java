// Stand-in for Minecraft 26.1.2's MultiPackResourceManager: the packs are the mod files on the
// class path, then each folder in <game>/resourcepacks, later packs on top.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import host.ModFiles;

import net.minecraft.resources.Identifier;

public class MultiPackResourceManager implements ResourceManager {
    private final List<Path> packs = new ArrayList<>();

    /**
     * The game's constructor takes a pack type and a list of packs; this stub builds its own list
     * from the mod files and one folder.
     */
    public MultiPackResourceManager(Path resourcePacks) {
        Set<Path> mods = new LinkedHashSet<>(ModFiles.find(ModFiles.FABRIC).keySet());
        mods.addAll(ModFiles.find(ModFiles.NEOFORGE).keySet());
        packs.addAll(mods);
        if (Files.isDirectory(resourcePacks)) {
            try (Stream<Path> folders = Files.list(resourcePacks)) {
                // Only folders become packs here; the game also reads .zip resource packs, which
                // this stub skips.
                folders.filter(Files::isDirectory).sorted().forEach(packs::add);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> namespaces = new LinkedHashSet<>();
        for (Path pack : packs) {
            Path assets = pack.resolve("assets");
            if (!Files.isDirectory(assets)) continue;
            try (Stream<Path> folders = Files.list(assets)) {
                folders.filter(Files::isDirectory).forEach(f -> namespaces.add(f.getFileName().toString()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return namespaces;
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> stack = new ArrayList<>();
        for (Path pack : packs) {
            Path file = pack.resolve("assets").resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) stack.add(new Resource(file));
        }
        return stack;
    }
}
