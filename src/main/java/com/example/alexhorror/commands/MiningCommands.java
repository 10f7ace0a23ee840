/*
 * Builds Brigadier command trees that force mining-related controller events on a player, using
 * the helpers in AlexCommandRegistration. Each handler resolves the target player, either the
 * explicit argument or, when that is null, whatever resolvePlayerTarget picks from the source. It
 * then calls one controller and sends a success message, or hands the ControllerResult to
 * failControllerResult. Handlers return 1 on success, 0 when no player resolves, and otherwise
 * whatever failControllerResult returns. The strip-mining trap tree is built by hand because it
 * adds a solo variant and a status subcommand.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.CaveFindController;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.CrawlingTunnelController;
import com.example.alexhorror.GhostMiningController;
import com.example.alexhorror.MirroredMiningController;
import com.example.alexhorror.StripMiningTrapController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Alex console commands for mining-related controller events. */
final class MiningCommands {
    /**
     * Holds only static command factories and handlers, so instances are not allowed.
     */
    private MiningCommands() {}

    /**
     * The handler takes the source and a nullable player, matching the shape
     * adminPlayerTargetCommand is given for each simple command here.
     */
    static LiteralArgumentBuilder<CommandSourceStack> ghostMiningCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testghostmining", MiningCommands::testGhostMining);
    }

    static LiteralArgumentBuilder<CommandSourceStack> mirroredMiningCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testmirroredmining", MiningCommands::testMirroredMining);
    }

    static LiteralArgumentBuilder<CommandSourceStack> caveFindCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testcavefind", MiningCommands::testCaveFind);
    }

    static LiteralArgumentBuilder<CommandSourceStack> stripMiningTrapCommand() {
        // The tree has five leaves: bare, player, solo, solo player and status. Each trigger leaf
        // without a player argument passes null so that the target is resolved later. The boolean
        // selects the solo controller path.
        return AlexCommandRegistration.adminCommand("teststripminingtrap")
                .executes(ctx -> testStripMiningTrap(ctx.getSource(), null, false))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> testStripMiningTrap(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"), false)))
                .then(Commands.m_82127_("solo")
                        .executes(ctx -> testStripMiningTrap(ctx.getSource(), null, true))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> testStripMiningTrap(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"), true))))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> {
                            // Reports the text of StripMiningTrapController.debugStatus for the
                            // source's m_81377_ value. The flag is false here, while every trigger
                            // message passes true.
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    StripMiningTrapController.debugStatus(ctx.getSource().m_81377_())), false);
                            // Status always reports success, whatever the debug text says.
                            return 1;
                        }));
    }

    static LiteralArgumentBuilder<CommandSourceStack> crawlingTunnelCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testcrawlingtunnel", MiningCommands::testCrawlingTunnel);
    }

    private static int testGhostMining(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        // With no resolvable player the controller is never called and the command yields 0.
        if (player == null) return 0;

        // Forces the event immediately; the success text mentions that it adapts to tunnels versus
        // open caves, but that choice happens inside the controller.
        ControllerResult result = GhostMiningController.forceEventForPlayer(player);
        if (result.success) {
            source.m_288197_(() -> Component.m_237113_("Ghost mining triggered! (Adapts to tunnels vs open caves)"), true);
            return 1;
        }
        return AlexCommandRegistration.failControllerResult(source, "Ghost mining failed", result);
    }

    private static int testMirroredMining(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;

        // Arms a debug trigger rather than firing the event, so the effect depends on the player
        // mining afterwards. The two-second window appears only in the message text.
        ControllerResult result = MirroredMiningController.armTriggerDebug(player);
        if (result.success) {
            source.m_288197_(() -> Component.m_237113_("Mirrored mining debug armed for 2 seconds. Start mining now."), true);
            return 1;
        }
        return AlexCommandRegistration.failControllerResult(source, "Mirrored mining failed", result);
    }

    private static int testCaveFind(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;

        // Unlike ghost mining, the failure branch comes first here, but the outcomes are the same.
        ControllerResult result = CaveFindController.trigger(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Failed to trigger Cave Find", result);
        }

        source.m_288197_(() -> Component.m_237113_("Cave Find event triggered!"), true);
        return 1;
    }

    private static int testStripMiningTrap(CommandSourceStack source, @Nullable ServerPlayer explicitTarget, boolean allowSoloCompanionBypass) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;

        // With solo set, forceTriggerDebugSolo is used; its message mentions a companion bypass.
        // Otherwise forceTriggerDebug runs.
        ControllerResult result = allowSoloCompanionBypass
                ? StripMiningTrapController.forceTriggerDebugSolo(player)
                : StripMiningTrapController.forceTriggerDebug(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Strip-Mining Trap failed", result);
        }

        // For example, the solo path reports "Strip-Mining Trap event triggered (solo debug
        // companion bypass)." and the normal path reports "Strip-Mining Trap event triggered.".
        String suffix = allowSoloCompanionBypass ? " (solo debug companion bypass)." : ".";
        source.m_288197_(() -> Component.m_237113_("Strip-Mining Trap event triggered" + suffix), true);
        return 1;
    }

    private static int testCrawlingTunnel(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;

        // Uses forceTrigger, with the same resolve, trigger and report sequence as the other
        // handlers.
        ControllerResult result = CrawlingTunnelController.forceTrigger(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Crawling Tunnel failed", result);
        }

        source.m_288197_(() -> Component.m_237113_("Crawling Tunnel event triggered!"), true);
        return 1;
    }
}
