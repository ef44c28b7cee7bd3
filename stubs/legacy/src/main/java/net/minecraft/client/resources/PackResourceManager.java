// Stand-in for Minecraft 1.12.2's resource manager (an IResourceManager): serves assets/<domain>/<path>
// from packs that are folders or jars (the mod jars), later packs winning.
package net.minecraft.client.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.util.ResourceLocation;

public class PackResourceManager implements IResourceManager {
    private final List<Path> roots = new ArrayList<>();

    public PackResourceManager(List<Path> packs) throws IOException {
        for (Path pack : packs) {
            roots.add(Files.isDirectory(pack) ? pack : FileSystems.newFileSystem(pack).getPath("/"));
        }
    }

    @Override
    public Set<String> func_135055_a() {
        Set<String> domains = new LinkedHashSet<>();
        for (Path root : roots) {
            try (Stream<Path> list = Files.list(root.resolve("assets"))) {
                list.filter(Files::isDirectory).forEach(d -> domains.add(d.getFileName().toString().replace("/", "")));
            } catch (IOException e) {
                // a pack without assets/
            }
        }
        return domains;
    }

    @Override
    public List<IResource> func_135056_b(ResourceLocation location) throws IOException {
        List<IResource> found = new ArrayList<>();
        for (Path root : roots) {
            Path file = root.resolve("assets").resolve(location.domain).resolve(location.path);
            if (Files.isRegularFile(file)) {
                found.add(() -> Files.newInputStream(file));
            }
        }
        if (found.isEmpty()) {
            throw new FileNotFoundException(location.toString());
        }
        return found;
    }
}
