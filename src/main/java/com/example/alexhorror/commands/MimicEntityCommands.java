/*
 * Builds three commands for player-like entity events: "testherobrecow", "testfakeplayer" and
 * "teststalker". Each is created through AlexCommandRegistration.adminPlayerTargetCommand with its
 * own handler. Each handler resolves the target player, returns 0 if there is none, and calls one
 * controller's forceTrigger. On success it sends a green message and returns 1. On failure it
 * passes the ControllerResult to the failControllerResult overload with ChatFormatting.RED. Only
 * the stalker handler also catches exceptions.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.FakePlayerController;
import com.example.alexhorror.FakePlayerStalkerController;
import com.example.alexhorror.HerobreeCowController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Alex console commands for mimic/player-like entity events. */
final class MimicEntityCommands {
    private MimicEntityCommands() {}

    static LiteralArgumentBuilder<CommandSourceStack> herobreeCowCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testherobrecow", MimicEntityCommands::herobreeCow);
    }

    static LiteralArgumentBuilder<CommandSourceStack> fakePlayerCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testfakeplayer", MimicEntityCommands::testFakePlayer);
    }

    static LiteralArgumentBuilder<CommandSourceStack> stalkerCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("teststalker", MimicEntityCommands::testStalkerPlayer);
    }

    /**
     * This handler tests result.success first and falls through to the failure call. The outcome
     * matches the negated checks in the other command files.
     */
    private static int herobreeCow(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;

        ControllerResult result = HerobreeCowController.forceTrigger(player);
        if (result.success) {
            source.m_288197_(() -> Component.m_237113_("Spawned Herobrine Cow in nearby cow farm!")
                    .m_130940_(ChatFormatting.GREEN), true);
            return 1;
        }
        // This overload takes an explicit colour, here red, unlike the form without a colour used
        // by the log-sighting and massive-null commands.
        return AlexCommandRegistration.failControllerResult(source, "Herobrine cow failed", result, ChatFormatting.RED);
    }

    private static int testFakePlayer(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;

        ControllerResult result = FakePlayerController.forceTrigger(player);
        if (result.success) {
            source.m_288197_(() -> Component.m_237113_("Spawned Fake Player! Check around you...")
                    .m_130940_(ChatFormatting.GREEN), true);
            return 1;
        }
        return AlexCommandRegistration.failControllerResult(source, "Could not spawn Fake Player", result, ChatFormatting.RED);
    }

    /**
     * Same flow as the other two handlers, except that the controller call and the success message
     * run inside a try block.
     */
    private static int testStalkerPlayer(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;

        try {
            ControllerResult result = FakePlayerStalkerController.forceTrigger(player);
            if (result.success) {
                source.m_288197_(() -> Component.m_237113_("Spawned Stalker Entity! Look around - it's hiding near cover...")
                        .m_130940_(ChatFormatting.GREEN), true);
                return 1;
            }
            return AlexCommandRegistration.failControllerResult(source, "Could not spawn Stalker", result, ChatFormatting.RED);
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("ERROR: " + e.getMessage()).m_130940_(ChatFormatting.RED));
            return 0;
        }
    }
}
