/*
 * Builds the admin-only "theonewhostayed" command tree and routes each subcommand to a handler
 * that calls TheOneWhoStayedController and reports the outcome to the command source. The query
 * handlers (status, candidates, data, testreply, voice) turn controller text into a chat line and
 * return 1 unless a player is required and missing. The action handlers (start, selftest, stop,
 * vanish, eyes) check ControllerResult.success and pass failures to
 * AlexCommandRegistration.failControllerResult with a per-action header. Handlers that act on the
 * executing player first go through requirePlayer and return 0 when it yields null.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.TheOneWhoStayedController;
import com.example.alexhorror.entity.WhiteEyesOverlayMode;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;

/**
 * Holds only static handlers and the tree builder; the private constructor keeps it from being
 * instantiated.
 */
final class TheOneWhoStayedCommands {
    private TheOneWhoStayedCommands() {
    }

    /**
     * Each literal maps to one handler. "start" has two forms: with only a target it passes null
     * as copiedPlayer, and with a second player it passes both. "eyes" with no word defaults to
     * AUTO, while "alex" and "2x1" both select ALEX and "tall" and "2x2" both select TALL. The
     * greedyString message arguments must stay last because they consume the rest of the line. For
     * example, "/theonewhostayed voice Steve hello there" gives speaker Steve and message "hello
     * there".
     */
    static LiteralArgumentBuilder<CommandSourceStack> command() {
        return AlexCommandRegistration.adminCommand("theonewhostayed")
            .then(Commands.m_82127_("status").executes(ctx -> status(ctx.getSource())))
            .then(Commands.m_82127_("candidates")
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .executes(ctx -> candidates(ctx.getSource(), EntityArgument.m_91474_(ctx, "target")))))
            .then(Commands.m_82127_("start")
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .executes(ctx -> start(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"), null))
                    .then(Commands.m_82129_("copiedPlayer", EntityArgument.m_91466_())
                        .executes(ctx -> start(
                            ctx.getSource(),
                            EntityArgument.m_91474_(ctx, "target"),
                            EntityArgument.m_91474_(ctx, "copiedPlayer")
                        )))))
            .then(Commands.m_82127_("selftest").executes(ctx -> selfTest(ctx.getSource())))
            .then(Commands.m_82127_("stop").executes(ctx -> stop(ctx.getSource())))
            .then(Commands.m_82127_("data")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> data(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
            .then(Commands.m_82127_("testreply")
                .then(Commands.m_82129_("copiedPlayer", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                        .executes(ctx -> testReply(
                            ctx.getSource(),
                            EntityArgument.m_91474_(ctx, "copiedPlayer"),
                            StringArgumentType.getString(ctx, "message")
                        )))))
            .then(Commands.m_82127_("voice")
                .then(Commands.m_82129_("speaker", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                        .executes(ctx -> simulateVoice(
                            ctx.getSource(),
                            EntityArgument.m_91474_(ctx, "speaker"),
                            StringArgumentType.getString(ctx, "message")
                        )))))
            .then(Commands.m_82127_("vanish").executes(ctx -> vanish(ctx.getSource())))
            .then(Commands.m_82127_("eyes")
                .executes(ctx -> eyes(ctx.getSource(), WhiteEyesOverlayMode.AUTO))
                .then(Commands.m_82127_("auto").executes(ctx -> eyes(ctx.getSource(), WhiteEyesOverlayMode.AUTO)))
                .then(Commands.m_82127_("alex").executes(ctx -> eyes(ctx.getSource(), WhiteEyesOverlayMode.ALEX)))
                .then(Commands.m_82127_("2x1").executes(ctx -> eyes(ctx.getSource(), WhiteEyesOverlayMode.ALEX)))
                .then(Commands.m_82127_("tall").executes(ctx -> eyes(ctx.getSource(), WhiteEyesOverlayMode.TALL)))
                .then(Commands.m_82127_("2x2").executes(ctx -> eyes(ctx.getSource(), WhiteEyesOverlayMode.TALL))));
    }

    /**
     * Status is read server-wide from the source's server rather than from any player, so it works
     * from any source.
     */
    private static int status(CommandSourceStack source) {
        source.m_288197_(
            () -> Component.m_237113_(TheOneWhoStayedController.status(source.m_81377_())).m_130940_(ChatFormatting.AQUA),
            false
        );
        return 1;
    }

    private static int candidates(CommandSourceStack source, net.minecraft.server.level.ServerPlayer target) {
        source.m_288197_(
            () -> Component.m_237113_(TheOneWhoStayedController.candidates(target)).m_130940_(ChatFormatting.GRAY),
            false
        );
        return 1;
    }

    private static int start(
        CommandSourceStack source,
        net.minecraft.server.level.ServerPlayer target,
        net.minecraft.server.level.ServerPlayer copiedPlayer
    ) {
        // A null copiedPlayer, from the one-argument "start" form, selects the single-argument
        // forceTrigger overload. Otherwise the explicitly chosen player is passed as well.
        ControllerResult result = copiedPlayer == null
            ? TheOneWhoStayedController.forceTrigger(target)
            : TheOneWhoStayedController.forceTrigger(target, copiedPlayer);
        // On failure the handler returns whatever failControllerResult returns, so the success
        // message below is never sent.
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(
                source,
                "The One Who Stayed failed",
                result,
                ChatFormatting.RED
            );
        }

        // Action confirmations pass true as the second argument, while the read-only queries pass
        // false.
        source.m_288197_(() -> Component.m_237113_("The One Who Stayed started").m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int selfTest(CommandSourceStack source) {
        // Self-test acts on the executing player, so a source without one stops here with result
        // 0.
        net.minecraft.server.level.ServerPlayer player = AlexCommandRegistration.requirePlayer(source);
        if (player == null) {
            return 0;
        }
        ControllerResult result = TheOneWhoStayedController.forceSelfTest(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(
                source,
                "The One Who Stayed self-test failed",
                result,
                ChatFormatting.RED
            );
        }

        // The hint includes the executing player's m_6302_ value as the speaker argument of the
        // voice subcommand, so the suggested command targets the player's own copy.
        source.m_288197_(
            () -> Component.m_237113_("The One Who Stayed self-test started. Talk near your copy or use /theonewhostayed voice "
                + player.m_6302_() + " <message>").m_130940_(ChatFormatting.GREEN),
            true
        );
        return 1;
    }

    private static int stop(CommandSourceStack source) {
        // The string "command" is passed to stopActive as the stop reason, which tells it apart
        // from other callers that stop the active run.
        ControllerResult result = TheOneWhoStayedController.stopActive("command");
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(
                source,
                "The One Who Stayed stop failed",
                result,
                ChatFormatting.RED
            );
        }
        source.m_288197_(() -> Component.m_237113_("The One Who Stayed stopped").m_130940_(ChatFormatting.YELLOW), true);
        return 1;
    }

    private static int data(CommandSourceStack source, net.minecraft.server.level.ServerPlayer player) {
        // The lookup is keyed by the chosen player's m_20148_ value together with its m_6302_
        // value and uses the source's server, so it can inspect any player the selector resolves.
        source.m_288197_(
            () -> Component.m_237113_(TheOneWhoStayedController.dataStatus(source.m_81377_(), player.m_20148_(), player.m_6302_()))
                .m_130940_(ChatFormatting.GRAY),
            false
        );
        return 1;
    }

    private static int testReply(CommandSourceStack source, net.minecraft.server.level.ServerPlayer copiedPlayer, String message) {
        // The executing player is passed as keyOwner and the argument player as copiedPlayer. Only
        // the returned preview string is shown, with a "Preview: " prefix.
        net.minecraft.server.level.ServerPlayer keyOwner = AlexCommandRegistration.requirePlayer(source);
        if (keyOwner == null) {
            return 0;
        }

        String reply = TheOneWhoStayedController.previewReply(keyOwner, copiedPlayer, message);
        source.m_288197_(() -> Component.m_237113_("Preview: " + reply).m_130940_(ChatFormatting.GRAY), false);
        return 1;
    }

    private static int simulateVoice(CommandSourceStack source, net.minecraft.server.level.ServerPlayer speaker, String message) {
        // The controller's returned string is echoed back unchanged after a fixed prefix. This
        // handler does no success check and always returns 1.
        String result = TheOneWhoStayedController.simulateLiveVoiceTranscript(speaker, message);
        source.m_288197_(() -> Component.m_237113_("Live voice simulation: " + result).m_130940_(ChatFormatting.GRAY), false);
        return 1;
    }

    private static int vanish(CommandSourceStack source) {
        // Unlike the other actions, the vanish test takes no player argument and acts on whatever
        // the controller currently holds.
        ControllerResult result = TheOneWhoStayedController.testVanish();
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(
                source,
                "The One Who Stayed vanish failed",
                result,
                ChatFormatting.RED
            );
        }
        source.m_288197_(() -> Component.m_237113_("The One Who Stayed vanish started").m_130940_(ChatFormatting.YELLOW), true);
        return 1;
    }

    private static int eyes(CommandSourceStack source, WhiteEyesOverlayMode mode) {
        net.minecraft.server.level.ServerPlayer player = AlexCommandRegistration.requirePlayer(source);
        if (player == null) {
            return 0;
        }

        // The mode chosen by the literal in command() is passed straight through to the
        // controller.
        ControllerResult result = TheOneWhoStayedController.testWhiteEyes(player, mode);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(
                source,
                "The One Who Stayed eyes test failed",
                result,
                ChatFormatting.RED
            );
        }
        // The confirmation names the mask with eyeMaskName, so typing "alex" or "2x1" both report
        // "2x1".
        source.m_288197_(
            () -> Component.m_237113_("The One Who Stayed white eyes overlay is visible on the active copy. Eye mask: " + eyeMaskName(mode))
                .m_130940_(ChatFormatting.YELLOW),
            true
        );
        return 1;
    }

    private static String eyeMaskName(WhiteEyesOverlayMode mode) {
        // This switch expression lists every WhiteEyesOverlayMode constant handled here and has no
        // default branch. Adding a new constant to the enum will therefore make it fail to compile
        // until a case is added.
        return switch (mode) {
            case AUTO -> "auto";
            case ALEX -> "2x1";
            case TALL -> "2x2";
        };
    }
}
