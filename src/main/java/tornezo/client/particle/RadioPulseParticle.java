/*
 * Shows a client-side particle that stays where it spawns. Over its 20 ticks it grows from 0.25 to
 * 1.5 while fading from opaque to clear, and picks its sprite from its age. The engine creates
 * each one through Provider, which ignores the spawn velocity.
 */
package tornezo.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Radio pulse above a connected radio or tower: it stays in place, grows and fades out. */
@OnlyIn(Dist.CLIENT)
public class RadioPulseParticle extends TextureSheetParticle {

    private static final int LIFETIME = 20;
    private static final float START_SIZE = 0.25f;
    private static final float END_SIZE = 1.5f;

    private final SpriteSet sprites;

    protected RadioPulseParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.lifetime = LIFETIME;
        // No gravity, no physics and zero velocity keep the pulse fixed at its spawn point.
        this.gravity = 0.0f;
        this.hasPhysics = false;
        this.xd = 0; this.yd = 0; this.zd = 0;
        this.quadSize = START_SIZE;
        setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick ages the particle and removes it once its lifetime is used up, so nothing is
        // updated after that.
        if (removed) return;
        setSpriteFromAge(sprites);
        // Linear progress, for example age 10 of 20 gives t = 0.5, a size of 0.875 and alpha 0.5.
        float t = (float) age / lifetime;
        quadSize = START_SIZE + (END_SIZE - START_SIZE) * t;
        alpha = 1.0f - t;
    }

    @Override
    public ParticleRenderType getRenderType() {
        // The translucent sheet is needed for the falling alpha to show.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double dx, double dy, double dz) {
            // dx, dy and dz are dropped, so the pulse never moves.
            return new RadioPulseParticle(level, x, y, z, sprites);
        }
    }
}
