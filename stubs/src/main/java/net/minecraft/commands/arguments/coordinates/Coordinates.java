// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.Coordinates: three coordinates, each absolute or relative (~).
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record Coordinates(double x, boolean relX, double y, boolean relY, double z, boolean relZ) {
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 p = source.getPosition();
        // Only absolute and ~ relative axes exist here; the game also allows ^ local ones.
        return new Vec3(relX ? p.x + x : x, relY ? p.y + y : y, relZ ? p.z + z : z);
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 v = getPosition(source);
        return BlockPos.containing(v.x, v.y, v.z);
    }
}
