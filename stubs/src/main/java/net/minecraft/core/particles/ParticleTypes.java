// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: the vanilla particles the mod sends.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType NOTE = BuiltInRegistries.PARTICLE_TYPE.register(
        ResourceLocation.withDefaultNamespace("note"), new SimpleParticleType(false));

    private ParticleTypes() {}
}
