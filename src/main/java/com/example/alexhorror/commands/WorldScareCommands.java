/*
 * Provides two test commands: one forces an abandoned-base haunting and the other spawns a haunted
 * iron golem. Each is registered through adminPlayerTargetCommand with a handler that takes the
 * source and an optional explicit player. The handler resolves the target, calls the matching
 * controller, and turns the returned ControllerResult into feedback and a command result of 1, or
 * into whatever failControllerResult returns.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.AbandonedBaseController;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.HauntedIronGolemController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

final class WorldScareCommands {
    private WorldScareCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> abandonedBaseCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand(
            "testabandonedbase",
            WorldScareCommands::testAbandonedBase
        );
    }

    static LiteralArgumentBuilder<CommandSourceStack> hauntedGolemCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand(
            "testhauntedgolem",
            WorldScareCommands::testHauntedGolem
        );
    }

    /**
     * Success feedback is coloured green. Failure passes ChatFormatting.RED explicitly to
     * failControllerResult, unlike the golem handler below.
     */
    private static int testAbandonedBase(CommandSourceStack source, @Nullable net.minecraft.server.level.ServerPlayer explicitTarget) {
        net.minecraft.server.level.ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        // When no player is resolved, the command returns 0 before the controller is touched.
        if (player == null) {
            return 0;
        }

        ControllerResult result = AbandonedBaseController.forceTrigger(player);
        if (result.success) {
            source.m_288197_(() -> Component.m_237113_(
                "Abandoned base haunting triggered around you! Soul fires, LEAVE NOW sign, and player skulls have been placed."
            ).m_130940_(ChatFormatting.GREEN), true);
            return 1;
        }
        return AlexCommandRegistration.failControllerResult(
            source,
            "Abandoned base trigger failed",
            result,
            ChatFormatting.RED
        );
    }

    private static int testHauntedGolem(CommandSourceStack source, @Nullable net.minecraft.server.level.ServerPlayer explicitTarget) {
        net.minecraft.server.level.ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        ControllerResult result = HauntedIronGolemController.forceSpawn(player);
        // Failure uses the failControllerResult overload without a colour argument; success
        // feedback is still green.
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Failed to spawn haunted golem", result);
        }

        source.m_288197_(() -> Component.m_237113_("Haunted iron golem spawned.").m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }
}
