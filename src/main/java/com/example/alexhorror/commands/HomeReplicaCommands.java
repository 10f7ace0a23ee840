package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.HomeReplicaController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class HomeReplicaCommands {
    @FunctionalInterface
    private interface Handler {
        int run(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) throws CommandSyntaxException;
    }

    private HomeReplicaCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        return AlexCommandRegistration.adminCommand("alexhomereplica")
                .then(targetCommand("start", HomeReplicaCommands::start))
                .then(targetCommand("status", HomeReplicaCommands::status))
                .then(targetCommand("claim", HomeReplicaCommands::claim))
                .then(targetCommand("cleanup", HomeReplicaCommands::cleanup));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> targetCommand(String name, Handler handler) {
        return Commands.m_82127_(name)
                .executes(ctx -> handler.run(ctx.getSource(), null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> handler.run(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))));
    }

    private static int start(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        ControllerResult result = HomeReplicaController.forceTriggerDebug(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Home Replica start failed", result, ChatFormatting.RED);
        }

        source.m_288197_(() -> Component.m_237113_("Home Replica started for " + player.m_36316_().getName() + ".")
                .m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int status(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("[Home Replica] " + HomeReplicaController.status(player))
                .m_130940_(ChatFormatting.YELLOW), false);
        return 1;
    }

    private static int claim(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        ControllerResult result = HomeReplicaController.recordDebugClaim(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Home Replica claim failed", result, ChatFormatting.RED);
        }

        source.m_288197_(() -> Component.m_237113_("Home Claim recorded at " + player.m_36316_().getName() + "'s position.")
                .m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int cleanup(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        ControllerResult result = HomeReplicaController.cleanupFor(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Home Replica cleanup failed", result, ChatFormatting.RED);
        }

        source.m_288197_(() -> Component.m_237113_("Home Replica cleaned up.")
                .m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }
}
