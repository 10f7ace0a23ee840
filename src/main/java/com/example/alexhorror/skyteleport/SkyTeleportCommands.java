/*
 * Builds the admin "skyteleport" command tree and sends each branch to a handler that resolves a
 * target player and delegates the actual work to SkyTeleportController. The bare command or a
 * "player" argument starts a fall, "cancel" ends one, and "stats" reports how many players are
 * falling. Handlers keep no state of their own and return 1 on success and 0 on failure.
 */
package com.example.alexhorror.skyteleport;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.commands.AlexCommandRegistration;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;

/**
 * Sky teleport commands.
 * Contains: skyteleport, skyteleport cancel and skyteleport stats.
 */
public final class SkyTeleportCommands {

    /**
     * The class holds only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private SkyTeleportCommands() {
    }

    // ==================== Sky Teleport Commands ====================

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // The root node and its "player" child both run executeSkyTeleport, the first with a null
        // target so commandTarget picks the player. The "cancel" branch follows the same shape.
        // "stats" takes no argument.
        return AlexCommandRegistration.adminCommand("skyteleport")
                    .executes(ctx -> executeSkyTeleport(ctx, null))
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(ctx -> executeSkyTeleport(ctx, EntityArgument.m_91474_(ctx, "player"))))
                .then(Commands.m_82127_("cancel")
                        .executes(ctx -> cancelSkyTeleport(ctx, null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> cancelSkyTeleport(ctx, EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("stats")
                        .executes(SkyTeleportCommands::showSkyTeleportStats));
    }

    @Nullable
    private static ServerPlayer commandTarget(CommandContext<CommandSourceStack> ctx, @Nullable ServerPlayer explicitTarget) {
        // Every handler returns 0 as soon as this yields null, and adds no message of its own.
        return AlexCommandRegistration.resolvePlayerTarget(ctx.getSource(), explicitTarget);
    }

    /**
     * Execute sky teleport
     */
    private static int executeSkyTeleport(CommandContext<CommandSourceStack> ctx, @Nullable ServerPlayer explicitTarget) {
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = commandTarget(ctx, explicitTarget);
        if (player == null) {
            return 0;
        }

        // The dimension check runs before the falling check. A player outside the Overworld's
        // dimension type is rejected with that message even if the controller has them falling.
        if (!player.m_9236_().m_220362_().equals(BuiltinDimensionTypes.f_223538_)) {
            source.m_81352_(Component.m_237113_("Sky teleport only works in the Overworld!").m_130940_(ChatFormatting.RED));
            return 0;
        }

        // This stops a second teleport from starting while the controller still tracks the player
        // as falling.
        if (SkyTeleportController.isPlayerFalling(player)) {
            source.m_81352_(Component.m_237113_("You're already falling from the sky!").m_130940_(ChatFormatting.RED));
            return 0;
        }

        ControllerResult result = SkyTeleportController.teleportToSky(player);
        if (result.success) {
            source.m_288197_(() -> Component.m_237113_("OK Teleported to sky! Falling... don't worry, you'll be safe!")
                    .m_130940_(ChatFormatting.GREEN), true);
            return 1;
        }
        // On a controller failure, building the error message and the return value is left to
        // failControllerResult.
        return AlexCommandRegistration.failControllerResult(source, "Failed to initiate sky teleport", result, ChatFormatting.RED);
    }

    /**
     * Cancel sky teleport
     */
    private static int cancelSkyTeleport(CommandContext<CommandSourceStack> ctx, @Nullable ServerPlayer explicitTarget) {
        CommandSourceStack source = ctx.getSource();
        ServerPlayer player = commandTarget(ctx, explicitTarget);
        if (player == null) {
            return 0;
        }

        // A false result means the controller had no fall to cancel for this player, which leads
        // to the yellow message and a result of 0.
        boolean wasCancelled = SkyTeleportController.cancelFall(player);
        if (wasCancelled) {
            source.m_288197_(
                    () -> Component.m_237113_("OK Sky teleport cancelled - returned to safety").m_130940_(ChatFormatting.GREEN),
                    true);
            return 1;
        }

        source.m_81352_(Component.m_237113_("You're not currently falling from the sky!").m_130940_(ChatFormatting.YELLOW));
        return 0;
    }

    /**
     * Show sky teleport statistics
     */
    private static int showSkyTeleportStats(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // The count is read once, so both message lambdas and the zero check see the same value.
        // With 0 falling, a third gray line is added, and the command still returns 1.
        int fallingCount = SkyTeleportController.getFallingPlayerCount();

        source.m_288197_(() -> Component.m_237113_("=== Sky Teleport Stats ===")
                .m_130944_(new ChatFormatting[]{ChatFormatting.GOLD, ChatFormatting.BOLD}), false);
        source.m_288197_(() -> Component.m_237113_("Currently falling players: " + fallingCount)
                .m_130940_(ChatFormatting.YELLOW), false);

        if (fallingCount == 0) {
            source.m_288197_(() -> Component.m_237113_("-> No active sky teleport events").m_130940_(ChatFormatting.GRAY), false);
        }

        return 1;
    }
}
