// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem: render state switches, kept as flags (nothing is drawn).
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static boolean blend;

    private RenderSystem() {}

    public static void enableBlend() {
        blend = true;
    }
}
