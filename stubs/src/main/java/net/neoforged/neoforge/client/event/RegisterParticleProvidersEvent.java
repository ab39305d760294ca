// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent: registers particle providers (into ParticleEngine).
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
    // The sprite set holds one sprite named after the particle type (no textures are loaded).
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, ParticleEngine.SpriteParticleRegistration<T> registration) {
        List<TextureAtlasSprite> sprites = List.of(new TextureAtlasSprite(BuiltInRegistries.PARTICLE_TYPE.getKey(type)));
        SpriteSet set = (age, lifetime) -> sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
        ParticleEngine.PROVIDERS.put(type, registration.create(set));
    }
}
