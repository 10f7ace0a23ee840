/*
 * Builds the testclimbbolt admin command, where the bare form or a bare player argument arms the
 * climb bolt debug scene and the status and cancel subcommands inspect or end it. Each handler
 * resolves its target through commandTarget and the shared AlexCommandRegistration resolver, and
 * returns 0 without its own message when no player results. Arming and cancelling go through
 * ClimbTransitionBoltController, and a failed ControllerResult is passed to failControllerResult.
 * Status only reads the controller's debug string, and each success returns 1.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.ClimbTransitionBoltController;
import com.example.alexhorror.ControllerResult;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class ClimbTransitionBoltCommands {
    private ClimbTransitionBoltCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Arming hangs directly off the root, so /testclimbbolt with no subcommand, or with just a
        // player, arms the scene for that target, and the status and cancel literals sit beside
        // that player argument.
        return AlexCommandRegistration.adminCommand("testclimbbolt")
                .executes(ctx -> arm(ctx, null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> arm(ctx, EntityArgument.m_91474_(ctx, "player"))))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> status(ctx, null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> status(ctx, EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("cancel")
                        .executes(ctx -> cancel(ctx, null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> cancel(ctx, EntityArgument.m_91474_(ctx, "player")))));
    }

    @Nullable
    private static ServerPlayer commandTarget(CommandContext<CommandSourceStack> ctx, @Nullable ServerPlayer explicitTarget) {
        return AlexCommandRegistration.resolvePlayerTarget(ctx.getSource(), explicitTarget);
    }

    private static int arm(CommandContext<CommandSourceStack> ctx, @Nullable ServerPlayer explicitTarget) {
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = commandTarget(ctx, explicitTarget);
        if (player == null) {
            return 0;
        }
        ControllerResult result = ClimbTransitionBoltController.armDebug(player);
        // A failed arm returns early through failControllerResult, so the instructions below are
        // only sent once arming has succeeded.
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Failed to arm climb bolt", result);
        }

        // Three components are chained, a yellow headline followed by two gray hint lines that
        // start with a newline and indentation, telling the operator to climb a ladder or
        // scaffolding path toward a new landing and then check the status subcommand. False is
        // passed as the feedback flag, as in status.
        source.m_288197_(() -> Component.m_237113_("OK Climb bolt armed.").m_130940_(ChatFormatting.YELLOW)
                .m_7220_(Component.m_237113_("\n  Climb a ladder/scaffolding path toward a new landing.").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("\n  Use /testclimbbolt status to inspect state.").m_130940_(ChatFormatting.GRAY)), false);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx, @Nullable ServerPlayer explicitTarget) {
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = commandTarget(ctx, explicitTarget);
        if (player == null) {
            return 0;
        }
        // Only reads the controller's state, and the [ClimbBolt] prefix marks the line in chat.
        String status = ClimbTransitionBoltController.debugStatus(player);
        source.m_288197_(() -> Component.m_237113_("[ClimbBolt] " + status), false);
        return 1;
    }

    private static int cancel(CommandContext<CommandSourceStack> ctx, @Nullable ServerPlayer explicitTarget) {
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = commandTarget(ctx, explicitTarget);
        if (player == null) {
            return 0;
        }
        // Cancelling goes through cancelActive, and its failure reason is reported by the shared
        // helper. A successful cancel passes true as the feedback flag, unlike arm and status.
        ControllerResult result = ClimbTransitionBoltController.cancelActive(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Failed to cancel climb bolt scene", result);
        }
        source.m_288197_(() -> Component.m_237113_("Climb bolt scene canceled."), true);
        return 1;
    }
}
