// Stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack: a real stack of joml pose and normal matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        this.poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85836_() {
        Pose top = this.poses.peek();
        this.poses.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void m_85849_() {
        if (this.poses.size() <= 1) {
            throw new IllegalStateException("PoseStack underflow");
        }
        this.poses.pop();
    }

    public Pose m_85850_() {
        return this.poses.peek();
    }

    public void m_85837_(double x, double y, double z) {
        this.m_252880_((float) x, (float) y, (float) z);
    }

    public void m_252880_(float x, float y, float z) {
        this.poses.peek().pose.translate(x, y, z);
    }

    public void m_85841_(float x, float y, float z) {
        Pose top = this.poses.peek();
        top.pose.scale(x, y, z);
        if (x != 0.0F && y != 0.0F && z != 0.0F) {
            top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    public void m_252781_(Quaternionf rotation) {
        Pose top = this.poses.peek();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() {
            return this.pose;
        }

        public Matrix3f m_252943_() {
            return this.normal;
        }
    }
}
