package tornezo.init;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Particle types. The client draws RADIO_PULSE through the sprite set ClientSetup registers for it.
 */
public class ModParticles {

    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(BuiltInRegistries.PARTICLE_TYPE, "glaidens_radio_mod");

    /** Shown over a radio or tower on S2CRadioConnectedPulse; takes no options. */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RADIO_PULSE =
            PARTICLES.register("radio_pulse", () -> new SimpleParticleType(false));
}
