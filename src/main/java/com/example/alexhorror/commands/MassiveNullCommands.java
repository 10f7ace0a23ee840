/*
 * Defines the "testmassivenull" command tree with three actions on MassiveNullEventController:
 * trigger by default, plus "status" and "stop" subcommands. Each action takes an optional player
 * argument. Every handler first resolves the target through commandTarget and returns 0 if none is
 * found, before it touches the controller. Trigger and stop check the ControllerResult and send
 * failures to failControllerResult. Status only reads a debug string, so it has no failure path
 * once a player is found.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.MassiveNullEventController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Alex console command: MASSIVE NULL EVENT. */
final class MassiveNullCommands {
    private MassiveNullCommands() {}

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // The tree is "testmassivenull [player]", "testmassivenull status [player]" and
        // "testmassivenull stop [player]". When the player argument is omitted, null is passed as
        // the explicit target and resolvePlayerTarget chooses the player instead.
        return AlexCommandRegistration.adminCommand("testmassivenull")
                .executes(ctx -> trigger(ctx, null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> trigger(ctx, EntityArgument.m_91474_(ctx, "player"))))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> status(ctx, null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> status(ctx, EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("stop")
                        .executes(ctx -> stop(ctx, null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> stop(ctx, EntityArgument.m_91474_(ctx, "player")))));
    }

    /**
     * Thin wrapper so all three handlers resolve the target from the context's source in the same
     * way. It may return null, and each caller checks for that.
     */
    @Nullable
    private static ServerPlayer commandTarget(CommandContext<CommandSourceStack> ctx, @Nullable ServerPlayer explicitTarget) {
        return AlexCommandRegistration.resolvePlayerTarget(ctx.getSource(), explicitTarget);
    }

    private static int trigger(CommandContext<CommandSourceStack> ctx, @Nullable ServerPlayer explicitTarget) {
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = commandTarget(ctx, explicitTarget);
        if (player == null) return 0;

        ControllerResult result = MassiveNullEventController.forceTrigger(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Massive null event failed", result);
        }

        source.m_288197_(() -> Component.m_237113_("Massive null event triggered. Keep walking, then turn around.")
                .m_130940_(ChatFormatting.RED), true);
        return 1;
    }

    /**
     * Unlike trigger and stop, this returns 1 for any resolved player, because debugStatus returns
     * a plain string rather than a ControllerResult.
     */
    private static int status(CommandContext<CommandSourceStack> ctx, @Nullable ServerPlayer explicitTarget) {
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = commandTarget(ctx, explicitTarget);
        if (player == null) return 0;

        String status = MassiveNullEventController.debugStatus(player);
        source.m_288197_(() -> Component.m_237113_("Massive null status: " + status), false);
        return 1;
    }

    /**
     * Mirrors trigger, but calls forceStop and uses its own failure prefix, so a stop that the
     * controller rejects is reported rather than silently ignored.
     */
    private static int stop(CommandContext<CommandSourceStack> ctx, @Nullable ServerPlayer explicitTarget) {
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = commandTarget(ctx, explicitTarget);
        if (player == null) return 0;

        ControllerResult result = MassiveNullEventController.forceStop(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Massive null stop failed", result);
        }

        source.m_288197_(() -> Component.m_237113_("Massive null event stopped."), true);
        return 1;
    }
}
