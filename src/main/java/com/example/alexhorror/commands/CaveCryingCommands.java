/*
 * Builds the testcavecry admin command tree, with a bare form and status, start and stop
 * subcommands that each optionally take a player argument. Every handler first resolves its target
 * through commandTarget and returns 0 without sending its own message when no player results.
 * Start and stop call CaveCryingController's debug entry points and report the returned
 * ControllerResult, while status only reads the controller's debug text. Handlers return 1 on
 * success and 0 on failure, and that value becomes the Brigadier command result.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.CaveCryingController;
import com.example.alexhorror.ControllerResult;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class CaveCryingCommands {
    private CaveCryingCommands() {
    }

    /**
     * The bare command and each bare subcommand pass null, which leaves the choice of target to
     * the shared resolver. The nested player argument passes the selected player instead, so every
     * subcommand has two entry paths into the same handler.
     */
    static LiteralArgumentBuilder<CommandSourceStack> command() {
        return AlexCommandRegistration.adminCommand("testcavecry")
                .executes(ctx -> status(ctx, null))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> status(ctx, null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> status(ctx, EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("start")
                        .executes(ctx -> start(ctx, null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> start(ctx, EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("stop")
                        .executes(ctx -> stop(ctx, null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> stop(ctx, EntityArgument.m_91474_(ctx, "player")))));
    }

    /**
     * A null return means no player could be resolved, and every caller turns that into a failed
     * command with result 0.
     */
    @Nullable
    private static ServerPlayer commandTarget(CommandContext<CommandSourceStack> ctx, @Nullable ServerPlayer explicitTarget) {
        return AlexCommandRegistration.resolvePlayerTarget(ctx.getSource(), explicitTarget);
    }

    private static int start(CommandContext<CommandSourceStack> ctx, @Nullable ServerPlayer explicitTarget) {
        CommandSourceStack source = (CommandSourceStack) ctx.getSource();
        ServerPlayer player = commandTarget(ctx, explicitTarget);
        if (player == null) {
            return 0;
        }
        // The status is read only after debugStartFor runs, so the success message shows the state
        // that the start produced.
        ControllerResult result = CaveCryingController.debugStartFor(player);
        if (result.success) {
            String status = CaveCryingController.debugStatusFor(player);
            source.m_288197_(() -> Component.m_237113_("Cave cry started. " + status), true);
            return 1;
        }
        // The status is still appended on failure so the operator sees the controller state next
        // to the reason. This path builds its own failure text instead of using
        // failControllerResult as stop does.
        String status = CaveCryingController.debugStatusFor(player);
        source.m_81352_(Component.m_237113_("Cave cry start failed: " + result.reason + " | " + status));
        return 0;
    }

    private static int stop(CommandContext<CommandSourceStack> ctx, @Nullable ServerPlayer explicitTarget) {
        CommandSourceStack source = (CommandSourceStack) ctx.getSource();
        ServerPlayer player = commandTarget(ctx, explicitTarget);
        if (player == null) {
            return 0;
        }
        // A failed stop is reported through the shared failControllerResult helper, and whatever
        // it returns becomes the command result.
        ControllerResult result = CaveCryingController.debugStopFor(player);
        if (result.success) {
            source.m_288197_(() -> Component.m_237113_("Cave cry stopped."), true);
            return 1;
        }
        return AlexCommandRegistration.failControllerResult(source, "Cave cry stop failed", result);
    }

    private static int status(CommandContext<CommandSourceStack> ctx, @Nullable ServerPlayer explicitTarget) {
        CommandSourceStack source = (CommandSourceStack) ctx.getSource();
        ServerPlayer player = commandTarget(ctx, explicitTarget);
        if (player == null) {
            return 0;
        }
        // Status only reads state, and it passes false as the feedback flag where start and stop
        // pass true.
        String status = CaveCryingController.debugStatusFor(player);
        source.m_288197_(() -> Component.m_237113_("Cave cry: " + status), false);
        return 1;
    }
}
