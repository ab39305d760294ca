package tornezo.network;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tornezo.telephone.TelephoneCallManager;

/**
 * Countdown for failed cellphone dials: when it runs out the caller hears the
 * peer hang-up, like the landline's fake ring in TelephoneBlockEntity.
 */
public final class CellphoneFakeDialTracker {
    private CellphoneFakeDialTracker() {}

    /** Ticks left per caller. */
    private static final Map<UUID, Integer> pending = new ConcurrentHashMap<>();

    /** A new dial by the same player restarts the countdown. */
    public static void schedule(UUID player, int ticks) {
        pending.put(player, ticks);
    }

    public static void tick(MinecraftServer server) {
        if (server == null) return;
        Iterator<Map.Entry<UUID, Integer>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            ServerPlayer sp = server.getPlayerList().getPlayer(e.getKey());
            // A player who left, or who is now in a real call, loses the pending hang-up.
            if (sp == null || TelephoneCallManager.getCellState(e.getKey()) != TelephoneCallManager.STATE_IDLE) {
                it.remove();
                continue;
            }
            int left = e.getValue() - 1;
            if (left <= 0) {
                it.remove();
                CellphoneServerLogic.playHangupPeerAt(sp);
            } else {
                e.setValue(left);
            }
        }
    }

    public static void reset() {
        pending.clear();
    }
}
