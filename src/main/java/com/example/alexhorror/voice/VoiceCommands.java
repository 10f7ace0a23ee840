/*
 * Builds two Brigadier command trees for the voice echo feature and implements the handlers they
 * call. One tree is an admin command named testvoiceecho. The other is a voice branch that repeats
 * its trigger, status, logs and analysis subcommands and adds a transcription subtree. Every
 * handler first checks that Simple Voice Chat is installed. It then reads or changes a static
 * setting held by VoiceDebug, VoiceAnalysisExporter, VoiceClipStore or one of the two
 * transcription services, and reports back to the command source. No state is kept in this class,
 * and a handler returns 1 when it completes or 0 when a check or the triggered action fails, which
 * Brigadier hands back as the command result.
 */
package com.example.alexhorror.voice;

import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.VoiceChatCompat;
import com.example.alexhorror.VoiceEchoController;
import com.example.alexhorror.commands.AlexCommandRegistration;
import com.example.alexhorror.sign.SignController;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Only static builders and handlers live here, and the private constructor below stops instances
 * from being created.
 */
public final class VoiceCommands {
    private VoiceCommands() {
    }

    /**
     * Returns a builder without registering it; the caller attaches it to a dispatcher. With no
     * argument the echo goes to whatever commandTarget resolves from the source, and with a player
     * argument that player is passed on explicitly. Each on/off pair hands a fixed boolean to one
     * shared setter, so for example "testvoiceecho logs off" ends in setVoiceEchoLogs(ctx, false).
     */
    public static LiteralArgumentBuilder<CommandSourceStack> testVoiceEchoCommand() {
        return AlexCommandRegistration.adminCommand("testvoiceecho")
                .executes(ctx -> testVoiceEcho(ctx, null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> testVoiceEcho(ctx, EntityArgument.m_91474_(ctx, "player"))))
                .then(Commands.m_82127_("status")
                        .executes(VoiceCommands::testVoiceEchoStatus))
                .then(Commands.m_82127_("logs")
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> setVoiceEchoLogs(ctx, true)))
                        .then(Commands.m_82127_("off")
                                .executes(ctx -> setVoiceEchoLogs(ctx, false)))
                        .then(Commands.m_82127_("status")
                                .executes(VoiceCommands::voiceEchoLogsStatus)))
                .then(Commands.m_82127_("analysis")
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> setVoiceEchoAnalysis(ctx, true)))
                        .then(Commands.m_82127_("off")
                                .executes(ctx -> setVoiceEchoAnalysis(ctx, false)))
                        .then(Commands.m_82127_("status")
                                .executes(VoiceCommands::voiceEchoAnalysisStatus)));
    }

    /**
     * Mirrors testVoiceEchoCommand, but the bare trigger sits under "trigger" and no adminCommand
     * wrapper or requirement is applied to this node here. The transcription subtree adds a global
     * key and a per-player key, both taken as greedy strings, so "transcription key setplayer
     * <player> abc def" passes the whole "abc def" as the key. Both trees route to the same
     * handlers, so a change to a handler affects both paths.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> alexVoiceBranch() {
        return Commands.m_82127_("voice")
                .then(Commands.m_82127_("trigger")
                        .executes(ctx -> testVoiceEcho(ctx, null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> testVoiceEcho(ctx, EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("status")
                        .executes(VoiceCommands::testVoiceEchoStatus))
                .then(Commands.m_82127_("logs")
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> setVoiceEchoLogs(ctx, true)))
                        .then(Commands.m_82127_("off")
                                .executes(ctx -> setVoiceEchoLogs(ctx, false)))
                        .then(Commands.m_82127_("status")
                                .executes(VoiceCommands::voiceEchoLogsStatus)))
                .then(Commands.m_82127_("analysis")
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> setVoiceEchoAnalysis(ctx, true)))
                        .then(Commands.m_82127_("off")
                                .executes(ctx -> setVoiceEchoAnalysis(ctx, false)))
                        .then(Commands.m_82127_("status")
                                .executes(VoiceCommands::voiceEchoAnalysisStatus)))
                .then(Commands.m_82127_("transcription")
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> setVoiceTranscriptionEnabled(ctx, true)))
                        .then(Commands.m_82127_("off")
                                .executes(ctx -> setVoiceTranscriptionEnabled(ctx, false)))
                        .then(Commands.m_82127_("status")
                                .executes(VoiceCommands::voiceTranscriptionStatus))
                        .then(Commands.m_82127_("runonce")
                                .executes(VoiceCommands::runVoiceTranscriptionOnce))
                        .then(Commands.m_82127_("live")
                                .then(Commands.m_82127_("on")
                                        .executes(ctx -> setLiveVoiceTranscriptionEnabled(ctx, true)))
                                .then(Commands.m_82127_("off")
                                        .executes(ctx -> setLiveVoiceTranscriptionEnabled(ctx, false)))
                                .then(Commands.m_82127_("status")
                                        .executes(VoiceCommands::liveVoiceTranscriptionStatus)))
                        .then(Commands.m_82127_("key")
                                .then(Commands.m_82127_("set")
                                        .then(Commands.m_82129_("key", StringArgumentType.greedyString())
                                                .executes(ctx -> setVoiceTranscriptionKey(ctx,
                                                        StringArgumentType.getString(ctx, "key")))))
                                .then(Commands.m_82127_("clear")
                                        .executes(VoiceCommands::clearVoiceTranscriptionKey))
                                .then(Commands.m_82127_("setplayer")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .then(Commands.m_82129_("key", StringArgumentType.greedyString())
                                                        .executes(ctx -> setVoiceTranscriptionPlayerKey(ctx,
                                                                EntityArgument.m_91474_(ctx, "player"),
                                                                StringArgumentType.getString(ctx, "key"))))))
                                .then(Commands.m_82127_("clearplayer")
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(ctx -> clearVoiceTranscriptionPlayerKey(ctx,
                                                        EntityArgument.m_91474_(ctx, "player"))))))
                        .then(Commands.m_82127_("strict")
                                .then(Commands.m_82127_("on")
                                        .executes(ctx -> setVoiceTranscriptionStrict(ctx, true)))
                                .then(Commands.m_82127_("off")
                                        .executes(ctx -> setVoiceTranscriptionStrict(ctx, false)))
                                .then(Commands.m_82127_("status")
                                        .executes(VoiceCommands::voiceTranscriptionStrictStatus))));
    }

    /**
     * Delegates to AlexCommandRegistration.resolvePlayerTarget with the source and the optional
     * explicit player. The result may be null, and callers treat that as a failed command.
     */
    @Nullable
    private static ServerPlayer commandTarget(CommandContext<CommandSourceStack> ctx,
                                              @Nullable ServerPlayer explicitTarget) {
        return AlexCommandRegistration.resolvePlayerTarget(ctx.getSource(), explicitTarget);
    }

    /**
     * Forces one debug echo for the resolved player and reports the clip counters on success, or
     * the controller's reason on failure.
     */
    private static int testVoiceEcho(CommandContext<CommandSourceStack> ctx,
                                     @Nullable ServerPlayer explicitTarget) {
        CommandSourceStack source = ctx.getSource();
        // This check runs before target resolution, so nothing is resolved or triggered when voice
        // chat is absent; ensureVoiceChatInstalled has already sent the error text.
        if (!ensureVoiceChatInstalled(source)) {
            return 0;
        }

        ServerPlayer player = commandTarget(ctx, explicitTarget);
        // A null target ends the command with 0, and no message is sent from this method.
        if (player == null) {
            return 0;
        }

        // forceTriggerDebug reports through a ControllerResult, and its success field alone picks
        // the branch below.
        ControllerResult result = VoiceEchoController.forceTriggerDebug(player);
        if (result.success) {
            // The counters are read inside the message supplier. The true flag matches the setter
            // handlers, while the read-only status handlers pass false.
            source.m_288197_(() -> Component.m_237113_("Voice echo debug triggered. clips=" + VoiceClipStore.getTotalClipCount()
                    + " speakers=" + VoiceClipStore.getSpeakersWithClipsCount()
                    + " activeCaptures=" + VoiceClipStore.getActiveCaptureCount()
                    + " logs=" + (VoiceDebug.isEnabled() ? "on" : "off")), true);
            return 1;
        }

        // The controller failure is reported to the source first, and the warn line that follows
        // is written only while VoiceDebug is enabled, so with logs off this failure leaves no log
        // entry from here.
        AlexCommandRegistration.failControllerResult(source, "Voice echo failed", result);
        VoiceDebug.warn("testvoiceecho command failed player={} reason={} clips={} speakers={} activeCaptures={}",
                player.m_6302_(),
                result.reason,
                VoiceClipStore.getTotalClipCount(),
                VoiceClipStore.getSpeakersWithClipsCount(),
                VoiceClipStore.getActiveCaptureCount());
        return 0;
    }

    /**
     * Gathers counters from VoiceClipStore, VoiceLoopGuard, VoiceAnalysisExporter and both
     * transcription services into one comma-separated reply. A new counter should be appended as
     * another ", name=value" segment so the single line stays in the same format.
     */
    private static int testVoiceEchoStatus(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        if (!ensureVoiceChatInstalled(source)) {
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Voice echo status: logs=" + (VoiceDebug.isEnabled() ? "on" : "off")
                + ", clips=" + VoiceClipStore.getTotalClipCount()
                + ", speakers=" + VoiceClipStore.getSpeakersWithClipsCount()
                + ", activeCaptures=" + VoiceClipStore.getActiveCaptureCount()
                + ", tinyPacketsDropped=" + VoiceClipStore.getDroppedTinyPackets()
                + ", stageANonSpeechDropped=" + VoiceClipStore.getDroppedStageANonSpeechPackets()
                + ", shortClipsRejected=" + VoiceClipStore.getRejectedShortClips()
                + ", noiseLikeClipsRejected=" + VoiceClipStore.getRejectedHeuristicClips()
                + ", stageBDurationRejected=" + VoiceClipStore.getRejectedStageBDuration()
                + ", stageBNoActiveRejected=" + VoiceClipStore.getRejectedStageBNoActive()
                + ", stageBLowRmsRejected=" + VoiceClipStore.getRejectedStageBLowRms()
                + ", hardQualityRejected=" + VoiceClipStore.getRejectedHardQuality()
                + ", nonHumanPriorityRejected=" + VoiceClipStore.getRejectedNonHumanPriority()
                + ", transcriptionMinScore=" + VoiceClipStore.getTranscriptionMinScore()
                + ", transcriptionCandidatesAccepted=" + VoiceClipStore.getAcceptedTranscriptionCandidates()
                + ", transcriptionCandidatesPending=" + VoiceClipStore.getPendingTranscriptionCandidateCount()
                + ", transcriptionRejectedByScore=" + VoiceClipStore.getRejectedTranscriptionScore()
                + ", transcriptionDeferredByBudget=" + VoiceClipStore.getDeferredTranscriptionByBudget()
                + ", transcriptionApproved=" + VoiceClipStore.getApprovedByTranscription()
                + ", transcriptionRejected=" + VoiceClipStore.getRejectedByTranscription()
                + ", transcriptStrict=" + VoiceClipStore.isRequireApprovedTranscriptForPlayback()
                + ", loopSuppressedPackets=" + VoiceLoopGuard.getLoopSuppressedPacketCount()
                + ", activeLoopSuppressions=" + VoiceLoopGuard.getActiveSuppressionCount()
                + ", activeReplayLocks=" + VoiceLoopGuard.getActiveReplayLockCount()
                + ", analysisEnabled=" + VoiceAnalysisExporter.isEnabled()
                + ", analysisExports=" + VoiceAnalysisExporter.getExportsCount()
                + ", assembly=" + VoiceAssemblyAiTranscriptionService.getStatusLine()
                + ", liveAssembly=" + TheOneWhoStayedLiveTranscriptionService.getStatusLine()), false);

        // The sign-listening line is added only when the value from m_81373_ is a ServerPlayer,
        // because SignController.getListeningDebugStatus takes a player. Any other source gets
        // just the counter line and the path line.
        if (source.m_81373_() instanceof ServerPlayer player) {
            source.m_288197_(() -> Component.m_237113_("Sign listening: "
                    + SignController.getListeningDebugStatus(player)).m_130940_(ChatFormatting.GRAY), false);
        }
        source.m_288197_(() -> Component.m_237113_("Voice analysis path: " + VoiceAnalysisExporter.getExportPath()), false);
        return 1;
    }

    /**
     * Flips the global VoiceDebug switch, which gates every VoiceDebug.log and warn call,
     * including the failure warning in testVoiceEcho.
     */
    private static int setVoiceEchoLogs(CommandContext<CommandSourceStack> ctx, boolean enabled) {
        if (!ensureVoiceChatInstalled(ctx.getSource())) {
            return 0;
        }

        VoiceDebug.setEnabled(enabled);
        CommandSourceStack source = ctx.getSource();
        source.m_288197_(() -> Component.m_237113_("Voice echo logs " + (enabled ? "enabled" : "disabled")), true);
        return 1;
    }

    /**
     * Read-only reply showing the current VoiceDebug flag.
     */
    private static int voiceEchoLogsStatus(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        if (!ensureVoiceChatInstalled(source)) {
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Voice echo logs are currently "
                + (VoiceDebug.isEnabled() ? "enabled" : "disabled")), false);
        return 1;
    }

    /**
     * Toggles VoiceAnalysisExporter and then also sends the export path, so the reply shows where
     * exports go whether they were turned on or off.
     */
    private static int setVoiceEchoAnalysis(CommandContext<CommandSourceStack> ctx, boolean enabled) {
        if (!ensureVoiceChatInstalled(ctx.getSource())) {
            return 0;
        }

        VoiceAnalysisExporter.setEnabled(enabled);
        CommandSourceStack source = ctx.getSource();
        source.m_288197_(() -> Component.m_237113_("Voice analysis exports " + (enabled ? "enabled" : "disabled")), true);
        source.m_288197_(() -> Component.m_237113_("Voice analysis path: " + VoiceAnalysisExporter.getExportPath()), false);
        return 1;
    }

    /**
     * Combines the exporter's flag, export count and path into one read-only reply.
     */
    private static int voiceEchoAnalysisStatus(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        if (!ensureVoiceChatInstalled(source)) {
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Voice analysis: enabled=" + VoiceAnalysisExporter.isEnabled()
                + ", exports=" + VoiceAnalysisExporter.getExportsCount()
                + ", path=" + VoiceAnalysisExporter.getExportPath()), false);
        return 1;
    }

    /**
     * Toggles VoiceAssemblyAiTranscriptionService only; the live service has its own switch in
     * setLiveVoiceTranscriptionEnabled.
     */
    private static int setVoiceTranscriptionEnabled(CommandContext<CommandSourceStack> ctx, boolean enabled) {
        if (!ensureVoiceChatInstalled(ctx.getSource())) {
            return 0;
        }

        VoiceAssemblyAiTranscriptionService.setEnabled(enabled);
        CommandSourceStack source = ctx.getSource();
        source.m_288197_(() -> Component.m_237113_("Voice transcription " + (enabled ? "enabled" : "disabled")), true);
        return 1;
    }

    /**
     * Passes the service's own status line through unchanged, the same text that appears after
     * "assembly=" in testVoiceEchoStatus.
     */
    private static int voiceTranscriptionStatus(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        if (!ensureVoiceChatInstalled(source)) {
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Voice transcription: "
                + VoiceAssemblyAiTranscriptionService.getStatusLine()), false);
        return 1;
    }

    /**
     * Calls runCycleNow directly and reports once it returns; the message does not reflect what
     * the cycle found or did.
     */
    private static int runVoiceTranscriptionOnce(CommandContext<CommandSourceStack> ctx) {
        if (!ensureVoiceChatInstalled(ctx.getSource())) {
            return 0;
        }

        VoiceAssemblyAiTranscriptionService.runCycleNow();
        CommandSourceStack source = ctx.getSource();
        source.m_288197_(() -> Component.m_237113_("Voice transcription cycle executed once"), true);
        return 1;
    }

    /**
     * Toggles TheOneWhoStayedLiveTranscriptionService independently of the main transcription
     * switch, so either one can be on while the other is off.
     */
    private static int setLiveVoiceTranscriptionEnabled(CommandContext<CommandSourceStack> ctx, boolean enabled) {
        if (!ensureVoiceChatInstalled(ctx.getSource())) {
            return 0;
        }

        TheOneWhoStayedLiveTranscriptionService.setEnabled(enabled);
        CommandSourceStack source = ctx.getSource();
        source.m_288197_(() -> Component.m_237113_("The One Who Stayed live transcription "
                + (enabled ? "enabled" : "disabled")), true);
        return 1;
    }

    /**
     * Passes the live service's status line through, the same text shown after "liveAssembly=" in
     * the full status.
     */
    private static int liveVoiceTranscriptionStatus(CommandContext<CommandSourceStack> ctx) {
        if (!ensureVoiceChatInstalled(ctx.getSource())) {
            return 0;
        }

        CommandSourceStack source = ctx.getSource();
        source.m_288197_(() -> Component.m_237113_("The One Who Stayed live transcription: "
                + TheOneWhoStayedLiveTranscriptionService.getStatusLine()), false);
        return 1;
    }

    /**
     * Sets the global transcription key from a greedy argument, so everything after "key set "
     * becomes the key, spaces included.
     */
    private static int setVoiceTranscriptionKey(CommandContext<CommandSourceStack> ctx, String key) {
        CommandSourceStack source = ctx.getSource();
        if (!ensureVoiceChatInstalled(source)) {
            return 0;
        }

        // Input made only of spaces counts as blank and is refused with 0 before setApiKey is
        // reached.
        if (key == null || key.isBlank()) {
            source.m_81352_(Component.m_237113_("AssemblyAI key cannot be empty"));
            return 0;
        }

        VoiceAssemblyAiTranscriptionService.setApiKey(key);
        source.m_288197_(() -> Component.m_237113_("AssemblyAI key set for this server runtime session"), true);
        return 1;
    }

    /**
     * Clears the global key and does not touch per-player keys set through setplayer.
     */
    private static int clearVoiceTranscriptionKey(CommandContext<CommandSourceStack> ctx) {
        if (!ensureVoiceChatInstalled(ctx.getSource())) {
            return 0;
        }

        VoiceAssemblyAiTranscriptionService.clearApiKey();
        CommandSourceStack source = ctx.getSource();
        source.m_288197_(() -> Component.m_237113_("Cleared AssemblyAI key"), true);
        return 1;
    }

    /**
     * Stores a key for one player, keyed by that player's m_20148_ value rather than by name. The
     * checks run in order (voice chat installed, player present, key not blank), and the first one
     * that fails sends its message and returns 0.
     */
    private static int setVoiceTranscriptionPlayerKey(CommandContext<CommandSourceStack> ctx,
                                                      ServerPlayer player,
                                                      String key) {
        CommandSourceStack source = ctx.getSource();
        if (!ensureVoiceChatInstalled(source)) {
            return 0;
        }

        if (player == null) {
            source.m_81352_(Component.m_237113_("Player is required"));
            return 0;
        }

        if (key == null || key.isBlank()) {
            source.m_81352_(Component.m_237113_("AssemblyAI key cannot be empty"));
            return 0;
        }

        VoiceAssemblyAiTranscriptionService.setApiKey(player.m_20148_(), key);
        source.m_288197_(() -> Component.m_237113_("AssemblyAI key set for " + player.m_6302_()
                + " for this server session"), true);
        return 1;
    }

    /**
     * Removes only the key stored under this player's m_20148_ value, and the global key is left
     * as it is.
     */
    private static int clearVoiceTranscriptionPlayerKey(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        CommandSourceStack source = ctx.getSource();
        if (!ensureVoiceChatInstalled(source)) {
            return 0;
        }

        if (player == null) {
            source.m_81352_(Component.m_237113_("Player is required"));
            return 0;
        }

        VoiceAssemblyAiTranscriptionService.clearApiKey(player.m_20148_());
        source.m_288197_(() -> Component.m_237113_("Cleared AssemblyAI key for " + player.m_6302_()), true);
        return 1;
    }

    /**
     * Sets the VoiceClipStore flag that isRequireApprovedTranscriptForPlayback reads back. The
     * same value appears as transcriptStrict in testVoiceEchoStatus.
     */
    private static int setVoiceTranscriptionStrict(CommandContext<CommandSourceStack> ctx, boolean enabled) {
        if (!ensureVoiceChatInstalled(ctx.getSource())) {
            return 0;
        }

        VoiceClipStore.setRequireApprovedTranscriptForPlayback(enabled);
        CommandSourceStack source = ctx.getSource();
        source.m_288197_(() -> Component.m_237113_("Voice transcript strict playback "
                + (enabled ? "enabled" : "disabled")), true);
        return 1;
    }

    /**
     * Read-only reply for the same flag, shown as enabled or disabled.
     */
    private static int voiceTranscriptionStrictStatus(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        if (!ensureVoiceChatInstalled(source)) {
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Voice transcript strict playback is "
                + (VoiceClipStore.isRequireApprovedTranscriptForPlayback() ? "enabled" : "disabled")), false);
        return 1;
    }

    /**
     * Shared guard for all handlers. It returns true without sending anything when VoiceChatCompat
     * reports the mod as installed. Otherwise it sends the error itself, so callers only need to
     * return 0.
     */
    private static boolean ensureVoiceChatInstalled(CommandSourceStack source) {
        if (VoiceChatCompat.isVoiceChatInstalled()) {
            return true;
        }
        source.m_81352_(Component.m_237113_("Simple Voice Chat is not installed. Voice features are disabled."));
        return false;
    }
}
