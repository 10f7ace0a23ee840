/*
 * Builds the "alexspot" command tree on top of AlexCommandRegistration.adminCommand, along with
 * handlers that read and change the settings held by StandaloneAlexSpottingController. The bare
 * command, "status", and the bare "enabled" and "rarity" nodes all print the current status. The
 * words "on", "off", "common", "uncommon" and "rare" change a setting and announce it. "trigger"
 * forces a spotting, with an optional type and an optional player. Each handler returns 1 on
 * success; on failure it returns 0 or whatever failControllerResult returns, and that value
 * becomes the command's result.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.StandaloneAlexSpottingController;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;

final class StandaloneAlexSpottingCommands {
    private StandaloneAlexSpottingCommands() {
    }

    /**
     * The trigger branch covers every mix of type and target. Leaving out the type word passes
     * null as the type, and leaving out the player argument passes null as the target. Both nulls
     * are handled later, in trigger and commandTarget.
     */
    static LiteralArgumentBuilder<CommandSourceStack> command() {
        return AlexCommandRegistration.adminCommand("alexspot")
            .executes(StandaloneAlexSpottingCommands::status)
            .then(Commands.m_82127_("status")
                .executes(StandaloneAlexSpottingCommands::status))
            .then(Commands.m_82127_("enabled")
                .executes(StandaloneAlexSpottingCommands::status)
                .then(Commands.m_82127_("on").executes(ctx -> setEnabled(ctx, true)))
                .then(Commands.m_82127_("off").executes(ctx -> setEnabled(ctx, false))))
            .then(Commands.m_82127_("rarity")
                .executes(StandaloneAlexSpottingCommands::status)
                .then(Commands.m_82127_("common").executes(ctx -> setRarity(ctx, "common")))
                .then(Commands.m_82127_("uncommon").executes(ctx -> setRarity(ctx, "uncommon")))
                .then(Commands.m_82127_("rare").executes(ctx -> setRarity(ctx, "rare"))))
            .then(Commands.m_82127_("trigger")
                .executes(ctx -> trigger(ctx, null, null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> trigger(ctx, null, EntityArgument.m_91474_(ctx, "player"))))
                .then(Commands.m_82127_("creeping")
                    .executes(ctx -> trigger(ctx, StandaloneAlexSpottingController.SpottingType.CREEPING, null))
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> trigger(
                            ctx,
                            StandaloneAlexSpottingController.SpottingType.CREEPING,
                            EntityArgument.m_91474_(ctx, "player")
                        ))))
                .then(Commands.m_82127_("stalking")
                    .executes(ctx -> trigger(ctx, StandaloneAlexSpottingController.SpottingType.STALKING, null))
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> trigger(
                            ctx,
                            StandaloneAlexSpottingController.SpottingType.STALKING,
                            EntityArgument.m_91474_(ctx, "player")
                        ))))
                .then(Commands.m_82127_("lurking")
                    .executes(ctx -> trigger(ctx, StandaloneAlexSpottingController.SpottingType.LURKING, null))
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> trigger(
                            ctx,
                            StandaloneAlexSpottingController.SpottingType.LURKING,
                            EntityArgument.m_91474_(ctx, "player")
                        )))));
    }

    /**
     * Hands the context's source and the optional explicit player to resolvePlayerTarget. A null
     * result means no player was resolved, and callers must stop there.
     */
    @Nullable
    private static net.minecraft.server.level.ServerPlayer commandTarget(
        CommandContext<CommandSourceStack> ctx,
        @Nullable net.minecraft.server.level.ServerPlayer explicitTarget
    ) {
        return AlexCommandRegistration.resolvePlayerTarget(ctx.getSource(), explicitTarget);
    }

    private static int status(CommandContext<CommandSourceStack> ctx) {
        // Rarity and enabled are read into locals before the message lambda is built, so the
        // message reports the values as they stood when the command ran.
        CommandSourceStack source = ctx.getSource();
        StandaloneAlexSpottingController.SpottingRarity rarity = StandaloneAlexSpottingController.getRarity();
        boolean enabled = StandaloneAlexSpottingController.isEnabled();
        source.m_288197_(() -> Component.m_237113_(
            "Standalone Alex spotting: "
                + (enabled ? "ON" : "OFF")
                + ", rarity=" + rarity.id
                + ", day=" + formatPercent(rarity.dayChancePerRoll)
                + ", night=" + formatPercent(rarity.nightChancePerRoll)
        ), false);
        return 1;
    }

    /**
     * Always returns 1, even when spotting was already in the requested state; the announcement is
     * sent either way.
     */
    private static int setEnabled(CommandContext<CommandSourceStack> ctx, boolean enabled) {
        CommandSourceStack source = ctx.getSource();
        StandaloneAlexSpottingController.setEnabled(enabled);
        source.m_288197_(
            () -> Component.m_237113_("Standalone Alex spotting " + (enabled ? "enabled" : "disabled")),
            true
        );
        return 1;
    }

    private static int setRarity(CommandContext<CommandSourceStack> ctx, String rarityId) {
        CommandSourceStack source = ctx.getSource();
        // The tree only passes the three literal ids, but the controller still makes the decision.
        // A false result sends the error and returns 0 without re-reading the rarity.
        boolean applied = StandaloneAlexSpottingController.setRarityById(rarityId);
        if (!applied) {
            source.m_81352_(Component.m_237113_("Invalid rarity. Use: common, uncommon, rare"));
            return 0;
        }
        // Reads back the stored rarity rather than echoing rarityId, so the day and night chances
        // shown are the ones actually in effect.
        StandaloneAlexSpottingController.SpottingRarity rarity = StandaloneAlexSpottingController.getRarity();
        source.m_288197_(
            () -> Component.m_237113_(
                "Standalone Alex spotting rarity set to "
                    + rarity.id
                    + " (day=" + formatPercent(rarity.dayChancePerRoll)
                    + ", night=" + formatPercent(rarity.nightChancePerRoll) + ")"
            ),
            true
        );
        return 1;
    }

    private static int trigger(
        CommandContext<CommandSourceStack> ctx,
        @Nullable StandaloneAlexSpottingController.SpottingType type,
        @Nullable net.minecraft.server.level.ServerPlayer explicitTarget
    ) {
        CommandSourceStack source = ctx.getSource();
        net.minecraft.server.level.ServerPlayer player = commandTarget(ctx, explicitTarget);
        // When no player is resolved, the command ends with 0 before the controller is called.
        if (player == null) {
            return 0;
        }

        // type may be null and is passed through unchanged; what null means is left to
        // forceTrigger.
        ControllerResult result = StandaloneAlexSpottingController.forceTrigger(player, type);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Standalone Alex spotting trigger failed", result);
        }

        // A null type is only labelled "random" in the feedback text.
        String typeName = (type == null) ? "random" : type.id;
        source.m_288197_(() -> Component.m_237113_("Standalone Alex spotting triggered (" + typeName + ")"), true);
        return 1;
    }

    /**
     * Turns a per-roll probability into a percentage with four decimals. For example, 0.00125
     * times 100 is 0.125, which prints as "0.1250%". The doubled %% in the pattern produces a
     * literal percent sign.
     */
    private static String formatPercent(double chance) {
        return String.format("%.4f%%", chance * 100.0D);
    }
}
