/*
 * Decides whether a player may hear a replayed voice clip and, if so, picks one and plays it.
 * canTrigger runs a chain of checks: voice chat installed, bridge ready, player connected, level
 * key, mode flags, silence, isolation and clip availability, then a per-player cooldown.
 * forceTrigger runs those checks, picks a clip that steers away from the last speaker heard, plays
 * it, and on success records the counter value and the speaker in two shared static maps.
 * forceTriggerDebug bypasses most checks but writes the same two maps, so a debug play also
 * restarts the cooldown that canTrigger enforces.
 */
package com.example.alexhorror;

import com.example.alexhorror.sign.AlexEventObservationService;
import com.example.alexhorror.voice.VoiceChatPluginBridge;
import com.example.alexhorror.voice.VoiceClipStore;
import com.example.alexhorror.voice.VoiceDebug;
import com.example.alexhorror.voice.VoicePlaybackService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alexhorror", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VoiceEchoController {

    /**
     * At Minecraft's standard 20 ticks per second, 1800 ticks is 90 seconds between successful
     * plays for one player.
     */
    private static final long TRIGGER_COOLDOWN_TICKS = 1800L;

    /**
     * Keyed by player UUID, this holds the m_46467_() value at that player's last successful play.
     * It is written only by the two trigger methods, and only on success. A missing entry reads as
     * 0 in canTrigger.
     */
    private static final Map<UUID, Long> LAST_TRIGGER_TICK = new HashMap<>();
    /**
     * Records the speaker of the clip last played to each player, which is fed back as
     * avoidSpeaker on the next pick. It is null until the first success, and entries are only ever
     * overwritten.
     */
    private static final Map<UUID, UUID> LAST_SPEAKER = new HashMap<>();

    private VoiceEchoController() {
    }

    /**
     * Returns true only if every check passes. Bridge, connection, isolation, clip and cooldown
     * failures are logged through VoiceDebug; the earlier failures return false without logging.
     */
    public static boolean canTrigger(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        if (!VoiceChatCompat.isVoiceChatInstalled()) {
            return false;
        }
        if (!VoiceChatPluginBridge.isReady()) {
            VoiceDebug.log(
                    "canTrigger false: voice bridge not ready player={}",
                    player.m_6302_()
            );
            return false;
        }

        // This must come after the isReady check, because getServerApi() is used here without a
        // guard.
        if (VoiceChatPluginBridge.getServerApi().getConnectionOf(player.m_20148_()) == null) {
            VoiceDebug.log(
                    "canTrigger false: target not connected to voicechat player={}",
                    player.m_6302_()
            );
            return false;
        }
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            return false;
        }
        if (player.m_5833_() || player.m_7500_()) {
            return false;
        }
        if (EventDirector.isPlayerSilent(player)) {
            return false;
        }

        // Singleplayer mode changes two later steps: the isolation radius check is skipped, and
        // the clip check switches to the including-target query.
        boolean singleplayerTestMode = AlexWorldContext.isSingleplayerSession(player);

        // Singleplayer test mode: the isolation check is skipped, since a lone listener
        // would otherwise never qualify.
        if (!singleplayerTestMode && !AlexWorldContext.isPlayerIsolated(player, 26.0)) {
            VoiceDebug.log(
                    "canTrigger false: target is not alone player={}",
                    player.m_6302_()
            );
            return false;
        }
        if (singleplayerTestMode) {
            if (!VoiceClipStore.hasAnyClipIncludingTarget(player.m_20148_())) {
                VoiceDebug.log(
                        "canTrigger false: no clips (including self) player={} totalClips={}",
                        player.m_6302_(),
                        VoiceClipStore.getTotalClipCount()
                );
                return false;
            }
        } else {
            if (!VoiceClipStore.hasAnyClipForTarget(player.m_20148_())) {
                VoiceDebug.log(
                        "canTrigger false: no clips for target={} totalClips={}",
                        player.m_6302_(),
                        VoiceClipStore.getTotalClipCount()
                );
                return false;
            }
        }

        // A missing entry counts as last = 0. If m_46467_() is 1000, then 1000 - 0 < 1800, so even
        // a first trigger is blocked. With last = 5000 and now = 6500 the gap is 1500, and the log
        // reports 300 ticks remaining.
        long now = player.m_9236_().m_46467_();
        long last = LAST_TRIGGER_TICK.getOrDefault(player.m_20148_(), 0L);
        boolean ready = (now - last) >= TRIGGER_COOLDOWN_TICKS;

        if (!ready) {
            VoiceDebug.log(
                    "canTrigger false: cooldown player={} remainingTicks={}",
                    player.m_6302_(),
                    TRIGGER_COOLDOWN_TICKS - (now - last)
            );
        }

        return ready;
    }

    /**
     * The level and install checks are repeated before canTrigger so that these failures get their
     * own reason codes instead of CONDITIONS_NOT_MET. canTrigger then checks them again.
     */
    public static ControllerResult forceTrigger(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        if (!VoiceChatCompat.isVoiceChatInstalled()) {
            return ControllerResult.failure("VOICECHAT_NOT_INSTALLED");
        }
        if (!canTrigger(player)) {
            return ControllerResult.failure("CONDITIONS_NOT_MET");
        }

        boolean singleplayerTestMode = AlexWorldContext.isSingleplayerSession(player);

        UUID avoidSpeaker = LAST_SPEAKER.get(player.m_20148_());
        // Clip selection uses the same singleplayer test as canTrigger, so it queries the same
        // pool whose non-emptiness was just checked.
        VoiceClipStore.VoiceClip clip = singleplayerTestMode
                ? VoiceClipStore.pickRandomClipIncludingTarget(player.m_20148_(), avoidSpeaker)
                : VoiceClipStore.pickRandomClip(player.m_20148_(), avoidSpeaker);

        // A null clip returns NO_CLIP and leaves both maps unchanged, so the cooldown is not
        // restarted.
        if (clip == null) {
            return ControllerResult.failure("NO_CLIP");
        }

        VoiceDebug.log(
                "forceTrigger player={} selectedSpeaker={} frames={} singleplayerMode={}",
                player.m_6302_(),
                clip.speakerId(),
                clip.frames().size(),
                singleplayerTestMode
        );

        ControllerResult result = VoicePlaybackService.playClipNearPlayer(player, clip);
        // Both maps are updated only after a successful playback. A failed play leaves the
        // cooldown and last speaker as they were, so the player can be retried at once.
        if (result.success) {
            LAST_TRIGGER_TICK.put(player.m_20148_(), player.m_9236_().m_46467_());
            LAST_SPEAKER.put(player.m_20148_(), clip.speakerId());

            // The observation service receives wall-clock milliseconds, not the tick counter used
            // for the cooldown.
            AlexEventObservationService.recordVoiceEchoAudio(player, System.currentTimeMillis());

            VoiceDebug.log(
                    "forceTrigger success player={} speaker={}",
                    player.m_6302_(),
                    clip.speakerId()
            );
        } else {
            VoiceDebug.warn(
                    "forceTrigger failed player={} reason={}",
                    player.m_6302_(),
                    result.reason
            );
        }

        return result;
    }

    /**
     * Skips canTrigger entirely: there are no connection, level-key, mode, silence, isolation or
     * cooldown checks. It always uses the including-target picker and playClipForDebug. A
     * successful play still writes LAST_TRIGGER_TICK, so it restarts the cooldown for normal
     * triggers.
     */
    public static ControllerResult forceTriggerDebug(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel)) {
            return ControllerResult.failure("NOT_SERVER_LEVEL");
        }
        if (!VoiceChatCompat.isVoiceChatInstalled()) {
            return ControllerResult.failure("VOICECHAT_NOT_INSTALLED");
        }
        if (!VoiceChatPluginBridge.isReady()) {
            return ControllerResult.failure("VOICECHAT_NOT_READY");
        }

        UUID avoidSpeaker = LAST_SPEAKER.get(player.m_20148_());
        VoiceClipStore.VoiceClip clip = VoiceClipStore.pickRandomClipIncludingTarget(player.m_20148_(), avoidSpeaker);

        if (clip == null) {
            return ControllerResult.failure("NO_CLIP");
        }

        VoiceDebug.log(
                "forceTriggerDebug player={} selectedSpeaker={} frames={} totalClips={} speakersWithClips={}",
                player.m_6302_(),
                clip.speakerId(),
                clip.frames().size(),
                VoiceClipStore.getTotalClipCount(),
                VoiceClipStore.getSpeakersWithClipsCount()
        );

        ControllerResult result = VoicePlaybackService.playClipForDebug(player, clip);
        if (result.success) {
            LAST_TRIGGER_TICK.put(player.m_20148_(), player.m_9236_().m_46467_());
            LAST_SPEAKER.put(player.m_20148_(), clip.speakerId());

            AlexEventObservationService.recordVoiceEchoAudio(player, System.currentTimeMillis());

            VoiceDebug.log(
                    "forceTriggerDebug success player={} speaker={}",
                    player.m_6302_(),
                    clip.speakerId()
            );
        } else {
            VoiceDebug.warn(
                    "forceTriggerDebug failed player={} reason={}",
                    player.m_6302_(),
                    result.reason
            );
        }

        return result;
    }
}
