package tornezo.client;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import tornezo.network.RadioNetwork;

/**
 * "scanner_angle" item property of the frequency scanner: like a compass, 0 means the nearest
 * station from the last scan lies straight ahead and the value grows clockwise (0.25 = to the
 * right). Without fresh scan data the needle spins.
 */
@OnlyIn(Dist.CLIENT)
public class ScannerCompassPredicate implements ClampedItemPropertyFunction {

    @Override
    public float unclampedCall(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
        List<RadioNetwork.S2CScannerData.Entry> list = ScannerHudOverlay.getEntries();
        // Same 5 s freshness rule as the HUD.
        if (entity == null || list.isEmpty()
                || System.currentTimeMillis() - ScannerHudOverlay.getLastUpdate() > 5000) {
            return (System.currentTimeMillis() % 2000L) / 2000.0f;
        }
        RadioNetwork.S2CScannerData.Entry nearest = null;
        double best = Double.MAX_VALUE;
        for (RadioNetwork.S2CScannerData.Entry e : list) {
            double dx = e.pos.getX() + 0.5 - entity.getX();
            double dz = e.pos.getZ() + 0.5 - entity.getZ();
            double d = dx * dx + dz * dz;
            if (d < best) { best = d; nearest = e; }
        }
        double dx = nearest.pos.getX() + 0.5 - entity.getX();
        double dz = nearest.pos.getZ() + 0.5 - entity.getZ();
        // Bearing in the game's yaw convention (0 = +Z, 90 = -X), minus where the entity faces.
        double bearing = Math.toDegrees(Math.atan2(-dx, dz));
        double turn = (bearing - entity.getYRot()) / 360.0;
        return (float) (turn - Math.floor(turn));
    }
}
