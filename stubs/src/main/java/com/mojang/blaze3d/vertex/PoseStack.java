// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack: a stack of translate/scale transforms.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Holds only a translation and a per-axis scale, unlike Minecraft's PoseStack, which keeps full
 * pose and normal matrices.
 */
public class PoseStack {
    // Each entry: tx, ty, tz, sx, sy, sz.
    private final Deque<float[]> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new float[] {0, 0, 0, 1, 1, 1});
    }

    public void pushPose() {
        stack.push(stack.peek().clone());
    }

    public void popPose() {
        stack.pop();
    }

    public void translate(float x, float y, float z) {
        float[] p = stack.peek();
        p[0] += p[3] * x;
        p[1] += p[4] * y;
        p[2] += p[5] * z;
    }

    public void scale(float x, float y, float z) {
        float[] p = stack.peek();
        p[3] *= x;
        p[4] *= y;
        p[5] *= z;
    }

    public float transformX(float x) {
        float[] p = stack.peek();
        return p[0] + p[3] * x;
    }

    public float transformY(float y) {
        float[] p = stack.peek();
        return p[1] + p[4] * y;
    }
}
