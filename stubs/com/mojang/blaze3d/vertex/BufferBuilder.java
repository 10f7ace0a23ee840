// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferBuilder: counts the vertices of a begun batch (and where they stand) and hands them on as a finished buffer.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BufferBuilder implements VertexConsumer {
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertexCount;
    private final Vector3f positionSum = new Vector3f();

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (this.mode != null) {
            throw new IllegalStateException("Already building!");
        }
        this.mode = mode;
        this.format = format;
        this.vertexCount = 0;
        this.positionSum.zero();
    }

    public RenderedBuffer m_231175_() {
        if (this.mode == null) {
            throw new IllegalStateException("Not building!");
        }
        RenderedBuffer buffer = new RenderedBuffer(this.mode, this.format, this.vertexCount,
                this.positionSum.div(Math.max(1, this.vertexCount), new Vector3f()));
        this.mode = null;
        this.format = null;
        return buffer;
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        this.positionSum.add(pose.transformPosition(x, y, z, new Vector3f()));
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_86008_(int overlay) {
        return this;
    }

    @Override
    public VertexConsumer m_85969_(int light) {
        return this;
    }

    @Override
    public VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        this.vertexCount++;
    }

    // center: the mean of the vertices, posed
    public record RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount, Vector3f center) {
    }
}
