// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress: which criteria of one advancement a player has.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Needs every criterion; Minecraft's any-one-of-a-group requirements are not modelled.
 */
public class AdvancementProgress {
    private final Set<String> required;
    private final Set<String> done = new LinkedHashSet<>();

    public AdvancementProgress(Set<String> required) {
        this.required = required;
    }

    public boolean grantProgress(String criterion) {
        return required.contains(criterion) && done.add(criterion);
    }

    public boolean isDone() {
        return !required.isEmpty() && done.containsAll(required);
    }
}
