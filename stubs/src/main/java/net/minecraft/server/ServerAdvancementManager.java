// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: advancements read from data/<ns>/advancement/*.json on the classpath.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new HashMap<>();

    public ServerAdvancementManager() {
        // Only criterion names are read, once at server start, from the classpath, whereas
        // Minecraft loads full advancements from data packs and reloads them.
        ResourceManager.listJson("data", "advancement").forEach((id, json) ->
            advancements.put(id, new AdvancementHolder(id, new Advancement(json.getAsJsonObject("criteria").keySet()))));
    }

    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }
}
