/*
 * Streams stored Opus clips to a single player through the Simple Voice Chat server API. It uses
 * either a positional channel at a point in the world or, for debugging, a static channel. Each
 * public entry point validates input, fetches the API, checks the target's voice connection,
 * builds and filters a channel, then calls VoiceLoopGuard.beginReplay before handing the frames to
 * schedulePlayback. schedulePlayback sends one frame per 20 ms tick on a shared daemon thread.
 * When it finishes, or when a send throws, it flushes the channel and calls endReplay, pairing
 * each started replay with an end.
 */
package com.example.alexhorror.voice;

import com.example.alexhorror.ControllerResult;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Plays buffered Opus clips through Simple VC API.
 */
public final class VoicePlaybackService {
    /**
     * One daemon thread runs the ticks of every clip, so concurrent clips interleave on it and a
     * slow send delays the others; it does not keep the JVM alive at shutdown.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1, r -> {
        Thread thread = new Thread(r, "alexhorror-voice-playback");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Fixed-rate spacing between frames; a 50-frame clip takes about one second to send.
     */
    private static final int PACKET_INTERVAL_MS = 20;
    /**
     * Hearing range given to locational channels; the filter set later still limits who receives
     * the audio.
     */
    private static final float PLAY_DISTANCE = 18.0f;

    private VoicePlaybackService() {
    }

    /**
     * Plays the clip on a locational channel placed just behind the target, audible only to the target.
     */
    public static ControllerResult playClipNearPlayer(ServerPlayer target, VoiceClipStore.VoiceClip clip) {
        if (target == null || clip == null) {
            VoiceDebug.warn("playClipNearPlayer invalid input targetNull={} clipNull={}", target == null, clip == null);
            return ControllerResult.failure("INVALID_INPUT");
        }
        // The position is randomized on every call, so two plays of the same clip come from
        // different spots.
        return playLocationalClip(target, clip, chooseSoundPosition(target), "playClipNearPlayer");
    }

    public static ControllerResult playClipAtPosition(ServerPlayer target, VoiceClipStore.VoiceClip clip, Vec3 soundPos) {
        if (target == null || clip == null || soundPos == null) {
            VoiceDebug.warn("playClipAtPosition invalid input targetNull={} clipNull={} posNull={}",
                    target == null, clip == null, soundPos == null);
            return ControllerResult.failure("INVALID_INPUT");
        }
        return playLocationalClip(target, clip, soundPos, "playClipAtPosition");
    }

    private static ControllerResult playLocationalClip(ServerPlayer target, VoiceClipStore.VoiceClip clip, Vec3 soundPos, String source) {
        VoicechatServerApi api = VoiceChatPluginBridge.getServerApi();
        if (api == null) {
            VoiceDebug.warn("{} failed: api unavailable for target={}", source, target.m_6302_());
            return ControllerResult.failure("VOICECHAT_API_UNAVAILABLE");
        }

        // Each lookup below returns its own failure code, so callers can tell which stage failed;
        // no loop-guard state has been touched at any of these returns.
        ServerLevel vcLevel = api.fromServerLevel(target.m_284548_());
        if (vcLevel == null) {
            VoiceDebug.warn("{} failed: level conversion unavailable target={} level={}",
                    source, target.m_6302_(), target.m_284548_().m_46472_().m_135782_());
            return ControllerResult.failure("VOICECHAT_LEVEL_UNAVAILABLE");
        }

        // The connection is only checked for presence here; the locational channel is not given it
        // as a target.
        VoicechatConnection targetConnection = api.getConnectionOf(target.m_20148_());
        if (targetConnection == null) {
            VoiceDebug.warn("{} failed: no voice connection for target={} uuid={}",
                    source, target.m_6302_(), target.m_20148_());
            return ControllerResult.failure("TARGET_NOT_CONNECTED_TO_VOICECHAT");
        }

        Position voicePos = api.createPosition(soundPos.f_82479_, soundPos.f_82480_, soundPos.f_82481_);
        // A fresh random channel id per play, so overlapping clips never share a channel.
        LocationalAudioChannel channel = api.createLocationalAudioChannel(UUID.randomUUID(), vcLevel, voicePos);
        if (channel == null) {
            VoiceDebug.warn("{} failed: locational channel create failed target={}", source, target.m_6302_());
            return ControllerResult.failure("CHANNEL_CREATE_FAILED");
        }

        channel.setDistance(PLAY_DISTANCE);
        UUID targetId = target.m_20148_();
        // Restricts delivery to the target's UUID, so other players within PLAY_DISTANCE do not
        // receive the clip.
        channel.setFilter(player -> player != null && targetId.equals(player.getUuid()));

        List<VoiceClipStore.VoiceFrame> frames = clip.frames();
        // Checked before beginReplay, so an empty clip never takes a loop-guard lock that nothing
        // would release.
        if (frames.isEmpty()) {
            VoiceDebug.warn("{} failed: empty clip target={} speaker={}", source, target.m_6302_(), clip.speakerId());
            return ControllerResult.failure("EMPTY_CLIP");
        }

        // A null server gives false; soloMode only matters later, when endReplay uses it to choose
        // the tail length.
        boolean soloMode = target.m_20194_() != null && target.m_20194_().m_7416_() <= 1;
        VoiceLoopGuard.beginReplay(target.m_20148_(), soloMode);

        VoiceDebug.log("{} locational target={} speaker={} frames={} channel={} pos=({}, {}, {})",
            source,
            target.m_6302_(), clip.speakerId(), frames.size(), channel.getId(),
                soundPos.f_82479_, soundPos.f_82480_, soundPos.f_82481_);

        // Pass targetPlayerId so beginReplay/endReplay state is managed per target,
        // consistent with playClipForDebug.
        schedulePlayback(channel, frames, target.m_20148_(), soloMode);
        // Success means playback was scheduled, not that it finished; frames are sent
        // asynchronously.
        return ControllerResult.success();
    }

    public static ControllerResult playClipForDebug(ServerPlayer target, VoiceClipStore.VoiceClip clip) {
        if (target == null || clip == null) {
            VoiceDebug.warn("playClipForDebug invalid input targetNull={} clipNull={}", target == null, clip == null);
            return ControllerResult.failure("INVALID_INPUT");
        }

        VoicechatServerApi api = VoiceChatPluginBridge.getServerApi();
        if (api == null) {
            VoiceDebug.warn("playClipForDebug failed: api unavailable for target={}", target.m_6302_());
            return ControllerResult.failure("VOICECHAT_API_UNAVAILABLE");
        }

        VoicechatConnection targetConnection = api.getConnectionOf(target.m_20148_());
        if (targetConnection == null) {
            VoiceDebug.warn("playClipForDebug failed: no voice connection for target={} uuid={}",
                    target.m_6302_(), target.m_20148_());
            return ControllerResult.failure("TARGET_NOT_CONNECTED_TO_VOICECHAT");
        }

        // Unlike the locational path, this channel has no position or distance and is explicitly
        // targeted at the player's connection.
        StaticAudioChannel channel = api.createStaticAudioChannel(UUID.randomUUID());
        if (channel == null) {
            VoiceDebug.warn("playClipForDebug failed: static channel create failed target={}", target.m_6302_());
            return ControllerResult.failure("CHANNEL_CREATE_FAILED");
        }

        // Keep debug playback hearable even if the player is in a voice chat group.
        channel.setBypassGroupIsolation(true);
        channel.addTarget(targetConnection);
        UUID targetId = target.m_20148_();
        // The filter repeats the target restriction on top of addTarget.
        channel.setFilter(player -> player != null && targetId.equals(player.getUuid()));

        List<VoiceClipStore.VoiceFrame> frames = clip.frames();
        if (frames.isEmpty()) {
            VoiceDebug.warn("playClipForDebug failed: empty clip target={} speaker={}", target.m_6302_(), clip.speakerId());
            return ControllerResult.failure("EMPTY_CLIP");
        }

        boolean soloMode = target.m_20194_() != null && target.m_20194_().m_7416_() <= 1;
        VoiceLoopGuard.beginReplay(target.m_20148_(), soloMode);

        VoiceDebug.log("playback debug-static target={} speaker={} frames={} channel={}",
                target.m_6302_(), clip.speakerId(), frames.size(), channel.getId());
        schedulePlayback(channel, frames, target.m_20148_(), soloMode);
        return ControllerResult.success();
    }

    private static void schedulePlayback(AudioChannel channel, List<VoiceClipStore.VoiceFrame> frames, UUID targetPlayerId, boolean soloMode) {
        // Even with no frames, the guard is still released so begin and end stay paired; both
        // callers already reject empty clips before reaching here.
        if (frames.isEmpty()) {
            channel.flush();
            VoiceLoopGuard.endReplay(targetPlayerId, soloMode);
            return;
        }

        AtomicInteger index = new AtomicInteger(0);
        // The task must cancel its own future, but that future exists only after scheduling, so it
        // is passed through this one-element array; each use checks for null because the first run
        // has zero delay.
        ScheduledFuture<?>[] taskRef = new ScheduledFuture[1];
        Runnable task = () -> {
            // Index per tick: a clip of N frames sends on ticks 0 to N-1 and finishes on tick N,
            // so a 3-frame clip completes on the fourth tick, about 60 ms after start.
            int i = index.getAndIncrement();
            if (i >= frames.size()) {
                ScheduledFuture<?> running = taskRef[0];
                if (running != null) {
                    running.cancel(false);
                }
                VoiceDebug.log("playback complete channel={} totalFrames={}", channel.getId(), frames.size());
                channel.flush();
                VoiceLoopGuard.endReplay(targetPlayerId, soloMode);
                return;
            }

            try {
                byte[] data = frames.get(i).opusData();
                // Null or empty frames are skipped but still use up their 20 ms slot, which keeps
                // the later frames on time.
                if (data != null && data.length > 0) {
                    channel.send(data);
                    // Logs the first frame, the last frame and every 25th frame; for 60 frames
                    // that is indices 0, 25, 50 and 59.
                    if (VoiceDebug.isEnabled() && (i == 0 || i == frames.size() - 1 || i % 25 == 0)) {
                        VoiceDebug.log("playback frame channel={} idx={} bytes={}", channel.getId(), i, data.length);
                    }
                }
            } catch (Exception ex) {
                // cancel(false) stops further ticks, so after a send failure the completion branch
                // never runs and endReplay is called only once, here.
                VoiceDebug.warn("playback exception channel={} idx={} err={}", channel.getId(), i, ex.toString());
                ScheduledFuture<?> running = taskRef[0];
                if (running != null) {
                    running.cancel(false);
                }
                channel.flush();
                VoiceLoopGuard.endReplay(targetPlayerId, soloMode);
            }
        };
        // With zero initial delay, the first frame goes out immediately on the executor thread.
        taskRef[0] = EXECUTOR.scheduleAtFixedRate(task, 0L, PACKET_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Calculate spatial position behind the player.
     * Uses the player's look vector to determine behind-facing direction.
     */
    private static Vec3 chooseSoundPosition(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        // Zeroes the vertical component so the sound sits level with the player whatever the
        // pitch; a near-vertical look leaves almost nothing, so a fixed unit direction replaces it
        // rather than scaling a near-zero vector.
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (flatLook.m_82556_() < 1.0E-4D) {
            flatLook = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            flatLook = flatLook.m_82541_();
        }

        // A horizontal vector perpendicular to the flattened direction, used for sideways jitter.
        Vec3 side = new Vec3(-flatLook.f_82481_, 0.0D, flatLook.f_82479_);
        // With random draws of 0.5 and 0.5, behindDistance is 2.75 and lateral is 0, placing the
        // sound 2.75 units straight behind the player.
        double behindDistance = 2.0D + (player.m_217043_().m_188500_() * 1.5D);
        double lateral = ((player.m_217043_().m_188500_() * 2.0D) - 1.0D) * 0.8D;
        Vec3 offset = flatLook.m_82490_(-behindDistance).m_82549_(side.m_82490_(lateral));
        // Only the horizontal parts of the offset are used, and the height is raised by a fixed
        // 0.2.
        return player.m_20182_().m_82520_(offset.f_82479_, 0.2D, offset.f_82481_);
    }



}
