// Stand-in for Minecraft's net.minecraft.client.gui.screens.TitleScreen: the main menu the client shows outside a world.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.m_237113_("Minecraft"));
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
