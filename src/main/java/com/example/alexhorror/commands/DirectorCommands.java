package com.example.alexhorror.commands;

import com.example.alexhorror.EventDirector;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Root {@code /alex} literal. CommandEvents hangs the other /alex branches off it; its own
 * {@code director} branch reports the director's state and switches autonomous controllers.
 */
public final class DirectorCommands {
    private DirectorCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return AlexCommandRegistration.adminCommand("alex")
                .then(Commands.m_82127_("director")
                        .executes(ctx -> status(ctx.getSource(), null))
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> status(ctx.getSource(), null))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> status(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                        .then(Commands.m_82127_("autonomous")
                                .executes(ctx -> autonomousStatus(ctx.getSource()))
                                .then(Commands.m_82127_("on")
                                        .executes(ctx -> setAutonomous(ctx.getSource(), true)))
                                .then(Commands.m_82127_("off")
                                        .executes(ctx -> setAutonomous(ctx.getSource(), false)))));
    }

    private static int status(final CommandSourceStack source, @Nullable final ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("[Director] " + player.m_36316_().getName() + ": "
                + EventDirector.status(player)), false);
        return 1;
    }

    private static int autonomousStatus(final CommandSourceStack source) {
        boolean enabled = EventDirector.isAutonomousControllersEnabled();
        source.m_288197_(() -> Component.m_237113_("[Director] autonomous controllers " + (enabled ? "on" : "off")), false);
        return 1;
    }

    private static int setAutonomous(final CommandSourceStack source, final boolean enabled) {
        EventDirector.setAutonomousControllersEnabled(enabled);
        source.m_288197_(() -> Component.m_237113_("[Director] autonomous controllers " + (enabled ? "enabled" : "disabled")), true);
        return 1;
    }
}
