// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: one player's advancement progress.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;

public class PlayerAdvancements {
    private final Map<ResourceLocation, AdvancementProgress> progress = new HashMap<>();

    public AdvancementProgress getOrStartProgress(AdvancementHolder adv) {
        return progress.computeIfAbsent(adv.id(), k -> new AdvancementProgress(adv.value().criteria()));
    }

    public boolean award(AdvancementHolder adv, String criterion) {
        // Only the criterion is granted, whereas Minecraft also posts progress events and gives
        // rewards when the advancement completes.
        return getOrStartProgress(adv).grantProgress(criterion);
    }
}
