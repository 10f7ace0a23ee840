package com.example.alexhorror.voice;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.AlexMind;
import com.example.alexhorror.ApiServiceHealth;
import com.example.alexhorror.TheOneWhoStayedController;
import com.example.alexhorror.VoiceTranscriptMemoryStore;
import com.example.alexhorror.config.DiscLootConfig;
import com.example.alexhorror.sign.SignController;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Batch transcription of finished voice clips through the AssemblyAI v2 upload/transcript endpoints.
 * Keys are resolved per speaker and never logged.
 */
public final class VoiceAssemblyAiTranscriptionService {
    private static final String ENDPOINT = System.getProperty("alexhorror.assemblyai.endpoint", "https://api.assemblyai.com");
    private static final int SAMPLE_RATE = 48_000;
    private static final long CYCLE_DELAY_MS = 500L;
    private static final long POLL_INTERVAL_MS = 700L;
    private static final long TRANSCRIPT_TIMEOUT_MS = 30_000L;
    private static final long FAILURE_BACKOFF_MS = 5_000L;
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20L);

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(4L))
            .build();

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "alexhorror-voice-assemblyai");
        t.setDaemon(true);
        return t;
    });

    private static final Map<UUID, String> API_KEYS_BY_PLAYER = new ConcurrentHashMap<>();

    private static volatile String serverApiKey;
    private static volatile boolean enabled = true;
    private static volatile boolean running;
    private static volatile String lastStatus = "idle";
    private static volatile String lastError = "none";
    private static volatile long backoffUntilMs;
    private static volatile long processedClips;
    private static volatile long approvedClips;
    private static volatile long rejectedClips;
    private static volatile long failedClips;
    private static ScheduledFuture<?> cycleTask;

    private VoiceAssemblyAiTranscriptionService() {
    }

    public static synchronized void startSession() {
        if (running) {
            return;
        }
        running = true;
        lastStatus = "running";
        backoffUntilMs = 0L;
        cycleTask = EXECUTOR.scheduleWithFixedDelay(
                () -> runCycleSafely(false),
                CYCLE_DELAY_MS,
                CYCLE_DELAY_MS,
                TimeUnit.MILLISECONDS
        );
        AlexHorrorMod.LOGGER.info("[VoiceAssemblyAI] Transcription session started enabled={} serverKeyConfigured={}",
                enabled, hasApiKey(null));
    }

    public static synchronized void stopSession() {
        running = false;
        if (cycleTask != null) {
            cycleTask.cancel(false);
            cycleTask = null;
        }
        lastStatus = "stopped";
        AlexHorrorMod.LOGGER.info("[VoiceAssemblyAI] Transcription session stopped");
    }

    public static void setEnabled(boolean value) {
        enabled = value;
        lastStatus = value ? "enabled" : "disabled";
        AlexHorrorMod.LOGGER.info("[VoiceAssemblyAI] Transcription {}", value ? "enabled" : "disabled");
    }

    public static String getStatusLine() {
        return "enabled=" + enabled
                + ", running=" + running
                + ", serverKey=" + (hasApiKey(null) ? "set" : "none")
                + ", playerKeys=" + API_KEYS_BY_PLAYER.size()
                + ", pendingCandidates=" + VoiceClipStore.getPendingTranscriptionCandidateCount()
                + ", processed=" + processedClips
                + ", approved=" + approvedClips
                + ", rejected=" + rejectedClips
                + ", failed=" + failedClips
                + ", lastStatus=" + lastStatus
                + ", lastError=" + lastError;
    }

    public static void runCycleNow() {
        EXECUTOR.execute(() -> runCycleSafely(true));
    }

    public static void setApiKey(String key) {
        serverApiKey = normalizeKey(key);
        AlexHorrorMod.LOGGER.info("[VoiceAssemblyAI] Server runtime key {}", serverApiKey == null ? "cleared" : "set");
    }

    public static void clearApiKey() {
        serverApiKey = null;
        AlexHorrorMod.LOGGER.info("[VoiceAssemblyAI] Server runtime key cleared");
    }

    public static void setApiKey(UUID playerId, String key) {
        if (playerId == null) {
            return;
        }
        String normalized = normalizeKey(key);
        if (normalized == null) {
            API_KEYS_BY_PLAYER.remove(playerId);
        } else {
            API_KEYS_BY_PLAYER.put(playerId, normalized);
        }
        AlexHorrorMod.LOGGER.info("[VoiceAssemblyAI] Runtime key {} for player={}", normalized == null ? "cleared" : "set", playerId);
    }

    public static void clearApiKey(UUID playerId) {
        if (playerId == null) {
            return;
        }
        API_KEYS_BY_PLAYER.remove(playerId);
        AlexHorrorMod.LOGGER.info("[VoiceAssemblyAI] Runtime key cleared for player={}", playerId);
    }

    public static boolean hasApiKey(UUID playerId) {
        String key = resolveApiKeyForVoiceService(playerId);
        return key != null && !key.isBlank();
    }

    public static String resolveApiKeyForVoiceService(UUID speakerId) {
        if (speakerId != null) {
            String playerKey = API_KEYS_BY_PLAYER.get(speakerId);
            if (playerKey != null && !playerKey.isBlank()) {
                return playerKey;
            }
        }
        if (serverSharedKeysBlockedFor(speakerId)) {
            return null;
        }
        String runtimeKey = serverApiKey;
        if (runtimeKey != null && !runtimeKey.isBlank()) {
            return runtimeKey;
        }
        return DiscLootConfig.assemblyAiApiKeyOverride();
    }

    private static boolean serverSharedKeysBlockedFor(UUID speakerId) {
        if (speakerId == null || DiscLootConfig.useServerApiKeysForMultiplayer()) {
            return false;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null && server.m_7416_() > 1;
    }

    private static String normalizeKey(String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        return key.trim();
    }

    private static void runCycleSafely(boolean forced) {
        try {
            runCycle(forced);
        } catch (Exception ex) {
            lastStatus = "cycle_error";
            lastError = ex.toString();
            AlexHorrorMod.LOGGER.warn("[VoiceAssemblyAI] Transcription cycle failed err={}", ex.toString());
        }
    }

    private static void runCycle(boolean forced) {
        if (!forced && (!running || !enabled)) {
            return;
        }
        if (!forced && System.currentTimeMillis() < backoffUntilMs) {
            return;
        }
        VoiceClipStore.VoiceClip clip = VoiceClipStore.pollTranscriptionCandidate();
        if (clip == null) {
            if (forced) {
                lastStatus = "no_candidate";
            }
            return;
        }
        transcribeClip(clip);
    }

    private static void transcribeClip(VoiceClipStore.VoiceClip clip) {
        UUID speakerId = clip.speakerId();
        UUID clipId = clip.clipId();
        processedClips++;

        String apiKey = resolveApiKeyForVoiceService(speakerId);
        if (apiKey == null || apiKey.isBlank()) {
            rejectClip(clip, "no_api_key");
            return;
        }

        byte[] pcm = decodeFramesToPcm(clip);
        if (pcm.length == 0) {
            rejectClip(clip, "decode_empty");
            return;
        }
        byte[] wav = toWav(pcm);

        try {
            lastStatus = "uploading";
            String uploadUrl = upload(apiKey, wav);
            lastStatus = "requesting";
            String transcriptId = requestTranscript(apiKey, uploadUrl);
            lastStatus = "polling";
            TranscriptResult result = pollTranscript(apiKey, transcriptId);

            if (result.error() != null) {
                lastError = shortText(result.error());
                rejectClip(clip, result.timedOut() ? "transcript_timeout" : "transcript_error");
                return;
            }

            ApiServiceHealth.recordAssemblyAiSuccess();
            lastError = "none";
            String text = result.text() == null ? "" : result.text().trim();
            if (text.isBlank()) {
                rejectClip(clip, "empty_transcript");
                return;
            }
            approveClip(speakerId, clipId, text, result.confidence());
        } catch (HttpFailure ex) {
            ApiServiceHealth.recordAssemblyAiHttpFailure(ex.statusCode, ex.body, ex.phase);
            failClip(clip, ex.phase + "_http_" + ex.statusCode + " body=" + shortText(ex.body));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            failClip(clip, "interrupted");
        } catch (Exception ex) {
            failClip(clip, ex.toString());
        }
    }

    private static void approveClip(UUID speakerId, UUID clipId, String text, double confidence) {
        VoiceClipStore.markTranscriptionApproved(clipId, speakerId, text, confidence);
        VoiceTranscriptMemoryStore.appendApprovedTranscript(speakerId, text, confidence);
        approvedClips++;
        lastStatus = "approved";
        AlexHorrorMod.LOGGER.info("[VoiceAssemblyAI] approved speaker={} clip={} confidence={} transcript='{}'",
                speakerId, clipId, String.format(Locale.ROOT, "%.2f", confidence), shortText(text));
        onServerThread(() -> {
            AlexMind.rememberApprovedVoice(speakerId, text, confidence);
            // While live transcription answers the scene's voice, the batch transcript of the same clip is not queued again
            if (!TheOneWhoStayedLiveTranscriptionService.isEnabled()
                    || !TheOneWhoStayedController.liveVoiceCaptureGate(speakerId).startsWith("accepted")) {
                TheOneWhoStayedController.onApprovedVoiceTranscript(speakerId, text);
            }
            SignController.onApprovedVoiceTranscript(speakerId, clipId, text, confidence);
        });
    }

    private static void rejectClip(VoiceClipStore.VoiceClip clip, String reason) {
        UUID speakerId = clip.speakerId();
        UUID clipId = clip.clipId();
        VoiceClipStore.markTranscriptionRejected(clipId);
        rejectedClips++;
        lastStatus = "rejected_" + reason;
        VoiceDebug.log("assemblyai transcript rejected speaker={} clip={} reason={}", speakerId, clipId, reason);
        onServerThread(() -> SignController.onVoiceTranscriptRejected(speakerId, clipId, reason));
    }

    private static void failClip(VoiceClipStore.VoiceClip clip, String error) {
        failedClips++;
        lastStatus = "request_failed";
        lastError = error;
        backoffUntilMs = System.currentTimeMillis() + FAILURE_BACKOFF_MS;
        VoiceClipStore.requeueTranscriptionCandidate(clip);
        AlexHorrorMod.LOGGER.warn("[VoiceAssemblyAI] transcription request failed speaker={} clip={} err={}; clip requeued",
                clip.speakerId(), clip.clipId(), error);
    }

    private static void onServerThread(Runnable task) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            VoiceDebug.warn("assemblyai result dropped reason=no_server");
            return;
        }
        server.execute(task);
    }

    private static String upload(String apiKey, byte[] wav) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(ENDPOINT + "/v2/upload"))
                .timeout(REQUEST_TIMEOUT)
                .header("authorization", apiKey)
                .header("content-type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofByteArray(wav))
                .build();
        JsonObject root = send(request, "upload");
        String uploadUrl = stringField(root, "upload_url");
        if (uploadUrl == null || uploadUrl.isBlank()) {
            throw new IOException("upload response without upload_url");
        }
        return uploadUrl;
    }

    private static String requestTranscript(String apiKey, String audioUrl) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("audio_url", audioUrl);
        body.addProperty("language_code", "en");
        HttpRequest request = HttpRequest.newBuilder(URI.create(ENDPOINT + "/v2/transcript"))
                .timeout(REQUEST_TIMEOUT)
                .header("authorization", apiKey)
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        JsonObject root = send(request, "transcript");
        String id = stringField(root, "id");
        if (id == null || id.isBlank()) {
            throw new IOException("transcript response without id");
        }
        return id;
    }

    private static TranscriptResult pollTranscript(String apiKey, String transcriptId) throws IOException, InterruptedException {
        long deadlineMs = System.currentTimeMillis() + TRANSCRIPT_TIMEOUT_MS;
        HttpRequest request = HttpRequest.newBuilder(URI.create(ENDPOINT + "/v2/transcript/" + transcriptId))
                .timeout(REQUEST_TIMEOUT)
                .header("authorization", apiKey)
                .GET()
                .build();
        while (true) {
            JsonObject root = send(request, "poll");
            String status = stringField(root, "status");
            if ("completed".equalsIgnoreCase(status)) {
                String text = stringField(root, "text");
                JsonElement confidence = root.get("confidence");
                double value = confidence == null || confidence.isJsonNull() ? 0.0 : confidence.getAsDouble();
                return new TranscriptResult(text, value, null, false);
            }
            if ("error".equalsIgnoreCase(status)) {
                String error = stringField(root, "error");
                return new TranscriptResult(null, 0.0, error == null ? "error" : error, false);
            }
            if (System.currentTimeMillis() + POLL_INTERVAL_MS > deadlineMs) {
                return new TranscriptResult(null, 0.0, "timeout status=" + status, true);
            }
            Thread.sleep(POLL_INTERVAL_MS);
        }
    }

    private static JsonObject send(HttpRequest request, String phase) throws IOException, InterruptedException {
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        int statusCode = response.statusCode();
        String body = response.body() == null ? "" : response.body();
        if (statusCode < 200 || statusCode >= 300) {
            throw new HttpFailure(statusCode, body, phase);
        }
        JsonElement parsed = JsonParser.parseString(body);
        if (!parsed.isJsonObject()) {
            throw new IOException(phase + " response is not a JSON object");
        }
        return parsed.getAsJsonObject();
    }

    private static String stringField(JsonObject root, String name) {
        JsonElement element = root.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * Decodes the clip's Opus frames to 48 kHz mono 16-bit little-endian PCM.
     */
    private static byte[] decodeFramesToPcm(VoiceClipStore.VoiceClip clip) {
        VoicechatServerApi api = VoiceChatPluginBridge.getServerApi();
        if (api == null) {
            return new byte[0];
        }
        OpusDecoder decoder = api.createDecoder();
        if (decoder == null) {
            return new byte[0];
        }

        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        try {
            for (VoiceClipStore.VoiceFrame frame : clip.frames()) {
                byte[] data = frame.opusData();
                if (data == null || data.length == 0) {
                    continue;
                }
                short[] decoded = decoder.decode(data);
                if (decoded == null) {
                    continue;
                }
                for (short sample : decoded) {
                    samples.write(sample & 0xFF);
                    samples.write((sample >> 8) & 0xFF);
                }
            }
        } catch (Exception ex) {
            lastError = ex.toString();
            VoiceDebug.warn("assemblyai decode failed clip={} err={}", clip.clipId(), ex.toString());
        } finally {
            try {
                decoder.close();
            } catch (Exception ignored) {
            }
        }
        return samples.toByteArray();
    }

    private static byte[] toWav(byte[] pcm) {
        int dataSize = pcm.length;
        ByteBuffer buffer = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        buffer.putInt(36 + dataSize);
        buffer.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        buffer.put("fmt ".getBytes(StandardCharsets.US_ASCII));
        buffer.putInt(16);
        buffer.putShort((short) 1);
        buffer.putShort((short) 1);
        buffer.putInt(SAMPLE_RATE);
        buffer.putInt(SAMPLE_RATE * 2);
        buffer.putShort((short) 2);
        buffer.putShort((short) 16);
        buffer.put("data".getBytes(StandardCharsets.US_ASCII));
        buffer.putInt(dataSize);
        buffer.put(pcm);
        return buffer.array();
    }

    private static String shortText(String text) {
        if (text == null) {
            return "";
        }
        String normalized = text.replace('\n', ' ').replace('\r', ' ').trim();
        return normalized.length() <= 120 ? normalized : normalized.substring(0, 117) + "...";
    }

    private record TranscriptResult(String text, double confidence, String error, boolean timedOut) {
    }

    private static final class HttpFailure extends IOException {
        private final int statusCode;
        private final String body;
        private final String phase;

        private HttpFailure(int statusCode, String body, String phase) {
            super(phase + " http " + statusCode);
            this.statusCode = statusCode;
            this.body = body;
            this.phase = phase;
        }
    }
}
