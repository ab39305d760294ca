// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: a block's step/break sound set.
package net.minecraft.world.level.block;

public record SoundType(String name, float volume, float pitch) {
    public static final SoundType STONE = new SoundType("stone", 1f, 1f);
    public static final SoundType WOOD = new SoundType("wood", 1f, 1f);
    public static final SoundType METAL = new SoundType("metal", 1f, 1.5f);
}
