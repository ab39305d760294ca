// Stand-in for Minecraft's net.minecraft.locale.Language: en_us translations read from assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;

public class Language {
    private static Language instance;
    private final Map<String, String> table = new HashMap<>();

    /**
     * Always loads en_us, merged from every namespace's lang file on the classpath, unlike
     * Minecraft, whose client follows the chosen language.
     */
    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            ResourceManager.listJson("assets", "lang").forEach((id, json) -> {
                if (id.getPath().equals("en_us")) json.entrySet().forEach(e -> instance.table.put(e.getKey(), e.getValue().getAsString()));
            });
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }
}
