// Stand-in for Forge's net.minecraftforge.client.ConfigScreenHandler: the extension point a mod uses to offer its config screen.
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ConfigScreenHandler {
    private ConfigScreenHandler() {
    }

    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}
