/*
 * Registers the admin-only moogcity branch under the alex command and turns its trigger, status
 * and stop subcommands into calls on MoogCityController. Each subcommand runs either bare or with
 * a player argument, and both forms reach the same handler, passing null or the parsed player.
 * Every handler resolves its target through AlexCommandRegistration first and returns 0 without
 * touching the controller when no player comes back. Otherwise it returns 1, except when a trigger
 * is rejected.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.MoogCityController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class MoogCityCommands {
    private MoogCityCommands() {
    }

    /**
     * Builds the tree only, leaving registration to the caller. Each leaf pairs a bare form with
     * an explicit player form. The bare form passes null so that resolvePlayerTarget picks the
     * player.
     */
    static LiteralArgumentBuilder<CommandSourceStack> command() {
        return AlexCommandRegistration.adminCommand("alex")
                .then(Commands.m_82127_("moogcity")
                        .then(Commands.m_82127_("trigger")
                                .executes(ctx -> trigger(ctx.getSource(), null))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> trigger(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> status(ctx.getSource(), null))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> status(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                        .then(Commands.m_82127_("stop")
                                .executes(ctx -> stop(ctx.getSource(), null))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> stop(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))))));
    }

    /**
     * Forces a start through the controller. If the result's success flag is false, the failure
     * goes through failControllerResult and its return value becomes the command result, so no
     * success message is sent.
     */
    private static int trigger(CommandSourceStack source, ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        ControllerResult result = MoogCityController.forceTrigger(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Moog City rejected", result);
        }
        source.m_288197_(() -> Component.m_237113_("Moog City started for " + player.m_7755_().getString() + "."), true);
        return 1;
    }

    /**
     * Read-only: it sends the controller's status text, prefixed with the player's name, and
     * changes no state.
     */
    private static int status(CommandSourceStack source, ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Moog City " + player.m_7755_().getString() + ": "
                + MoogCityController.status(player)), false);
        return 1;
    }

    /**
     * The call to stop returns nothing here, so the success message is sent whenever a target
     * resolves, whether or not anything was running.
     */
    private static int stop(CommandSourceStack source, ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        MoogCityController.stop(player);
        source.m_288197_(() -> Component.m_237113_("Moog City stopped for " + player.m_7755_().getString() + "."), true);
        return 1;
    }
}
