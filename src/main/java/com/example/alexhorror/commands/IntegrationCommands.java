/*
 * Builds the admin-only Brigadier command trees that let an operator fire, inspect and stop the
 * horror scenes run by the integration and anomaly controllers. Each builder method attaches
 * literal and argument nodes whose executes lambdas call a private handler in this class. Handlers
 * that target a player first resolve that player, then call a static controller method, and turn
 * its ControllerResult into a return code. A successful result sends a text message and returns 1.
 * A failed result is passed to AlexCommandRegistration.failControllerResult, whose return value
 * becomes the command result. The status handlers only relay a controller's debugStatus string,
 * and the stop handlers call stopAll with the source's server.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.AnomalyRunWarningController;
import com.example.alexhorror.AnomalyShadowTreePeekController;
import com.example.alexhorror.AnomalyVoidStairwayController;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.integration.AnomalyBridge;
import com.example.alexhorror.integration.FromTheCavesAlexIntegrationController;
import com.example.alexhorror.integration.FromTheCavesBillySleepController;
import com.example.alexhorror.integration.LeaflessGroveLightningController;
import com.example.alexhorror.integration.WhisperingSpiritsBridge;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stateless holder of static builders and handlers; the builders are package-private so
 * registration code in the same package can attach them.
 */
final class IntegrationCommands {
    /**
     * Private constructor so the class is never instantiated; every member is static.
     */
    private IntegrationCommands() {
    }

    /**
     * Leaves the tree shape (name, permission, optional player target) to adminPlayerTargetCommand
     * and supplies only the handler, which must accept the source and a possibly null explicit
     * target.
     */
    static LiteralArgumentBuilder<CommandSourceStack> spiritsCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testspirits", IntegrationCommands::testSpirits);
    }

    /**
     * Same shared admin-plus-target shape as spiritsCommand; only the name and the handler differ.
     */
    static LiteralArgumentBuilder<CommandSourceStack> leaflessGroveCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testleaflessgrovelightning", IntegrationCommands::testLeaflessGroveLightning);
    }

    /**
     * Every path sets three values: radius defaults to 56, force defaults to false, and the target
     * defaults to null. The optional force literal comes first, then radius, then player, and a
     * player can follow radius or stand alone. For example "testanomalybridge force 32" calls the
     * handler with radius 32, force true and no target, and "testanomalybridge" alone uses 56,
     * false, null. IntegerArgumentType.integer(4, 128) makes Brigadier reject radii outside 4..128
     * before any handler runs, so testAnomalyBridge never sees such a value.
     */
    static LiteralArgumentBuilder<CommandSourceStack> anomalyBridgeCommand() {
        return AlexCommandRegistration.adminCommand("testanomalybridge")
                .executes(ctx -> testAnomalyBridge(ctx.getSource(), 56, false, null))
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(4, 128))
                        .executes(ctx -> testAnomalyBridge(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"), false, null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> testAnomalyBridge(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"), false,
                                        EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> testAnomalyBridge(ctx.getSource(), 56, false, EntityArgument.m_91474_(ctx, "player"))))
                .then(Commands.m_82127_("force")
                        .executes(ctx -> testAnomalyBridge(ctx.getSource(), 56, true, null))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(4, 128))
                                .executes(ctx -> testAnomalyBridge(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"), true, null))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> testAnomalyBridge(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"), true,
                                                EntityArgument.m_91474_(ctx, "player")))))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> testAnomalyBridge(ctx.getSource(), 56, true, EntityArgument.m_91474_(ctx, "player")))));
    }

    /**
     * The bare literal and the player argument both trigger the scene, the optional player being
     * passed on as the explicit target or null. The status and stop literals are sibling branches
     * that take no target.
     */
    static LiteralArgumentBuilder<CommandSourceStack> anomalyRunWarningCommand() {
        return AlexCommandRegistration.adminCommand("testanomalyrunwarning")
                .executes(ctx -> testAnomalyRunWarning(ctx.getSource(), null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> testAnomalyRunWarning(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> anomalyRunWarningStatus(ctx.getSource())))
                .then(Commands.m_82127_("stop")
                        .executes(ctx -> anomalyRunWarningStop(ctx.getSource())));
    }

    /**
     * Same trigger, status and stop layout as anomalyRunWarningCommand, wired to the shadow tree
     * peek handlers.
     */
    static LiteralArgumentBuilder<CommandSourceStack> anomalyTreePeekCommand() {
        return AlexCommandRegistration.adminCommand("testanomalytreepeek")
                .executes(ctx -> testAnomalyTreePeek(ctx.getSource(), null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> testAnomalyTreePeek(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> anomalyTreePeekStatus(ctx.getSource())))
                .then(Commands.m_82127_("stop")
                        .executes(ctx -> anomalyTreePeekStop(ctx.getSource())));
    }

    /**
     * Same trigger, status and stop layout again, for the void stairway handlers; its status
     * handler, unlike the run warning one, needs the server.
     */
    static LiteralArgumentBuilder<CommandSourceStack> anomalyVoidStairwayCommand() {
        return AlexCommandRegistration.adminCommand("testanomalyvoidstairway")
                .executes(ctx -> testAnomalyVoidStairway(ctx.getSource(), null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> testAnomalyVoidStairway(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> anomalyVoidStairwayStatus(ctx.getSource())))
                .then(Commands.m_82127_("stop")
                        .executes(ctx -> anomalyVoidStairwayStop(ctx.getSource())));
    }

    /**
     * Has trigger and status branches but no stop literal, so this tree cannot end an armed sleep
     * event.
     */
    static LiteralArgumentBuilder<CommandSourceStack> fromTheCavesBillySleepCommand() {
        return AlexCommandRegistration.adminCommand("testfromthecavesbillysleep")
                .executes(ctx -> testFromTheCavesBillySleep(ctx.getSource(), null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> testFromTheCavesBillySleep(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> fromTheCavesBillySleepStatus(ctx.getSource())));
    }

    /**
     * The root has no executes of its own, so a bare "testfromthecavesintegrations" is incomplete
     * and the user must pick a subcommand. Each category literal (pet, purified, tunnel) needs a
     * fixture or natural child, and each of the six paths passes a fixed mode string. These
     * strings must match the case labels in testFromTheCavesIntegration exactly, or the call falls
     * into the UNKNOWN_MODE default.
     */
    static LiteralArgumentBuilder<CommandSourceStack> fromTheCavesIntegrationsCommand() {
        return AlexCommandRegistration.adminCommand("testfromthecavesintegrations")
                .then(Commands.m_82127_("pet")
                        .then(Commands.m_82127_("fixture")
                                .executes(ctx -> testFromTheCavesIntegration(ctx.getSource(), "pet_fixture")))
                        .then(Commands.m_82127_("natural")
                                .executes(ctx -> testFromTheCavesIntegration(ctx.getSource(), "pet_natural"))))
                .then(Commands.m_82127_("purified")
                        .then(Commands.m_82127_("fixture")
                                .executes(ctx -> testFromTheCavesIntegration(ctx.getSource(), "purified_fixture")))
                        .then(Commands.m_82127_("natural")
                                .executes(ctx -> testFromTheCavesIntegration(ctx.getSource(), "purified_natural"))))
                .then(Commands.m_82127_("tunnel")
                        .then(Commands.m_82127_("fixture")
                                .executes(ctx -> testFromTheCavesIntegration(ctx.getSource(), "tunnel_fixture")))
                        .then(Commands.m_82127_("natural")
                                .executes(ctx -> testFromTheCavesIntegration(ctx.getSource(), "tunnel_natural"))))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> fromTheCavesIntegrationsStatus(ctx.getSource())))
                .then(Commands.m_82127_("stop")
                        .executes(ctx -> fromTheCavesIntegrationsStop(ctx.getSource())));
    }

    /**
     * Returns 0 without any message of its own when no player can be resolved, since
     * resolvePlayerTarget is left to report that case.
     */
    private static int testSpirits(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;

        // The optional mod is checked before forceTrigger is called; if it is absent the command
        // fails here with its own message rather than going through failControllerResult.
        if (!WhisperingSpiritsBridge.isWhisperingSpiritModPresent()) {
            source.m_81352_(Component.m_237113_("Whispering Spirits mod is not loaded!"));
            return 0;
        }

        ControllerResult result = WhisperingSpiritsBridge.forceTrigger(player);
        // The success text hedges on location because a successful result alone does not say the
        // circle will appear where the player stands.
        if (result.success) {
            source.m_288197_(() -> Component.m_237113_("Spirit circle triggered! (if you're in a valid open area)"), true);
            return 1;
        }
        return AlexCommandRegistration.failControllerResult(source, "Spirit circle failed", result);
    }

    /**
     * Unlike testSpirits there is no mod-presence check here, so any precondition has to show up
     * as a failed result from LeaflessGroveLightningController.
     */
    private static int testLeaflessGroveLightning(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;

        ControllerResult result = LeaflessGroveLightningController.forceTrigger(player);
        if (result.success) {
            // Only this handler colours its success text green.
            source.m_288197_(
                    () -> Component.m_237113_("Leafless Grove lightning triggered! Treetops are being struck.")
                            .m_130940_(ChatFormatting.GREEN),
                    true
            );
            return 1;
        }

        // Uses the overload of failControllerResult that takes a colour, so the failure is shown
        // in red.
        return AlexCommandRegistration.failControllerResult(source, "Leafless Grove lightning failed", result, ChatFormatting.RED);
    }

    /**
     * Receives radius and force straight from the tree, so radius is already within 4..128. The
     * success text echoes both values: for example force true with radius 32 gives "(force,
     * radius=32)".
     */
    private static int testAnomalyBridge(CommandSourceStack source, int radius, boolean force, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;

        // Passes force through unchanged; the text calls false "natural", and what each flag
        // changes is decided in AnomalyBridge.
        ControllerResult result = AnomalyBridge.debugTriggerNearPlayer(player, radius, force);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Anomaly dark scene failed", result);
        }

        // The message is built only after a success has been checked, so a failed run never
        // reports the radius.
        source.m_288197_(
                () -> Component.m_237113_("Anomaly dark scene triggered (" + (force ? "force" : "natural") + ", radius=" + radius + ")."),
                true
        );
        return 1;
    }

    /**
     * Follows the same resolve, trigger and report sequence as the other anomaly triggers; the
     * text says "staged near" the player's m_6302_ value.
     */
    private static int testAnomalyRunWarning(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;

        ControllerResult result = AnomalyRunWarningController.forceTriggerDebug(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Anomaly Run Warning failed", result);
        }

        source.m_288197_(
                () -> Component.m_237113_("Anomaly Run Warning staged near " + player.m_6302_() + "."),
                true
        );
        return 1;
    }

    /**
     * Always returns 1, because it only relays AnomalyRunWarningController.debugStatus() and
     * passes false instead of the true used by the trigger and stop replies.
     */
    private static int anomalyRunWarningStatus(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_(AnomalyRunWarningController.debugStatus()), false);
        return 1;
    }

    /**
     * Stops run warning scenes through stopAll on the source's server; the command can still fail
     * if the controller returns an unsuccessful result.
     */
    private static int anomalyRunWarningStop(CommandSourceStack source) {
        ControllerResult result = AnomalyRunWarningController.stopAll(source.m_81377_());
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Anomaly Run Warning stop failed", result);
        }

        // Reached only after stopAll reported success.
        source.m_288197_(() -> Component.m_237113_("Anomaly Run Warning scenes stopped."), true);
        return 1;
    }

    /**
     * Mirrors testAnomalyRunWarning step for step, but calls AnomalyShadowTreePeekController.
     */
    private static int testAnomalyTreePeek(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;

        ControllerResult result = AnomalyShadowTreePeekController.forceTriggerDebug(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Anomaly Shadow Tree Peek failed", result);
        }

        source.m_288197_(
                () -> Component.m_237113_("Anomaly Shadow Tree Peek staged near " + player.m_6302_() + "."),
                true
        );
        return 1;
    }

    /**
     * Like the run warning status, this takes no server argument and always returns 1.
     */
    private static int anomalyTreePeekStatus(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_(AnomalyShadowTreePeekController.debugStatus()), false);
        return 1;
    }

    /**
     * Same failure-then-confirm pattern as anomalyRunWarningStop, applied to the tree peek scenes.
     */
    private static int anomalyTreePeekStop(CommandSourceStack source) {
        ControllerResult result = AnomalyShadowTreePeekController.stopAll(source.m_81377_());
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Anomaly Shadow Tree Peek stop failed", result);
        }

        source.m_288197_(() -> Component.m_237113_("Anomaly Shadow Tree Peek scenes stopped."), true);
        return 1;
    }

    /**
     * Same sequence as the other anomaly triggers, calling
     * AnomalyVoidStairwayController.forceTriggerDebug.
     */
    private static int testAnomalyVoidStairway(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;

        ControllerResult result = AnomalyVoidStairwayController.forceTriggerDebug(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Anomaly Void Stairway failed", result);
        }

        source.m_288197_(
                () -> Component.m_237113_("Anomaly Void Stairway staged near " + player.m_6302_() + "."),
                true
        );
        return 1;
    }

    /**
     * Unlike the run warning and tree peek status handlers, this passes the source's server into
     * debugStatus.
     */
    private static int anomalyVoidStairwayStatus(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_(AnomalyVoidStairwayController.debugStatus(source.m_81377_())), false);
        return 1;
    }

    /**
     * Stops void stairway scenes on the source's server and reports a failed ControllerResult
     * through the shared helper.
     */
    private static int anomalyVoidStairwayStop(CommandSourceStack source) {
        ControllerResult result = AnomalyVoidStairwayController.stopAll(source.m_81377_());
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Anomaly Void Stairway stop failed", result);
        }

        source.m_288197_(() -> Component.m_237113_("Anomaly Void Stairway scenes stopped."), true);
        return 1;
    }

    /**
     * Arms a trigger instead of firing a scene. The success text says the event starts at once if
     * the player is already asleep, and otherwise it waits in the controller.
     */
    private static int testFromTheCavesBillySleep(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;

        ControllerResult result = FromTheCavesBillySleepController.armDebugSleepTrigger(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "From the Caves Billy sleep event failed", result);
        }

        source.m_288197_(
                () -> Component.m_237113_("From the Caves Billy sleep event armed for "
                        + player.m_6302_() + ". If already sleeping, it started immediately."),
                true
        );
        return 1;
    }

    /**
     * Status needs the server; there is no matching stop handler for this controller.
     */
    private static int fromTheCavesBillySleepStatus(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_(FromTheCavesBillySleepController.debugStatus(source.m_81377_())), false);
        return 1;
    }

    /**
     * Uses requirePlayer rather than resolvePlayerTarget and takes no target parameter, so the
     * scenes always run for the source's own player. A null result returns 0, leaving any message
     * to requirePlayer.
     */
    private static int testFromTheCavesIntegration(CommandSourceStack source, String mode) {
        ServerPlayer player = AlexCommandRegistration.requirePlayer(source);
        if (player == null) {
            return 0;
        }

        // Maps each mode string to one controller entry point. For example "tunnel_natural" leads
        // to forceTunnelCheck, which per the success text needs real state from the other mod,
        // while "tunnel_fixture" leads to createTunnelFixture, which simulates it.
        ControllerResult result = switch (mode) {
            case "pet_fixture" -> FromTheCavesAlexIntegrationController.forcePetFixture(player);
            case "pet_natural" -> FromTheCavesAlexIntegrationController.forceNaturalPetCheck(player);
            case "purified_fixture" -> FromTheCavesAlexIntegrationController.createPurifiedFixture(player);
            case "purified_natural" -> FromTheCavesAlexIntegrationController.forcePurifiedCheck(player);
            case "tunnel_fixture" -> FromTheCavesAlexIntegrationController.createTunnelFixture(player);
            case "tunnel_natural" -> FromTheCavesAlexIntegrationController.forceTunnelCheck(player);
            // Reached only for a string outside the six labels; the command tree passes only those
            // six, so this guards other callers and mistyped edits.
            default -> ControllerResult.failure("UNKNOWN_MODE");
        };

        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "From The Caves integration failed", result);
        }

        // Echoes the mode string as given, e.g. "pet_fixture", and adds a note on how fixture and
        // natural modes differ.
        source.m_288197_(
                () -> Component.m_237113_("From The Caves integration debug mode started: " + mode
                        + ". Fixture modes simulate the required evidence; natural modes require real foreign state."),
                true
        );
        return 1;
    }

    /**
     * Returns 1 whatever the state; the status string comes entirely from
     * FromTheCavesAlexIntegrationController.debugStatus().
     */
    private static int fromTheCavesIntegrationsStatus(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_(FromTheCavesAlexIntegrationController.debugStatus()), false);
        return 1;
    }

    /**
     * Ends every active scene of this controller on the source's server, reporting a failed result
     * through failControllerResult before any confirmation is sent.
     */
    private static int fromTheCavesIntegrationsStop(CommandSourceStack source) {
        ControllerResult result = FromTheCavesAlexIntegrationController.stopAll(source.m_81377_());
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "From The Caves integration stop failed", result);
        }

        source.m_288197_(() -> Component.m_237113_("All active From The Caves Alex integration scenes stopped."), true);
        return 1;
    }

}
