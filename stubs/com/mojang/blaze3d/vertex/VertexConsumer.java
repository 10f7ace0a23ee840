// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexConsumer: the vertex builder chain; implementations may discard.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z);

    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    VertexConsumer m_7421_(float u, float v);

    VertexConsumer m_86008_(int overlay);

    VertexConsumer m_85969_(int light);

    VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z);

    void m_5752_();

    // A consumer that drops every vertex: nothing is rasterised in the stand-in.
    VertexConsumer DISCARD = new VertexConsumer() {
        public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
            return this;
        }

        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            return this;
        }

        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        public VertexConsumer m_86008_(int overlay) {
            return this;
        }

        public VertexConsumer m_85969_(int light) {
            return this;
        }

        public VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
            return this;
        }

        public void m_5752_() {
        }
    };
}
