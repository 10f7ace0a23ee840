/*
 * Builds the 'bedoccupied' subtree, whose trigger, status, clear and 'pressure set <value>'
 * actions each take an optional player, and routes them to BedOccupiedController. Every handler
 * resolves its player through AlexCommandRegistration.resolvePlayerTarget, calls the controller,
 * and either reports the reason in red and returns 0 or announces the outcome and returns 1. This
 * builder sets no requires, so any permission gate must come from whatever registers or nests it.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.BedOccupiedController;
import com.example.alexhorror.ControllerResult;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class BedOccupiedCommands {
    private BedOccupiedCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        // Bare 'bedoccupied', 'pressure' and 'pressure set' have no executes, so they parse only
        // as incomplete commands. In the pressure path the player argument comes after value.
        return Commands.m_82127_("bedoccupied")
                .then(Commands.m_82127_("trigger")
                        .executes(ctx -> trigger(ctx.getSource(), null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> trigger(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> status(ctx.getSource(), null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> status(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("clear")
                        .executes(ctx -> clear(ctx.getSource(), null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> clear(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("pressure")
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 10))
                                        .executes(ctx -> setPressure(
                                                ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "value"),
                                                null))
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> setPressure(
                                                ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "value"),
                                                EntityArgument.m_91474_(ctx, "player")))))));
    }

    /**
     * Forces the event for the resolved player. A failure reads 'Bed Occupied failed: <reason>' in
     * red, and success names the player.
     */
    private static int trigger(final CommandSourceStack source, @Nullable final ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        ControllerResult result = BedOccupiedController.forceTrigger(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Bed Occupied failed", result, ChatFormatting.RED);
        }
        source.m_288197_(() -> Component.m_237113_("Bed Occupied active for " + player.m_36316_().getName()), true);
        return 1;
    }

    /**
     * Its only failure path is an unresolved player. Otherwise it prints the controller's status
     * string after '[Bed Occupied] ', passing false where the other handlers pass true.
     */
    private static int status(final CommandSourceStack source, @Nullable final ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("[Bed Occupied] " + BedOccupiedController.status(player)), false);
        return 1;
    }

    private static int clear(final CommandSourceStack source, @Nullable final ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        // The controller can refuse to clear; its reason is then shown in red and the command
        // returns 0.
        ControllerResult result = BedOccupiedController.clear(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Bed Occupied clear failed", result, ChatFormatting.RED);
        }
        source.m_288197_(() -> Component.m_237113_("Bed Occupied cleared for " + player.m_36316_().getName()), true);
        return 1;
    }

    /**
     * value arrives already limited to 0..10 and is echoed back on success, for example 'Bed
     * Occupied pressure set to 7 for <name>'.
     */
    private static int setPressure(
            final CommandSourceStack source,
            final int value,
            @Nullable final ServerPlayer explicitTarget) {
        // null here means a non-player source gave no player argument; resolvePlayerTarget has
        // already sent the error.
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        ControllerResult result = BedOccupiedController.setPressure(player, value);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Bed Occupied pressure failed", result, ChatFormatting.RED);
        }
        source.m_288197_(() ->
                Component.m_237113_("Bed Occupied pressure set to " + value + " for " + player.m_36316_().getName()),
                true);
        return 1;
    }
}
