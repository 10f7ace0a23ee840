/*
 * Registers the admin command "alexinvitationtrail" with five subcommands, each of which runs one
 * InvitationTrailController operation on a single player. Every subcommand accepts an optional
 * player argument. Without it the handler receives null, and
 * AlexCommandRegistration.resolvePlayerTarget chooses the player. Each handler returns 0 when no
 * player is resolved, passes a failed ControllerResult to failControllerResult, and otherwise
 * sends coloured feedback and returns 1.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.InvitationTrailController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class InvitationTrailCommands {
    /**
     * Shared signature that lets targetCommand attach the bare form and the player-argument form
     * of a subcommand to one method; it declares CommandSyntaxException because reading the player
     * argument can throw it.
     */
    @FunctionalInterface
    private interface Handler {
        int run(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) throws CommandSyntaxException;
    }

    /**
     * Holds only static members, so instantiation is blocked.
     */
    private InvitationTrailCommands() {
    }

    /**
     * Each then call adds one literal branch, so "alexinvitationtrail expire" and
     * "alexinvitationtrail expire <player>" both reach expire.
     */
    static LiteralArgumentBuilder<CommandSourceStack> command() {
        return AlexCommandRegistration.adminCommand("alexinvitationtrail")
                .then(targetCommand("start", InvitationTrailCommands::start))
                .then(targetCommand("status", InvitationTrailCommands::status))
                .then(targetCommand("reveal", InvitationTrailCommands::reveal))
                .then(targetCommand("expire", InvitationTrailCommands::expire))
                .then(targetCommand("payoff", InvitationTrailCommands::payoff));
    }

    /**
     * Builds two execution paths for the same handler: the literal alone passes null as
     * explicitTarget, and the "player" argument passes the selected player instead.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> targetCommand(String name, Handler handler) {
        return Commands.m_82127_(name)
                .executes(ctx -> handler.run(ctx.getSource(), null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> handler.run(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))));
    }

    private static int start(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        // Returning 0 reports the command as unsuccessful; this method sends no message of its own
        // on this path.
        if (player == null) {
            return 0;
        }

        ControllerResult result = InvitationTrailController.forceTriggerDebug(player);
        // A failed result is never followed by the success message, because the value from
        // failControllerResult is returned straight away.
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Invitation Trail start failed", result, ChatFormatting.RED);
        }

        // The feedback text is built inside a supplier, and the true flag matches the other
        // subcommands that change state.
        source.m_288197_(() -> Component.m_237113_("Invitation Trail started for " + player.m_36316_().getName() + ".")
                .m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Read-only: no ControllerResult is checked, so once a player resolves this always returns 1.
     */
    private static int status(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        // Passes false here, unlike every other subcommand, which pass true.
        source.m_288197_(() -> Component.m_237113_("[Invitation Trail] " + InvitationTrailController.status(player))
                .m_130940_(ChatFormatting.YELLOW), false);
        return 1;
    }

    /**
     * Same resolve, check and report flow as start, but it calls forceRevealCurrent.
     */
    private static int reveal(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        ControllerResult result = InvitationTrailController.forceRevealCurrent(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Invitation Trail reveal failed", result, ChatFormatting.RED);
        }

        source.m_288197_(() -> Component.m_237113_("Invitation Trail current phase revealed.")
                .m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Ends the trail through InvitationTrailController.expire and reports success only when
     * result.success is true.
     */
    private static int expire(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        ControllerResult result = InvitationTrailController.expire(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Invitation Trail expire failed", result, ChatFormatting.RED);
        }

        source.m_288197_(() -> Component.m_237113_("Invitation Trail expired.")
                .m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Forces the final stage through forceFinalPayoff, with the same failure path as the other
     * changing subcommands.
     */
    private static int payoff(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        ControllerResult result = InvitationTrailController.forceFinalPayoff(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Invitation Trail payoff failed", result, ChatFormatting.RED);
        }

        source.m_288197_(() -> Component.m_237113_("Invitation Trail payoff forced.")
                .m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }
}
