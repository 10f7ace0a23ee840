/*
 * Admin test commands for the behind-you events. testbehindyou and testrightbehindyou take an
 * optional player and fire BehindYouController or RightBehindYouController for them.
 * resetbehindchance resets the executing player's chance through BehindYouController. Handlers
 * return 1 after announcing success and 0 after reporting a failure.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.BehindYouController;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.RightBehindYouController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class BehindYouCommands {
    private BehindYouCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> testBehindCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand(
                "testbehindyou",
                BehindYouCommands::testBehindYou);
    }

    static LiteralArgumentBuilder<CommandSourceStack> testRightBehindCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand(
                "testrightbehindyou",
                BehindYouCommands::testRightBehindYou);
    }

    static LiteralArgumentBuilder<CommandSourceStack> resetChanceCommand() {
        return AlexCommandRegistration.adminCommand("resetbehindchance")
                .executes(ctx -> resetBehindChance(ctx.getSource()));
    }

    private static int testBehindYou(final CommandSourceStack source, @Nullable final ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        // A failure reads 'Behind You failed: <reason>' without styling, unlike the red failures
        // of the bedoccupied commands.
        ControllerResult result = BehindYouController.triggerBehindYou(player);
        if (result.success) {
            source.m_288197_(() -> Component.m_237113_("Behind You event triggered!"), true);
            return 1;
        }
        return AlexCommandRegistration.failControllerResult(source, "Behind You failed", result);
    }

    private static int testRightBehindYou(
            final CommandSourceStack source,
            @Nullable final ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        // This controller returns only a boolean, so a failure gets a fixed message with no
        // reason.
        boolean ok = RightBehindYouController.forceTriggerDebug(player);
        if (!ok) {
            source.m_81352_(Component.m_237113_("Failed to trigger Right Behind You"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Right Behind You event triggered!"), true);
        return 1;
    }

    private static int resetBehindChance(final CommandSourceStack source) {
        // There is no player argument, so it always acts on the executing player; a source that is
        // not a ServerPlayer gets an error and 0.
        ServerPlayer player = AlexCommandRegistration.requirePlayer(source);
        if (player == null) {
            return 0;
        }
        BehindYouController.resetPlayerChance(player);
        source.m_288197_(() -> Component.m_237113_("Behind You chance reset to base value"), true);
        return 1;
    }
}
