package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.DoorKnockingController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class DoorKnockingCommands {
    private DoorKnockingCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> testDoorKnockCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand(
                "testdoorknock",
                DoorKnockingCommands::testDoorKnock);
    }

    static LiteralArgumentBuilder<CommandSourceStack> resetDoorChanceCommand() {
        return AlexCommandRegistration.adminCommand("resetdoorchance")
                .executes(ctx -> resetDoorChance(ctx.getSource()));
    }

    private static int testDoorKnock(final CommandSourceStack source, @Nullable final ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        ControllerResult result = DoorKnockingController.forceTrigger(player);
        if (result.success) {
            source.m_288197_(() -> Component.m_237113_("Door Knocking event triggered!"), true);
            return 1;
        }
        return AlexCommandRegistration.failControllerResult(source, "Door Knocking failed", result);
    }

    private static int resetDoorChance(final CommandSourceStack source) {
        // The door knocking chance lives in the overworld's saved data, shared by all players.
        DoorKnockingController.resetChance(source.m_81377_().m_129783_());
        source.m_288197_(() -> Component.m_237113_("Door Knocking chance reset to base value"), true);
        return 1;
    }
}
