// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: advancements read from data/<ns>/advancement/*.json on the classpath.
package net.minecraft.server;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new HashMap<>();

    public ServerAdvancementManager() {
        try {
            Enumeration<URL> roots = getClass().getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                Path data;
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        fs = FileSystems.getFileSystem(uri);
                    }
                    data = fs.getPath("data");
                } else {
                    data = Path.of(uri);
                }
                try (Stream<Path> namespaces = Files.list(data)) {
                    for (Path ns : (Iterable<Path>) namespaces::iterator) {
                        Path dir = ns.resolve("advancement");
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            for (Path f : (Iterable<Path>) files::iterator) {
                                String rel = dir.relativize(f).toString().replace('\\', '/');
                                if (!rel.endsWith(".json")) continue;
                                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""),
                                    rel.substring(0, rel.length() - 5));
                                advancements.put(id, new AdvancementHolder(id, new Advancement(criteria(Files.readString(f, StandardCharsets.UTF_8)))));
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new RuntimeException("Could not read the advancements", e);
        }
    }

    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    // The keys of the top-level "criteria" object.
    static Set<String> criteria(String json) {
        Set<String> out = new LinkedHashSet<>();
        int depth = 0, i = 0, criteriaDepth = -1;
        while (i < json.length()) {
            char c = json.charAt(i);
            if (c == '"') {
                int end = i + 1;
                while (json.charAt(end) != '"') end += json.charAt(end) == '\\' ? 2 : 1;
                String s = json.substring(i + 1, end);
                int j = end + 1;
                while (j < json.length() && Character.isWhitespace(json.charAt(j))) j++;
                boolean isKey = j < json.length() && json.charAt(j) == ':';
                if (isKey && depth == 1 && s.equals("criteria")) criteriaDepth = 2;
                else if (isKey && depth == criteriaDepth) out.add(s);
                i = end + 1;
                continue;
            }
            if (c == '{' || c == '[') depth++;
            if (c == '}' || c == ']') {
                if (depth == criteriaDepth) criteriaDepth = -1;
                depth--;
            }
            i++;
        }
        return out;
    }
}
