/*
 * Screen that shows a centered warning panel saying the mod needs extra setup, with a button that
 * opens the mod page, a Continue button and an opt-out checkbox. m_7856_ places the widgets and
 * m_88315_ draws the panel and wrapped text using the same size arithmetic, so the two must change
 * together. Continue calls m_7379_, which returns to the screen passed to the constructor. Before
 * that, it calls StartupSetupWarningController.disableFutureWarnings if the checkbox is ticked.
 */
package com.example.alexhorror.client;

import java.net.URI;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class StartupSetupWarningScreen extends Screen {
    private static final URI MOD_PAGE = URI.create("https://www.curseforge.com/minecraft/mc-mods/the-other-alex");
    private static final Component TITLE = Component.m_237113_("Important Setup Required");
    private static final Component WARNING = Component.m_237113_("The Other Alex needs extra setup to be experienced fully. "
            + "Please read the mod page before playing, especially if you want voice, sound, and optional integration "
            + "features to work as intended.");
    private static final Component PAGE = Component.m_237113_("Mod page: " + MOD_PAGE);
    private static final Component DO_NOT_SHOW_AGAIN = Component.m_237113_("Do not show this pop up again");

    private final Screen previousScreen;
    private Checkbox doNotShowAgain;

    public StartupSetupWarningScreen(Screen previousScreen) {
        super(TITLE);
        this.previousScreen = previousScreen;
    }

    @Override
    protected void m_7856_() {
        // The panel is capped at 420 by 230 and otherwise keeps a 20 px margin on each side. For
        // example, on a 400-wide screen panelWidth = min(420, 360) = 360 and panelX = (400 - 360)
        // / 2 = 20.
        int panelWidth = Math.min(420, f_96543_ - 40);
        int panelHeight = Math.min(230, f_96544_ - 40);
        int panelX = (f_96543_ - panelWidth) / 2;
        int panelY = (f_96544_ - panelHeight) / 2;
        int buttonY = panelY + panelHeight - 44;
        // Two buttons sit 14 px in from each panel edge. With panelWidth 360, buttonWidth =
        // min(180, 324 / 2) = 162, which leaves an 8 px gap between them.
        int buttonWidth = Math.min(180, (panelWidth - 36) / 2);

        // The 20 px checkbox starts 72 px above the panel bottom and the buttons start 44 px above
        // it, leaving 8 px between them.
        doNotShowAgain = new Checkbox(panelX + 14, panelY + panelHeight - 72, panelWidth - 28, 20, DO_NOT_SHOW_AGAIN, false);
        m_142416_(doNotShowAgain);

        m_142416_(Button.m_253074_(Component.m_237113_("Open Mod Page"), button -> Util.m_137581_().m_137648_(MOD_PAGE))
                .m_252987_(panelX + 14, buttonY, buttonWidth, 20)
                .m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("Continue"), button -> m_7379_())
                .m_252987_(panelX + panelWidth - buttonWidth - 14, buttonY, buttonWidth, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);

        // Repeats the geometry from m_7856_ so the drawn panel lines up with the widgets placed
        // there.
        int panelWidth = Math.min(420, f_96543_ - 40);
        int panelHeight = Math.min(230, f_96544_ - 40);
        int panelX = (f_96543_ - panelWidth) / 2;
        int panelY = (f_96544_ - panelHeight) / 2;
        int textX = panelX + 22;
        int textWidth = panelWidth - 44;

        // Draws in order: a translucent full-screen dim, the panel body, a 2 px top accent and a 2
        // px bottom strip.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0x99000000);
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xEE120F12);
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + 2, 0xFFE53935);
        graphics.m_280509_(panelX, panelY + panelHeight - 2, panelX + panelWidth, panelY + panelHeight, 0xFF3B3436);

        graphics.m_280653_(f_96547_, TITLE, f_96543_ / 2, panelY + 20, 0xFFFFE0E0);
        drawWrapped(graphics, WARNING, textX, panelY + 52, textWidth, 0xFFE6E0E0);
        drawWrapped(graphics, PAGE, textX, panelY + 126, textWidth, 0xFFD8C5FF);
        // The widgets are drawn last so they appear on top of the panel fills.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // The null check covers m_7379_ being called before m_7856_ has created the checkbox.
        if (doNotShowAgain != null && doNotShowAgain.m_93840_()) {
            StartupSetupWarningController.disableFutureWarnings();
        }
        f_96541_.m_91152_(previousScreen);
    }

    @Override
    public boolean m_6913_() {
        return true;
    }

    private void drawWrapped(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        List<FormattedCharSequence> lines = f_96547_.m_92923_(text, width);
        for (int i = 0; i < lines.size(); i++) {
            graphics.m_280649_(f_96547_, lines.get(i), x, y + i * 12, color, false);
        }
    }
}
