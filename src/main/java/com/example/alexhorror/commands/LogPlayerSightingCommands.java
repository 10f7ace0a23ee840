/*
 * Builds the "testlogplayer" command through AlexCommandRegistration.adminPlayerTargetCommand,
 * which hands the command source and an optional explicit player to testLogPlayer. The handler
 * resolves the target player and forces the Log Player Sighting debug trigger on
 * LogPlayerSightingController. A failed ControllerResult is passed to failControllerResult for
 * reporting.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.LogPlayerSightingController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Alex console command: LOG PLAYER SIGHTING. */
final class LogPlayerSightingCommands {
    private LogPlayerSightingCommands() {}

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testlogplayer", LogPlayerSightingCommands::testLogPlayer);
    }

    private static int testLogPlayer(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        // A null here means no player target could be resolved, so the command returns 0 without
        // calling the controller.
        if (player == null) return 0;

        ControllerResult result = LogPlayerSightingController.forceTriggerDebug(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Log Player Sighting failed", result);
        }

        source.m_288197_(() -> Component.m_237113_("Log Player Sighting triggered near " + player.m_6302_() + "."), true);
        // 1 reports success to the dispatcher; the failure branch returns whatever
        // failControllerResult produces.
        return 1;
    }
}
