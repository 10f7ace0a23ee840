package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.integration.ExposureCameraIntegration;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Debug commands for the Exposure camera/photo Alex hooks. Only registered when
 * {@code ExposureIntegrationCompat.canUseCameraExtraDataHooks()} reports the hooks are usable.
 */
final class ExposureDebugCommands {
    private ExposureDebugCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> cameraAlexCommand() {
        return AlexCommandRegistration.adminCommand("testexposurecameraalex")
                .then(targetCommand("next", ExposureDebugCommands::armNextCameraAlex))
                .then(targetCommand("spawn", ExposureDebugCommands::spawnCameraAlex));
    }

    static LiteralArgumentBuilder<CommandSourceStack> photoAlexCommand() {
        return AlexCommandRegistration.adminCommand("testexposurephotoalex")
                .then(targetCommand("next", ExposureDebugCommands::armNextLatentPhoto))
                .then(targetCommand("held", ExposureDebugCommands::markHeldPhotograph));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> targetCommand(
            String name,
            AlexCommandRegistration.TargetedCommand handler) {
        return Commands.m_82127_(name)
                .executes(ctx -> handler.run(ctx.getSource(), null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> handler.run(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))));
    }

    private static int armNextCameraAlex(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        ControllerResult result = ExposureCameraIntegration.debugArmNextCameraAlex(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Exposure camera Alex failed", result, ChatFormatting.RED);
        }
        source.m_288197_(() -> Component.m_237113_("[Exposure debug] Next camera use by " + player.m_36316_().getName()
                + " will spawn Alex in frame.").m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int spawnCameraAlex(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        ControllerResult result = ExposureCameraIntegration.debugSpawnCameraAlex(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Exposure camera Alex failed", result, ChatFormatting.RED);
        }
        source.m_288197_(() -> Component.m_237113_("[Exposure debug] Camera Alex spawned for " + player.m_36316_().getName() + ".")
                .m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int armNextLatentPhoto(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        ControllerResult result = ExposureCameraIntegration.debugArmNextLatentPhoto(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Exposure photo Alex failed", result, ChatFormatting.RED);
        }
        source.m_288197_(() -> Component.m_237113_("[Exposure debug] Next frame captured by " + player.m_36316_().getName()
                + " will carry latent Alex data.").m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int markHeldPhotograph(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }
        ControllerResult result = ExposureCameraIntegration.debugMarkHeldPhotograph(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Exposure photo Alex failed", result, ChatFormatting.RED);
        }
        source.m_288197_(() -> Component.m_237113_("[Exposure debug] Held photograph marked with latent Alex data.")
                .m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }
}
