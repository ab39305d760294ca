// Stand-in for Minecraft's net.minecraft.advancements.Advancement: its criteria, all of which complete it.
package net.minecraft.advancements;

import java.util.Set;

public record Advancement(Set<String> criteria) {
}
