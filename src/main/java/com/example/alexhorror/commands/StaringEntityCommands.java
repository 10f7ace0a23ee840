/*
 * Builds three test commands, each forcing one staring-entity trigger from
 * StaringEntitiesController on a player. One private builder takes a command name, a controller
 * method, a success message and a failure prefix, and makes a command with an optional player
 * argument. One shared run method resolves the target, calls the trigger and reports the outcome.
 * The Trigger interface lets the three controller methods be passed as method references of the
 * same shape.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.StaringEntitiesController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;

final class StaringEntityCommands {
    /**
     * Matches the controller methods passed below: it receives the resolved player and returns a
     * ControllerResult, whose success flag run checks.
     */
    private interface Trigger {
        ControllerResult run(net.minecraft.server.level.ServerPlayer player);
    }

    private StaringEntityCommands() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> randomCommand() {
        return command(
            "teststaring",
            StaringEntitiesController::forceTrigger,
            "Staring entity (random) spawned outside your FOV!",
            "Staring entity failed"
        );
    }

    static LiteralArgumentBuilder<CommandSourceStack> catCommand() {
        return command(
            "teststaringcat",
            StaringEntitiesController::forceTriggerCat,
            "White-eyed cat spawned outside your FOV!",
            "Staring cat failed"
        );
    }

    static LiteralArgumentBuilder<CommandSourceStack> chickenCommand() {
        return command(
            "teststaringchicken",
            StaringEntitiesController::forceTriggerChicken,
            "Staring chicken spawned outside your FOV!",
            "Staring chicken failed"
        );
    }

    private static LiteralArgumentBuilder<CommandSourceStack> command(
        String name,
        Trigger trigger,
        String successMessage,
        String failurePrefix
    ) {
        // Both branches call run with the same trigger and messages. The bare name passes null as
        // explicitTarget, so resolvePlayerTarget picks the player from the source alone.
        return AlexCommandRegistration.adminCommand(name)
            .executes(ctx -> run(ctx.getSource(), null, trigger, successMessage, failurePrefix))
            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .executes(ctx -> run(
                    ctx.getSource(),
                    EntityArgument.m_91474_(ctx, "player"),
                    trigger,
                    successMessage,
                    failurePrefix
                )));
    }

    private static int run(
        CommandSourceStack source,
        @Nullable net.minecraft.server.level.ServerPlayer explicitTarget,
        Trigger trigger,
        String successMessage,
        String failurePrefix
    ) {
        // A null player stops the command with 0 before the trigger runs.
        net.minecraft.server.level.ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        ControllerResult result = trigger.run(player);
        if (!result.success) {
            // The failure prefix and the result go to failControllerResult, and its return value
            // becomes the command result.
            return AlexCommandRegistration.failControllerResult(source, failurePrefix, result);
        }

        // successMessage is fixed per command and does not depend on which player was targeted.
        source.m_288197_(() -> Component.m_237113_(successMessage), true);
        return 1;
    }
}
