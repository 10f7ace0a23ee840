/*
 * Streams accepted voice-chat microphone packets to a realtime speech-to-text WebSocket, one
 * connection per speaker, and hands each finished turn's transcript to the controller on the
 * server thread. onMicrophonePacket filters and copies each packet on the caller's thread and
 * queues it on a single daemon executor thread. There, streamPacket opens or reuses the speaker's
 * LiveSession, decodes Opus to 16-bit little-endian PCM and sends it as one binary message.
 * Replies come back through Listener, which reassembles text frames for handleText. startSession
 * must run before packets are accepted, and it schedules a reaper that closes idle sessions; the
 * counters and status strings are shared static state reported by getStatusLine.
 */
package com.example.alexhorror.voice;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.TheOneWhoStayedController;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Realtime transcription of voice chat microphone packets through the AssemblyAI v3 streaming endpoint.
 */
public final class TheOneWhoStayedLiveTranscriptionService {
    /**
     * A system property can replace the endpoint; the default query asks for 48000 Hz audio and
     * formatted turns.
     */
    private static final URI STREAMING_URI = URI.create(System.getProperty("alexhorror.assemblyai.realtimeUrl", "wss://streaming.assemblyai.com/v3/ws?sample_rate=48000&format_turns=true"));
    /**
     * Upper bound on packets queued on the executor but not yet processed; beyond it new packets
     * are dropped rather than queued.
     */
    private static final int MAX_PENDING_PACKETS = 240;
    /**
     * The reaper runs every 3 s, so a session can outlive its last packet by up to about 11 s
     * before it is closed.
     */
    private static final long STALE_SESSION_MS = 8_000L;
    /**
     * An identical final transcript, compared ignoring case, arriving within this window of the
     * previous one is discarded.
     */
    private static final long DUPLICATE_TURN_WINDOW_MS = 2_500L;
    private static final String TEMP_DIAG = "[TEMP-TOWS-DIAG]";

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(4L))
            .build();

    /**
     * Packet streaming, session closing and reaping all run on this one thread, so they execute in
     * submission order and never overlap each other; Listener callbacks run on the HTTP client's
     * threads instead.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "alexhorror-tows-live-assemblyai");
        t.setDaemon(true);
        return t;
    });

    /**
     * One session per speaker, written on the executor and read for status from other threads.
     */
    private static final Map<UUID, LiveSession> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Incremented on the caller's thread before a packet is queued and decremented after its task
     * finishes.
     */
    private static final AtomicInteger PENDING_PACKETS = new AtomicInteger();

    private static volatile boolean enabled = true;
    private static volatile boolean running;
    private static volatile String lastStatus = "idle";
    private static volatile String lastError = "none";
    private static volatile String lastGate = "none";
    /**
     * Plain counters used for the status line and for throttling log output.
     */
    private static long receivedPackets;
    private static long streamedPackets;
    private static long droppedPackets;
    private static long openedSessions;
    private static long closedSessions;
    private static long finalTurns;

    private TheOneWhoStayedLiveTranscriptionService() {
    }

    /**
     * The running guard stops repeated calls from scheduling extra reapers; the reaper first runs
     * after 3 s, then 3 s after each run completes.
     */
    public static synchronized void startSession() {
        if (running) {
            return;
        }
        running = true;
        lastStatus = "running";
        EXECUTOR.scheduleWithFixedDelay(
                TheOneWhoStayedLiveTranscriptionService::closeStaleSessionsSafely,
                3L,
                3L,
                TimeUnit.SECONDS
        );
    }

    /**
     * running is cleared first so queued streamPacket tasks and the reaper return early; the
     * sessions are then closed on the executor after any packets already queued.
     */
    public static synchronized void stopSession() {
        running = false;
        closeSceneSessions("voice_server_stopped");
        lastStatus = "stopped";
    }

    /**
     * Disabling closes every session, while enabling reopens nothing; sessions reconnect lazily on
     * the next accepted packet.
     */
    public static void setEnabled(boolean value) {
        enabled = value;
        lastStatus = value ? "enabled" : "disabled";
        if (!value) {
            closeSceneSessions("disabled");
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Fields are read without locking, so the values may come from slightly different moments.
     */
    public static String getStatusLine() {
        return "enabled=" + enabled
                + ", running=" + running
                + ", sessions=" + SESSIONS.size()
                + ", pendingPackets=" + PENDING_PACKETS.get()
                + ", received=" + receivedPackets
                + ", streamed=" + streamedPackets
                + ", dropped=" + droppedPackets
                + ", opened=" + openedSessions
                + ", closed=" + closedSessions
                + ", finalTurns=" + finalTurns
                + ", lastStatus=" + lastStatus
                + ", lastGate=" + lastGate
                + ", lastError=" + lastError;
    }

    /**
     * whispering is only logged; it does not change how the packet is handled.
     */
    public static void onMicrophonePacket(java.util.UUID speakerId, byte[] opusEncodedData, boolean whispering) {
        if (!running || !enabled || speakerId == null || opusEncodedData == null || opusEncodedData.length == 0) {
            return;
        }
        receivedPackets++;
        // Only gate results beginning with "accepted" pass; the result is kept as lastGate for the
        // status line.
        String gate = TheOneWhoStayedController.liveVoiceCaptureGate(speakerId);
        lastGate = gate;
        if (!gate.startsWith("accepted")) {
            droppedPackets++;
            // Logs every 80th dropped packet so drops stay visible without flooding the log.
            if (VoiceDebug.isEnabled() && droppedPackets % 80L == 0L) {
                VoiceDebug.log("tows live packet dropped speaker={} gate={} dropped={}", speakerId, gate, droppedPackets);
            }
            return;
        }
        // A slot is reserved first and given back if over the cap: with 240 pending, the next
        // packet raises the count to 241, exceeds 240, decrements back to 240 and is dropped.
        int pending = PENDING_PACKETS.incrementAndGet();
        if (pending > MAX_PENDING_PACKETS) {
            PENDING_PACKETS.decrementAndGet();
            droppedPackets++;
            lastStatus = "dropped_backpressure";
            AlexHorrorMod.LOGGER.info("{} live packet dropped reason=backpressure speaker={} pending={} max={} received={} streamed={} dropped={}",
                    TEMP_DIAG, speakerId, pending, MAX_PENDING_PACKETS, receivedPackets, streamedPackets, droppedPackets);
            VoiceDebug.warn("tows live packet dropped backpressure speaker={} pending={}", speakerId, pending);
            return;
        }

        // Logs the 1st, 41st, 81st and so on received packet.
        if (receivedPackets % 40L == 1L) {
            AlexHorrorMod.LOGGER.info("{} live packet accepted speaker={} whispering={} bytes={} pending={} received={} streamed={} dropped={} gate={}",
                    TEMP_DIAG, speakerId, whispering, opusEncodedData.length, pending, receivedPackets, streamedPackets, droppedPackets, gate);
        }
        // The task runs later on another thread, so it works from its own copy instead of the
        // caller's array.
        byte[] copy = opusEncodedData.clone();
        EXECUTOR.execute(() -> {
            try {
                streamPacket(speakerId, copy);
            } finally {
                PENDING_PACKETS.decrementAndGet();
            }
        });
    }

    /**
     * Queued on the executor so closing happens after packets submitted earlier; a packet queued
     * afterward creates a fresh session.
     */
    public static void closeSceneSessions(String reason) {
        EXECUTOR.execute(() -> {
            for (LiveSession session : SESSIONS.values()) {
                closeSession(session, reason);
            }
            SESSIONS.clear();
        });
    }

    private static void streamPacket(java.util.UUID speakerId, byte[] opusData) {
        if (!running || !enabled) {
            return;
        }
        // The key is resolved for every packet, but a session keeps the key it was created with
        // for all its connections.
        String apiKey = VoiceAssemblyAiTranscriptionService.resolveApiKeyForVoiceService(speakerId);
        if (apiKey == null || apiKey.isBlank()) {
            droppedPackets++;
            lastStatus = "dropped_no_api_key";
            AlexHorrorMod.LOGGER.info("{} live packet dropped reason=no_api_key speaker={} received={} streamed={} dropped={}",
                    TEMP_DIAG, speakerId, receivedPackets, streamedPackets, droppedPackets);
            return;
        }
        LiveSession session = SESSIONS.computeIfAbsent(speakerId, id -> new LiveSession(id, apiKey));
        session.lastPacketMs = System.currentTimeMillis();
        // Zero means no packet has been seen yet, so this branch runs once per session.
        if (session.firstPacketMs == 0L) {
            session.firstPacketMs = session.lastPacketMs;
            AlexHorrorMod.LOGGER.info("{} live session first packet speaker={} activeSessions={} pending={} apiKeyPresent={}",
                    TEMP_DIAG, speakerId, SESSIONS.size(), PENDING_PACKETS.get(), apiKey != null && !apiKey.isBlank());
        }
        // Connecting blocks the executor thread until the handshake finishes or fails, so every
        // speaker's queued packets wait meanwhile; on failure this packet is dropped, the session
        // stays in the map and the next packet retries.
        if (!session.ensureConnected()) {
            droppedPackets++;
            return;
        }
        // An empty array covers a missing voice-chat API, a missing decoder, empty output and
        // decode exceptions alike.
        byte[] pcmBytes = session.decodeToPcmBytes(opusData);
        if (pcmBytes.length == 0) {
            droppedPackets++;
            lastStatus = "dropped_decode_empty";
            AlexHorrorMod.LOGGER.info("{} live packet dropped reason=decode_empty speaker={} sinceFirstPacketMs={} received={} streamed={} dropped={}",
                    TEMP_DIAG, speakerId, Math.max(0L, System.currentTimeMillis() - session.firstPacketMs), receivedPackets, streamedPackets, droppedPackets);
            return;
        }
        try {
            // Read once into a local, since Listener callbacks on other threads can change session
            // state.
            WebSocket webSocket = session.webSocket;
            if (webSocket == null) {
                droppedPackets++;
                return;
            }
            // Each packet's PCM goes out as one complete binary message.
            webSocket.sendBinary(ByteBuffer.wrap(pcmBytes), true);
            streamedPackets++;
            lastStatus = "streaming";
            long nowMs = System.currentTimeMillis();
            // Throttles this log to at most once per second per session.
            if (nowMs - session.lastTempStreamLogMs >= 1000L) {
                session.lastTempStreamLogMs = nowMs;
                AlexHorrorMod.LOGGER.info("{} live streamed speaker={} pcmBytes={} sinceFirstPacketMs={} received={} streamed={} dropped={} pending={}",
                        TEMP_DIAG, speakerId, pcmBytes.length, Math.max(0L, nowMs - session.firstPacketMs), receivedPackets, streamedPackets, droppedPackets, PENDING_PACKETS.get());
            }
        } catch (Exception ex) {
            // Only exceptions thrown here are caught; the session is closed and removed so the
            // next packet builds a new session and connection.
            lastStatus = "send_error";
            lastError = ex.toString();
            droppedPackets++;
            closeSession(session, "send_error");
            SESSIONS.remove(speakerId);
            VoiceDebug.warn("tows live send failed speaker={} err={}", speakerId, ex.toString());
        }
    }

    /**
     * Exceptions are caught because an exception escaping a fixed-delay scheduled task stops all
     * its later runs.
     */
    private static void closeStaleSessionsSafely() {
        try {
            if (!running) {
                return;
            }
            long now = System.currentTimeMillis();
            for (Map.Entry<UUID, LiveSession> entry : SESSIONS.entrySet()) {
                LiveSession session = entry.getValue();
                // For example, lastPacketMs 10000 and now 18001 gives 8001, which exceeds 8000, so
                // the session is closed.
                if (now - session.lastPacketMs > STALE_SESSION_MS) {
                    closeSession(session, "stale");
                    // Removing during iteration is allowed because ConcurrentHashMap iterators are
                    // weakly consistent.
                    SESSIONS.remove(entry.getKey());
                }
            }
        } catch (Exception ex) {
            lastStatus = "reaper_error";
            lastError = ex.toString();
            VoiceDebug.warn("tows live reaper error err={}", ex.toString());
        }
    }

    /**
     * The closed flag makes this idempotent, and it also returns early when a Listener callback
     * has already set the flag.
     */
    private static void closeSession(LiveSession session, String reason) {
        if (session == null || session.closed) {
            return;
        }
        session.closed = true;
        closedSessions++;
        try {
            if (session.webSocket != null) {
                // Sends a Terminate message and then a normal close frame; failures are ignored
                // because the session is being discarded anyway.
                session.webSocket.sendText("{\"type\":\"Terminate\"}", true);
                session.webSocket.sendClose(WebSocket.NORMAL_CLOSURE, reason);
            }
        } catch (Exception ignored) {
        }
        try {
            if (session.decoder != null && !session.decoder.isClosed()) {
                session.decoder.close();
            }
        } catch (Exception ignored) {
        }
        lastStatus = "closed_" + reason;
    }

    /**
     * Per-speaker connection, decoder and turn state, touched both by the executor and by Listener
     * callbacks.
     */
    private static final class LiveSession {
        private final UUID speakerId;
        private final String apiKey;
        /**
         * Collects fragments of one text message until its last fragment arrives.
         */
        private final StringBuilder textBuffer = new StringBuilder();
        private WebSocket webSocket;
        private OpusDecoder decoder;
        private long lastPacketMs = System.currentTimeMillis();
        private String lastFinalTranscript = "";
        private long lastFinalTranscriptMs;
        private long firstPacketMs;
        private long lastTempStreamLogMs;
        /**
         * Set by closeSession or by the listener on close or error; while true, ensureConnected
         * opens a new connection.
         */
        private boolean closed;

        private LiveSession(UUID speakerId, String apiKey) {
            this.speakerId = speakerId;
            this.apiKey = apiKey;
        }

        /**
         * Reuses the socket while it is open; otherwise it connects with the key as the
         * Authorization header and join blocks until the handshake completes or fails within the 4
         * s timeout.
         */
        private boolean ensureConnected() {
            if (webSocket != null && !closed) {
                return true;
            }
            try {
                // Reset before connecting so a session marked closed by the listener can be
                // reused.
                closed = false;
                long connectStartMs = System.currentTimeMillis();
                webSocket = HTTP.newWebSocketBuilder()
                        .connectTimeout(Duration.ofSeconds(4L))
                        .header("Authorization", apiKey)
                        .buildAsync(STREAMING_URI, new Listener(this))
                        .join();
                openedSessions++;
                lastStatus = "connected";
                AlexHorrorMod.LOGGER.info("{} live connected speaker={} connectMs={} sinceFirstPacketMs={}",
                        TEMP_DIAG, speakerId, Math.max(0L, System.currentTimeMillis() - connectStartMs),
                        firstPacketMs == 0L ? -1L : Math.max(0L, System.currentTimeMillis() - firstPacketMs));
                AlexHorrorMod.LOGGER.info("[TheOneWhoStayedVoiceLive] connected speaker={} uri={}", speakerId, STREAMING_URI);
                return true;
            } catch (Exception ex) {
                // Clearing the socket makes the next packet attempt a fresh connection.
                webSocket = null;
                lastStatus = "connect_error";
                lastError = ex.toString();
                VoiceDebug.warn("tows live connect failed speaker={} err={}", speakerId, ex.toString());
                return false;
            }
        }

        /**
         * The decoder is created lazily from the voice-chat API and recreated if closed; each
         * 16-bit sample becomes two little-endian bytes, so 960 samples yield 1920 bytes and
         * sample -2 is written as FE FF.
         */
        private byte[] decodeToPcmBytes(byte[] opusData) {
            try {
                if (decoder == null || decoder.isClosed()) {
                    VoicechatServerApi api = VoiceChatPluginBridge.getServerApi();
                    if (api == null) {
                        return new byte[0];
                    }
                    decoder = api.createDecoder();
                    if (decoder == null) {
                        return new byte[0];
                    }
                }
                short[] pcm = decoder.decode(opusData);
                if (pcm == null || pcm.length == 0) {
                    return new byte[0];
                }
                ByteBuffer buffer = ByteBuffer.allocate(pcm.length * Short.BYTES).order(ByteOrder.LITTLE_ENDIAN);
                for (short sample : pcm) {
                    buffer.putShort(sample);
                }
                return buffer.array();
            } catch (Exception ex) {
                lastStatus = "decode_error";
                lastError = ex.toString();
                VoiceDebug.warn("tows live decode failed speaker={} err={}", speakerId, ex.toString());
                return new byte[0];
            }
        }

        /**
         * Runs on the HTTP client's listener thread; only Turn messages with end_of_turn true and
         * a non-blank transcript are delivered, Begin and Termination only update status, and
         * other types are ignored.
         */
        private void handleText(String text) {
            if (text == null || text.isBlank()) {
                return;
            }
            try {
                JsonObject root = JsonParser.parseString(text).getAsJsonObject();
                String type = root.has("type") ? root.get("type").getAsString() : "";
                if (!"Turn".equalsIgnoreCase(type)) {
                    if ("Begin".equalsIgnoreCase(type)) {
                        lastStatus = "turn_session_begin";
                    } else if ("Termination".equalsIgnoreCase(type)) {
                        lastStatus = "turn_session_terminated";
                    }
                    return;
                }
                boolean endOfTurn = root.has("end_of_turn") && root.get("end_of_turn").getAsBoolean();
                if (!endOfTurn) {
                    return;
                }
                String transcript = root.has("transcript") && !root.get("transcript").isJsonNull()
                        ? root.get("transcript").getAsString().trim()
                        : "";
                if (transcript.isBlank()) {
                    return;
                }
                long nowMs = System.currentTimeMillis();
                // For example, "hello" at 1000 ms and "Hello" at 3000 ms differ by 2000 < 2500 and
                // the second is dropped; at 3600 ms it would be accepted.
                if (transcript.equalsIgnoreCase(lastFinalTranscript)
                        && nowMs - lastFinalTranscriptMs < DUPLICATE_TURN_WINDOW_MS) {
                    lastStatus = "duplicate_turn";
                    AlexHorrorMod.LOGGER.info("{} live duplicate final speaker={} ageMs={} transcript='{}'",
                            TEMP_DIAG, speakerId, nowMs - lastFinalTranscriptMs, shortText(transcript));
                    return;
                }
                // Saved before overwriting so the log can show the gap since the previous final.
                long previousFinalMs = lastFinalTranscriptMs;
                lastFinalTranscript = transcript;
                lastFinalTranscriptMs = nowMs;
                // State is updated before the server check, so a turn dropped for lack of a server
                // still counts and still suppresses a repeat.
                finalTurns++;
                lastStatus = "final_turn";

                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                if (server == null) {
                    lastStatus = "final_no_server";
                    AlexHorrorMod.LOGGER.info("{} live final dropped reason=no_server speaker={} transcript='{}'",
                            TEMP_DIAG, speakerId, shortText(transcript));
                    return;
                }
                AlexHorrorMod.LOGGER.info("{} live final speaker={} sinceFirstPacketMs={} sincePreviousFinalMs={} transcript='{}'",
                        TEMP_DIAG, speakerId,
                        firstPacketMs == 0L ? -1L : Math.max(0L, nowMs - firstPacketMs),
                        previousFinalMs == 0L ? -1L : Math.max(0L, nowMs - previousFinalMs),
                        shortText(transcript));
                // server.execute moves the controller call onto the server thread; nowMs is passed
                // as the turn's time, and the true flag and source tag are passed as they stand.
                server.execute(() -> TheOneWhoStayedController.onLiveVoiceTranscript(
                        speakerId,
                        transcript,
                        true,
                        nowMs,
                        "assemblyai_live"
                ));
                AlexHorrorMod.LOGGER.info("[TheOneWhoStayedVoiceLive] final speaker={} transcript='{}'", speakerId, shortText(transcript));
            } catch (Exception ex) {
                lastStatus = "message_parse_error";
                lastError = ex.toString();
                VoiceDebug.warn("tows live parse failed speaker={} err={} payload={}", speakerId, ex.toString(), shortText(text));
            }
        }
    }

    /**
     * One listener per connection, bound to the session that opened it.
     */
    private static final class Listener implements WebSocket.Listener {
        private final LiveSession session;

        private Listener(LiveSession session) {
            this.session = session;
        }

        @Override
        public void onOpen(WebSocket webSocket) {
            WebSocket.Listener.super.onOpen(webSocket);
            // The JDK WebSocket delivers nothing until demand is requested; each onText call
            // requests the next message.
            webSocket.request(1L);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // A message can arrive in several fragments, so they are buffered until last is true.
            session.textBuffer.append(data);
            if (last) {
                String message = session.textBuffer.toString();
                session.textBuffer.setLength(0);
                session.handleText(message);
            }
            webSocket.request(1L);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // The session stays in the map; the next packet reconnects through ensureConnected.
            session.closed = true;
            lastStatus = "socket_closed_" + statusCode;
            VoiceDebug.log("tows live socket closed speaker={} code={} reason={}", session.speakerId, statusCode, reason);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // Like onClose, this only flags the session so the next packet reconnects.
            session.closed = true;
            lastStatus = "socket_error";
            lastError = error == null ? "unknown" : error.toString();
            VoiceDebug.warn("tows live socket error speaker={} err={}", session.speakerId, lastError);
        }
    }

    /**
     * Flattens line breaks and caps log text at 120 characters: a 150-character string becomes its
     * first 117 characters plus "...".
     */
    private static String shortText(String text) {
        if (text == null) {
            return "";
        }
        String normalized = text.replace('\n', ' ').replace('\r', ' ').trim();
        return normalized.length() <= 120 ? normalized : normalized.substring(0, 117) + "...";
    }
}
