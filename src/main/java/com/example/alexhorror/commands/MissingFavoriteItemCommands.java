/*
 * Supplies a "missingitem" literal branch, meant to be attached under another command, with five
 * subcommands that drive MissingFavoriteItemController: trigger, triggerheld, status, return and
 * cancel. Every handler resolves a target player through
 * AlexCommandRegistration.resolvePlayerTarget and returns 0 when none is found. Trigger and
 * triggerheld forward a delay in seconds to the controller. Status prints the controller's status
 * string. The remaining handlers check the ControllerResult and send failures to
 * failControllerResult in red.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.MissingFavoriteItemController;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class MissingFavoriteItemCommands {
    /**
     * Used whenever delaySeconds is omitted, both with no arguments and with only a player given,
     * so "missingitem trigger <player>" passes 180.
     */
    private static final int DEFAULT_DELAY_SECONDS = 180; // 3 minutes

    private MissingFavoriteItemCommands() {}

    /**
     * Returned unregistered so a caller can nest it with then(...). The argument chains mean
     * delaySeconds can only follow a player, so a delay alone cannot target the resolved default
     * player. For example, "missingitem triggerheld <player> 30" calls triggerHeld(source, player,
     * 30), while "missingitem triggerheld" calls triggerHeld(source, null, 180).
     */
    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        return Commands.m_82127_("missingitem")
                .then(Commands.m_82127_("trigger")
                        .executes(ctx -> trigger(ctx.getSource(), null, DEFAULT_DELAY_SECONDS))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> trigger(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"), DEFAULT_DELAY_SECONDS))
                                .then(Commands.m_82129_("delaySeconds", IntegerArgumentType.integer(1, 600))
                                        .executes(ctx -> trigger(
                                                ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player"),
                                                IntegerArgumentType.getInteger(ctx, "delaySeconds"))))))
                .then(Commands.m_82127_("triggerheld")
                        .executes(ctx -> triggerHeld(ctx.getSource(), null, DEFAULT_DELAY_SECONDS))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> triggerHeld(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"), DEFAULT_DELAY_SECONDS))
                                .then(Commands.m_82129_("delaySeconds", IntegerArgumentType.integer(1, 600))
                                        .executes(ctx -> triggerHeld(
                                                ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player"),
                                                IntegerArgumentType.getInteger(ctx, "delaySeconds"))))))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> status(ctx.getSource(), null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> status(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("return")
                        .executes(ctx -> returnNow(ctx.getSource(), null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> returnNow(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("cancel")
                        .executes(ctx -> cancel(ctx.getSource(), null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> cancel(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))));
    }

    /**
     * Resolves the target, then asks the controller to start the event with the given delay. The
     * success text names the resolved player, not the command source.
     */
    private static int trigger(CommandSourceStack source, @Nullable ServerPlayer explicitTarget, int delaySeconds) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;

        ControllerResult result = MissingFavoriteItemController.forceTrigger(player, delaySeconds);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Missing Favorite Item failed", result, ChatFormatting.RED);
        }

        source.m_288197_(() -> Component.m_237113_("Missing Favorite Item started for " + player.m_36316_().getName()), true);
        return 1;
    }

    /**
     * Differs from trigger only in calling forceTriggerHeld and in its message texts. The delay
     * handling and the target resolution are the same.
     */
    private static int triggerHeld(CommandSourceStack source, @Nullable ServerPlayer explicitTarget, int delaySeconds) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;

        ControllerResult result = MissingFavoriteItemController.forceTriggerHeld(player, delaySeconds);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Missing held item failed", result, ChatFormatting.RED);
        }

        source.m_288197_(() -> Component.m_237113_("Missing Favorite Item started from held item for " + player.m_36316_().getName()), true);
        return 1;
    }

    /**
     * Returns 1 for any resolved player, because status yields a string instead of a
     * ControllerResult. The text is prefixed with "[Missing Item]".
     */
    private static int status(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;
        source.m_288197_(() -> Component.m_237113_("[Missing Item] " + MissingFavoriteItemController.status(player)), false);
        return 1;
    }

    /**
     * Takes no delay. It asks the controller to begin the return immediately and reports a
     * rejected request through failControllerResult.
     */
    private static int returnNow(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;
        ControllerResult result = MissingFavoriteItemController.returnNow(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Missing item return failed", result, ChatFormatting.RED);
        }

        source.m_288197_(() -> Component.m_237113_("Missing item return started for " + player.m_36316_().getName()), true);
        return 1;
    }

    /**
     * The success text says the item was "canceled and restored", which reflects a successful
     * result from MissingFavoriteItemController.cancel. Failures are reported in red like the
     * other handlers.
     */
    private static int cancel(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;
        ControllerResult result = MissingFavoriteItemController.cancel(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Missing item cancel failed", result, ChatFormatting.RED);
        }

        source.m_288197_(() -> Component.m_237113_("Missing item canceled and restored for " + player.m_36316_().getName()), true);
        return 1;
    }
}
