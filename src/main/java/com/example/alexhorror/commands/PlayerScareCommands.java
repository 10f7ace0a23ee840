/*
 * Builds administrator test commands that force individual horror events on a player, each a
 * Brigadier literal made with AlexCommandRegistration helpers and wired to a private handler here.
 * Every handler but the bolt one follows the same path: it resolves the target through
 * resolvePlayerTarget, stops with 0 when that yields null, calls one controller, and then either
 * reports success and returns 1 or passes the ControllerResult to failControllerResult and returns
 * its value. Only the "They're All Watching" and "She's Watching" builders add their own argument
 * branches, for a tier and a wait time. The class keeps no state of its own, so any effect lives
 * in the controllers.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.AlexBoltController;
import com.example.alexhorror.AlexWindowPeekController;
import com.example.alexhorror.CaveSilhouetteController;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.FootstepsBehindController;
import com.example.alexhorror.InvisiblePushController;
import com.example.alexhorror.LightningStrikeController;
import com.example.alexhorror.MobAlertController;
import com.example.alexhorror.NeckSnapController;
import com.example.alexhorror.ShesWatchingController;
import com.example.alexhorror.TheyAreWatchingController;
import com.example.alexhorror.TunnelPassByController;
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
 * Package-private holder of static builders, so only code in this package can register these
 * commands.
 */
final class PlayerScareCommands {
    /**
     * Private constructor because the class has only static members and is never instantiated.
     */
    private PlayerScareCommands() {
    }

    /**
     * Like the other one-line builders, this leaves the literal, the optional player argument and
     * the permission gate to adminPlayerTargetCommand and supplies only the handler.
     */
    static LiteralArgumentBuilder<CommandSourceStack> lightningCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testlightning", PlayerScareCommands::testLightning);
    }

    static LiteralArgumentBuilder<CommandSourceStack> theyAreWatchingCommand() {
        // Four routes reach the handler: bare gives tier 2 with no explicit target, a player gives
        // tier 2 for that player, "tier3" gives tier 3, and "tier3" plus a player gives tier 3 for
        // that player.
        return AlexCommandRegistration.adminCommand("testtheyarewatching")
                .executes(ctx -> testTheyAreWatching(ctx.getSource(), 2, null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> testTheyAreWatching(ctx.getSource(), 2,
                                EntityArgument.m_91474_(ctx, "player"))))
                .then(Commands.m_82127_("tier3")
                        .executes(ctx -> testTheyAreWatching(ctx.getSource(), 3, null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> testTheyAreWatching(ctx.getSource(), 3,
                                        EntityArgument.m_91474_(ctx, "player")))));
    }

    static LiteralArgumentBuilder<CommandSourceStack> boltCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testbolt", PlayerScareCommands::testBolt);
    }

    static LiteralArgumentBuilder<CommandSourceStack> neckSnapCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testnecksnap", PlayerScareCommands::testNeckSnap);
    }

    static LiteralArgumentBuilder<CommandSourceStack> invisiblePushCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testinvisiblepush", PlayerScareCommands::testInvisiblePush);
    }

    static LiteralArgumentBuilder<CommandSourceStack> footstepsBehindCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testfootstepsbehind", PlayerScareCommands::testFootstepsBehind);
    }

    static LiteralArgumentBuilder<CommandSourceStack> mobAlertCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testmobalert", PlayerScareCommands::testMobAlert);
    }

    static LiteralArgumentBuilder<CommandSourceStack> tunnelPassByCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testtunnelpassby", PlayerScareCommands::testTunnelPassBy);
    }

    static LiteralArgumentBuilder<CommandSourceStack> windowPeekCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testwindowpeek", PlayerScareCommands::testWindowPeek);
    }

    static LiteralArgumentBuilder<CommandSourceStack> caveSilhouetteCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testcavesilhouette", PlayerScareCommands::testCaveSilhouette);
    }

    static LiteralArgumentBuilder<CommandSourceStack> shesWatchingCommand() {
        // With no arguments the wait defaults to 180 seconds; the integer argument accepts only 10
        // to 600, so "testsheswatching 5" is rejected by the parser before the handler runs, while
        // "testsheswatching 30 <player>" arms 30 seconds for that player.
        return AlexCommandRegistration.adminCommand("testsheswatching")
                .executes(ctx -> testShesWatching(ctx.getSource(), 180, null))
                .then(Commands.m_82129_("wait_seconds", IntegerArgumentType.integer(10, 600))
                        .executes(ctx -> testShesWatching(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "wait_seconds"), null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> testShesWatching(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "wait_seconds"),
                                        EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> testShesWatching(ctx.getSource(), 180, EntityArgument.m_91474_(ctx, "player"))));
    }

    /**
     * A Brigadier command's int result counts successes, so 0 on an unresolved target and 1 on
     * success let callers tell the outcomes apart.
     */
    private static int testLightning(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        // Uses the forcing entry point rather than a normal trigger, and the message is only sent
        // once the controller reports success.
        ControllerResult result = LightningStrikeController.forceTrigger(player);
        if (result.success) {
            source.m_288197_(() -> Component.m_237113_("Lightning event triggered!"), true);
            return 1;
        }
        return AlexCommandRegistration.failControllerResult(source, "Lightning failed", result);
    }

    private static int testTheyAreWatching(CommandSourceStack source, int tier, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        // Any tier of 3 or more selects the tier 3 trigger and anything lower selects tier 2; the
        // builders only ever pass 2 or 3.
        ControllerResult result = tier >= 3
                ? TheyAreWatchingController.forceTriggerTier3(player)
                : TheyAreWatchingController.forceTriggerTier2(player);
        if (result.success) {
            // The message is picked by the same tier test as the trigger, so the reported tier
            // always matches the one that ran.
            String msg = tier >= 3
                    ? "They're All Watching (tier 3) triggered! Nearby vanilla entities are now tracking nearest players."
                    : "They're All Watching (tier 2) triggered! Nearby vanilla entities are now tracking nearest players.";
            source.m_288197_(() -> Component.m_237113_(msg), true);
            return 1;
        }
        return AlexCommandRegistration.failControllerResult(source, "They're All Watching failed", result);
    }

    /**
     * Unlike the other handlers, this one gets no ControllerResult and cannot fail once a player
     * is resolved; it enables a mode and reports the player's current yaw.
     */
    private static int testBolt(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        AlexBoltController.enableTestMode(player);
        // The yaw is read after test mode is enabled and is only shown in the message, with one
        // decimal place, so a yaw of -92.47 prints as "-92.5".
        float currentYaw = player.m_146908_();

        // The text hints that the player must turn at least 110 degrees from the shown yaw, for
        // example from 10.0 to about 120.0, for Alex to spawn; that threshold is enforced in
        // AlexBoltController, not here.
        source.m_288197_(() -> Component.m_237113_("OK Test mode enabled!")
                .m_130940_(ChatFormatting.YELLOW)
                .m_7220_(Component.m_237113_("\n  Current yaw: " + String.format("%.1f", currentYaw) + " degrees")
                        .m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("\n  Turn around 110+ degrees to spawn Alex")
                        .m_130940_(ChatFormatting.GRAY)), false);
        // Returns 1 unconditionally because enableTestMode returns nothing to check.
        return 1;
    }

    private static int testNeckSnap(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        // Calls trigger, not a force or debug variant, so any conditions that controller applies
        // to a normal trigger apply here as well.
        ControllerResult result = NeckSnapController.trigger(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Failed to trigger Neck Snap", result);
        }

        source.m_288197_(() -> Component.m_237113_("Neck Snap event triggered!"), true);
        return 1;
    }

    private static int testInvisiblePush(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        // From here on the handlers check failure first and return early, which means a failed
        // controller never produces the success message.
        ControllerResult result = InvisiblePushController.forceTrigger(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Failed to trigger Invisible Push", result);
        }

        source.m_288197_(() -> Component.m_237113_("Invisible Push event triggered!"), true);
        return 1;
    }

    private static int testFootstepsBehind(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        // The controller alone decides success; this handler only maps the result to a return
        // value and a message.
        ControllerResult result = FootstepsBehindController.forceTrigger(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Failed to trigger Footsteps Behind", result);
        }

        source.m_288197_(() -> Component.m_237113_("Footsteps Behind event triggered!"), true);
        return 1;
    }

    private static int testMobAlert(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        ControllerResult result = MobAlertController.forceTrigger(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Failed to trigger Mob Alert", result);
        }

        // The success text claims existing hostile mobs were aimed at the target, so any change to
        // what MobAlertController does should keep this message accurate.
        source.m_288197_(() -> Component.m_237113_("Mob Alert event triggered! Existing hostile mob(s) were pointed at the target."), true);
        return 1;
    }

    private static int testTunnelPassBy(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        // Uses the debug variant of the trigger, and the success text says the event is queued, so
        // it may play out after the command returns.
        ControllerResult result = TunnelPassByController.forceTriggerDebug(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Tunnel Pass-By failed", result);
        }

        source.m_288197_(() -> Component.m_237113_("Tunnel Pass-By event queued!"), true);
        return 1;
    }

    private static int testWindowPeek(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        // Failure details come from the controller's result and are passed through unchanged with
        // a "Window Peek failed" prefix.
        ControllerResult result = AlexWindowPeekController.forceTrigger(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Window Peek failed", result);
        }

        source.m_288197_(() -> Component.m_237113_("Window Peek event triggered!"), true);
        return 1;
    }

    private static int testCaveSilhouette(CommandSourceStack source, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        // As with Tunnel Pass-By, success is worded as queued rather than triggered.
        ControllerResult result = CaveSilhouetteController.forceTrigger(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Cave Silhouette failed", result);
        }

        source.m_288197_(() -> Component.m_237113_("Cave Silhouette event queued!"), true);
        return 1;
    }

    /**
     * The wait in seconds comes straight from the parsed argument or the 180 default, so it
     * already lies between 10 and 600 when it gets here.
     */
    private static int testShesWatching(CommandSourceStack source, int waitSeconds, @Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) {
            return 0;
        }

        // Only arms the event; the controller fires it later, once the player is in bed and
        // sleeping, and this call does not start it.
        ControllerResult result = ShesWatchingController.armDebugSleepTrigger(player, waitSeconds);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Failed to arm She's Watching debug", result);
        }

        // The message repeats the armed wait, so with the default it reads "armed for 180s".
        source.m_288197_(() -> Component.m_237113_(
                "She's Watching debug armed for " + waitSeconds + "s. Go to bed and start sleeping to trigger."), true);
        return 1;
    }
}
