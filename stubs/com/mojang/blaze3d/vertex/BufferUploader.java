// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferUploader: a finished buffer is dropped, nothing is drawn; the host may listen to what is drawn.
package com.mojang.blaze3d.vertex;

import java.util.function.Consumer;

public final class BufferUploader {
    // Host hook: told of each buffer drawn while set
    public static Consumer<BufferBuilder.RenderedBuffer> hostDrawn;

    private BufferUploader() {
    }

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        if (hostDrawn != null) {
            hostDrawn.accept(buffer);
        }
    }
}
