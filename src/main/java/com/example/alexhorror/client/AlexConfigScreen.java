/*
 * A screen with two centered buttons, one opening the mod's common config file in the system's
 * file handler and one returning to the screen it was opened from. The config path is fixed in the
 * constructor and reused both for the file-name label drawn each frame and for the open action.
 * Closing by button or by m_7379_ goes through closeScreen.
 */
package com.example.alexhorror.client;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

public class AlexConfigScreen extends Screen {
    private final Screen previousScreen;
    private final Path configPath;

    public AlexConfigScreen(Screen previousScreen) {
        super(Component.m_237113_("Herobree(TheOtherAlex) Config"));
        this.previousScreen = previousScreen;
        // Resolved once per screen instance against Forge's config directory, so the label and
        // openConfig always agree on the same file.
        this.configPath = FMLPaths.CONFIGDIR.get().resolve("Herobree (The other Alex)-common.toml").normalize();
    }

    @Override
    protected void m_7856_() {
        int buttonWidth = 180;
        // With f_96543_ at 400, left is (400 - 180) / 2 = 110, which centers both 180-wide
        // buttons.
        int left = (this.f_96543_ - buttonWidth) / 2;
        int top = this.f_96544_ / 2 - 12;

        this.m_142416_(Button.m_253074_(Component.m_237113_("Open Config File"), button -> this.openConfig())
            .m_252987_(left, top, buttonWidth, 20)
            .m_253136_());

        // Placed 28 below the first button, which leaves an 8-pixel gap under the 20-pixel-high
        // button above it.
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> this.closeScreen())
            .m_252987_(left, top + 28, buttonWidth, 20)
            .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 54, 0xFFFFFF);
        graphics.m_280137_(this.f_96547_, this.configPath.getFileName().toString(), this.f_96543_ / 2, this.f_96544_ / 2 - 36, 0xA0A0A0);
        graphics.m_280137_(this.f_96547_, "Restart the game after editing configs so changes apply.", this.f_96543_ / 2, this.f_96544_ / 2 - 24, 0xD0D0D0);
        // Called last so the buttons are drawn over the background and text.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        this.closeScreen();
    }

    private void openConfig() {
        if (Files.exists(this.configPath)) {
            Util.m_137581_().m_137644_(this.configPath.toFile());
            return;
        }
        // When the file does not exist yet, the config directory is opened instead, so the button
        // still does something useful.
        Util.m_137581_().m_137644_(FMLPaths.CONFIGDIR.get().toFile());
    }

    private void closeScreen() {
        // The null check covers a call made before the screen has been given its client reference.
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.previousScreen);
        }
    }
}
