// Stand-in for Minecraft's net.minecraft.locale.Language: en_us translations read from assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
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
import java.util.Map;
import java.util.stream.Stream;

public class Language {
    private static Language instance;
    private final Map<String, String> table = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = loadDefault();
        return instance;
    }

    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }

    // Every classpath root with an assets/ folder: each namespace's lang/en_us.json.
    public static Language loadDefault() {
        Language lang = new Language();
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                Path assets;
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        fs = FileSystems.getFileSystem(uri);
                    }
                    assets = fs.getPath("assets");
                } else {
                    assets = Path.of(uri);
                }
                try (Stream<Path> ns = Files.list(assets)) {
                    for (Path p : (Iterable<Path>) ns::iterator) {
                        Path f = p.resolve("lang").resolve("en_us.json");
                        if (Files.isRegularFile(f)) {
                            try (InputStream in = Files.newInputStream(f)) {
                                lang.table.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new RuntimeException("Could not read the lang files", e);
        }
        return lang;
    }

    // A flat JSON object of strings.
    public static Map<String, String> parse(String json) {
        Map<String, String> out = new HashMap<>();
        int[] i = {json.indexOf('{') + 1};
        while (true) {
            String k = string(json, i);
            if (k == null) break;
            i[0] = json.indexOf(':', i[0]) + 1;
            out.put(k, string(json, i));
        }
        return out;
    }

    private static String string(String s, int[] i) {
        int start = s.indexOf('"', i[0]);
        if (start < 0) return null;
        StringBuilder sb = new StringBuilder();
        int j = start + 1;
        for (; s.charAt(j) != '"'; j++) {
            char c = s.charAt(j);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = s.charAt(++j);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'u' -> {
                    sb.append((char) Integer.parseInt(s.substring(j + 1, j + 5), 16));
                    j += 4;
                }
                default -> sb.append(e);
            }
        }
        i[0] = j + 1;
        return sb.toString();
    }
}
