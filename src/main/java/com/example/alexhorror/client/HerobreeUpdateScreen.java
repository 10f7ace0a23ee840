/*
 * Shows a modal prompt for the update described by an UpdateInfo, drawn over the screen that
 * opened it, with Install, Skip and Later buttons. Install opens the update's install URI, Skip
 * records the latest version through HerobreeUpdateChecker.skipVersion, and Later only dismisses;
 * all three then call m_7379_, which returns to previousScreen. Button placement and painting both
 * recompute the same centred panel from panelWidth and panelHeight, so the buttons land inside the
 * painted bottom strip.
 */
package com.example.alexhorror.client;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class HerobreeUpdateScreen extends Screen {
    private static final Component INSTALL = Component.m_237113_("Install");
    private static final Component SKIP = Component.m_237113_("Skip");
    private static final Component LATER = Component.m_237113_("Later");
    private static final Component EYEBROW = Component.m_237113_("THE OTHER ALEX");

    /**
     * May be null: rendering then paints its own background, and closing passes null on as the
     * next screen.
     */
    private final Screen previousScreen;
    private final HerobreeUpdateChecker.UpdateInfo update;

    public HerobreeUpdateScreen(Screen previousScreen, HerobreeUpdateChecker.UpdateInfo update) {
        // The update title becomes the screen title, later drawn as the panel heading at panelY +
        // 40.
        super(Component.m_237113_(update.title()));
        this.previousScreen = previousScreen;
        this.update = update;
    }

    @Override
    protected void m_7856_() {
        int panelWidth = this.panelWidth();
        int panelHeight = this.panelHeight();
        // Centring example: a 480-wide window gives a 390 panel, so panelX = (480 - 390) / 2 = 45.
        int panelX = (this.f_96543_ - panelWidth) / 2;
        int panelY = (this.f_96544_ - panelHeight) / 2;
        // 36 above the panel bottom puts the 20-high buttons inside the bottom strip painted from
        // 47 to 4 above the bottom.
        int buttonY = panelY + panelHeight - 36;
        // The 48 reserves 12-pixel margins on the left and right and 12-pixel gaps between
        // buttons; a 390 panel gives (390 - 48) / 3 = 114, capped at 96, while a 200 panel gives
        // 50.
        int buttonWidth = Math.min(96, (panelWidth - 48) / 3);
        this.m_142416_(Button.m_253074_(INSTALL, button -> {
            Util.m_137581_().m_137648_(this.update.installUri());
            this.m_7379_();
        }).m_252987_(panelX + 12, buttonY, buttonWidth, 20).m_253136_());
        this.m_142416_(Button.m_253074_(SKIP, button -> {
            HerobreeUpdateChecker.skipVersion(this.f_96541_, this.update.latestVersion());
            this.m_7379_();
        }).m_252987_(panelX + 24 + buttonWidth, buttonY, buttonWidth, 20).m_253136_());
        // Later is right-aligned 12 pixels from the panel edge, so spare width collects between
        // the Skip and Later buttons.
        this.m_142416_(Button.m_253074_(LATER, button -> this.m_7379_()).m_252987_(panelX + panelWidth - buttonWidth - 12, buttonY, buttonWidth, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing the previous screen first makes the panel look overlaid on it.
        if (this.previousScreen != null) {
            this.previousScreen.m_88315_(graphics, mouseX, mouseY, partialTick);
        } else {
            this.m_280273_(graphics);
        }
        int panelWidth = this.panelWidth();
        int panelHeight = this.panelHeight();
        int panelX = (this.f_96543_ - panelWidth) / 2;
        int panelY = (this.f_96544_ - panelHeight) / 2;
        int textX = panelX + 18;
        int textWidth = panelWidth - 36;

        // Fill order matters because each fill covers the earlier ones: full-screen tint, shadow
        // offset by 7, border, nested inset layers, 28-high header band, 4-wide left stripe, two
        // divider rows, then the bottom button strip.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, -1207959552);
        graphics.m_280509_(panelX + 7, panelY + 7, panelX + panelWidth + 7, panelY + panelHeight + 7, -1728053248);
        graphics.m_280509_(panelX - 2, panelY - 2, panelX + panelWidth + 2, panelY + panelHeight + 2, -16448507);
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, -15396588);
        graphics.m_280509_(panelX + 2, panelY + 2, panelX + panelWidth - 2, panelY + panelHeight - 2, -14608099);
        graphics.m_280509_(panelX + 4, panelY + 4, panelX + panelWidth - 4, panelY + panelHeight - 4, -15725296);
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + 28, -14020332);
        graphics.m_280509_(panelX, panelY, panelX + 4, panelY + panelHeight, -1754827);
        graphics.m_280509_(panelX + 4, panelY + 28, panelX + panelWidth - 4, panelY + 29, -10869720);
        graphics.m_280509_(panelX + 4, panelY + panelHeight - 48, panelX + panelWidth - 4, panelY + panelHeight - 47, -12963789);
        graphics.m_280509_(panelX + 4, panelY + panelHeight - 47, panelX + panelWidth - 4, panelY + panelHeight - 4, -15265002);

        graphics.m_280614_(this.f_96547_, EYEBROW, textX, panelY + 10, -38294, false);
        graphics.m_280614_(this.f_96547_, this.f_96539_, textX, panelY + 40, -7968, false);
        // Rows sit at fixed offsets, so the message has 44 pixels, four 12-pixel lines, before
        // reaching the version row at 106.
        this.drawWrapped(graphics, Component.m_237113_(this.update.message()), textX, panelY + 62, textWidth, -1646368);
        this.drawWrapped(graphics, Component.m_237113_("Installed: " + this.update.currentVersion() + "  Latest: " + this.update.latestVersion()), textX, panelY + 106, textWidth, -2570753);
        // A blank changelog is not drawn at all, leaving the space empty.
        if (!this.update.changelog().isBlank()) {
            this.drawWrapped(graphics, Component.m_237113_(this.update.changelog()), textX, panelY + 128, textWidth, -3160121);
        }
        // Called last so the buttons paint on top of the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(this.previousScreen);
    }

    @Override
    public boolean m_6913_() {
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private int panelWidth() {
        // Keeps a 16-pixel margin on each side; a 300-wide window gives a 268 panel.
        return Math.min(390, this.f_96543_ - 32);
    }

    private int panelHeight() {
        return Math.min(214, this.f_96544_ - 32);
    }

    private void drawWrapped(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        // The font splits the text into lines no wider than width; each is drawn 12 pixels below
        // the one before.
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(text, width);
        for (int i = 0; i < lines.size(); ++i) {
            graphics.m_280649_(this.f_96547_, lines.get(i), x, y + i * 12, color, false);
        }
    }
}
