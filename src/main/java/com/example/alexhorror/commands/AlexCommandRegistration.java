/*
 * Builds Brigadier command nodes gated by a permission level and provides the helpers that the
 * mod's command handlers share. publicCommand uses level 0 and adminCommand uses level 2, and both
 * go through command. adminPlayerTargetCommand sends the bare form and the form with a player
 * argument to one handler, passing null in the bare case. Handlers then call resolvePlayerTarget
 * to fall back on the executing player, use the failure helpers, which always return 0, and have
 * their finished builders registered by registerAll.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

public final class AlexCommandRegistration {
    private AlexCommandRegistration() {
    }

    /**
     * Handler shape for adminPlayerTargetCommand: explicitTarget is null when no player argument
     * was given, and the returned int becomes the command's result.
     */
    @FunctionalInterface
    public interface TargetedCommand {
        int run(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) throws CommandSyntaxException;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> publicCommand(final String name) {
        return command(name, 0);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> adminCommand(final String name) {
        return command(name, 2);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> adminPlayerTargetCommand(
            final String name,
            final TargetedCommand handler) {
        // Both executable paths share one handler: the bare admin node passes null, and the
        // 'player' child reads the argument and passes that player. The child sits under the gated
        // node, so it inherits the level 2 requirement.
        return adminCommand(name)
                .executes(ctx -> handler.run(ctx.getSource(), null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> handler.run(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> command(
            final String name,
            final int permissionLevel) {
        // The requires predicate checks the source against permissionLevel, so a source that fails
        // it can reach neither this node nor any children added later.
        return Commands.m_82127_(name)
                .requires(source -> source.m_6761_(permissionLevel));
    }

    @Nullable
    public static ServerPlayer requirePlayer(final CommandSourceStack source) {
        // Only a ServerPlayer passes the instanceof test. Any other source gets an error line and
        // null, so every caller must stop on null and return 0.
        if (source.m_81373_() instanceof ServerPlayer player) {
            return player;
        }
        source.m_81352_(Component.m_237113_("This command must be run by a player"));
        return null;
    }

    public static int failControllerResult(
            final CommandSourceStack source,
            final String prefix,
            final ControllerResult result) {
        // The message is built as prefix + ": " + reason, so prefix 'Horror Summon failed' with
        // reason R reads 'Horror Summon failed: R'. Returning 0 lets a caller return this call
        // directly as the command's failure result.
        source.m_81352_(Component.m_237113_(prefix + ": " + result.reason));
        return 0;
    }

    public static int failControllerResult(
            final CommandSourceStack source,
            final String prefix,
            final ControllerResult result,
            final ChatFormatting style) {
        // Same text as the three-argument form, styled with the given ChatFormatting;
        // BedOccupiedCommands passes RED here.
        source.m_81352_(Component.m_237113_(prefix + ": " + result.reason).m_130940_(style));
        return 0;
    }

    @Nullable
    public static ServerPlayer resolvePlayerTarget(
            final CommandSourceStack source,
            @Nullable final ServerPlayer explicitTarget) {
        // An explicit target always wins. Otherwise requirePlayer decides, so a non-player source
        // with no player argument gets an error message and null.
        return explicitTarget != null ? explicitTarget : requirePlayer(source);
    }

    @SafeVarargs
    public static void registerAll(
            final RegisterCommandsEvent event,
            final LiteralArgumentBuilder<CommandSourceStack>... commands) {
        // Registers each builder on the event's dispatcher in argument order; empty varargs
        // registers nothing.
        for (LiteralArgumentBuilder<CommandSourceStack> command : commands) {
            event.getDispatcher().register(command);
        }
    }
}
