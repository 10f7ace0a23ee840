// Stand-in for Mojang's com.mojang.blaze3d.platform.Window: a fixed-size window with a GUI scale, no real display.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int m_85441_() {
        return this.width;
    }

    public int m_85442_() {
        return this.height;
    }

    public int m_85445_() {
        return this.width / this.guiScale;
    }

    public int m_85446_() {
        return this.height / this.guiScale;
    }
}
