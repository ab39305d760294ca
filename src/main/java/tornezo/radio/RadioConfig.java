package tornezo.radio;

/**
 * Alcances do rádio. A base das torres vem da gamerule radioTowerRange
 * (copiada por TorneZo.syncTowerRange); o resto é fixo.
 */
public final class RadioConfig {
    private RadioConfig() {}

    /** Must equal the gamerule default, since towers loaded before the first sync read it. */
    private static volatile int towerBaseRadius = 1700;

    /** Menor raio configurável de torre/retransmissora/conversor. */
    private static final int MIN_TOWER_RADIUS = 100;
    /** Alcance direto de todo transmissor FM, antes de qualquer torre. */
    private static final int TRANSMITTER_RADIUS = 384;
    /** Máximo de saltos entre torres; 0 ou menos desliga o relay. */
    private static final int MAX_CHAIN_DEPTH = 3;
    /** Distância 3D em que uma torre repetidora anula a atenuação do subsolo. */
    private static final int NEARBY_TOWER_RADIUS = 64;

    public static int getTowerBaseRadius() { return towerBaseRadius; }

    public static void setTowerBaseRadius(int radius) { towerBaseRadius = radius; }

    /**
     * Raio máximo pela altura: cresce linearmente de Y -64 até o topo (Y 320),
     * onde vale a base. Example: base 1700 at Y 64 gives 567.
     */
    public static int getTowerRadius(int y) {
        int base = towerBaseRadius;
        int r = (int) Math.round(base * (y + 64) / 384.0);
        // Min is applied last, so it wins when the base is below it.
        return Math.max(MIN_TOWER_RADIUS, Math.min(base, r));
    }

    public static int getMinTowerRadius() { return MIN_TOWER_RADIUS; }

    public static int getTransmitterRadius() { return TRANSMITTER_RADIUS; }

    public static int getMaxChainDepth() { return MAX_CHAIN_DEPTH; }

    /** Largura do fade na borda: 20% do raio (raio 100 → 20). */
    public static double getFadeZone(int radius) { return radius * 0.2; }

    public static int getNearbyTowerRadius() { return NEARBY_TOWER_RADIUS; }
}
