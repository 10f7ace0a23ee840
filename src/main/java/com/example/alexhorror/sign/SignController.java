package com.example.alexhorror.sign;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.AlexMessageReactionController;
import com.example.alexhorror.AlexMind;
import com.example.alexhorror.AlexWorldContext;
import com.example.alexhorror.EventDirector;
import com.example.alexhorror.PlayerMemoryStore;
import com.example.alexhorror.voice.VoiceClipStore;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Orchestrates Alex's sign pipeline: chat and approved voice turns are finalized, matched to an observed
 * event, classified, grounded, budgeted, answered (Groq or authored fallback) and placed as a sign behind
 * the player. Also places scripted/fixed signs for other controllers and tracks sign-read observation.
 */
@Mod.EventBusSubscriber(modid = AlexHorrorMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SignController {

    public enum SignType {
        CHAT_RESPONSE,
        FIXED_MESSAGE,
        CAVE_WARNING,
        TURN_AROUND,
        WATCHING,
        FOURTH_WALL,
        IDENTITY_CRISIS,
        LOOK_BEHIND_YOU,
        FAKE_DEATH,
        HELP_REQUEST,
        CRAFTING_AWARE,
        INVENTORY_AWARE,
        LOCATION_AWARE
    }

    enum TimeOfDay {
        ANY
    }

    static final class SignEvent {
        final String id;
        final long triggerDay;
        final TimeOfDay timeOfDay;
        final boolean repeatable;
        final SignType type;
        final String text1;
        final int color1;
        final String text2;
        final int color2;

        SignEvent(String id, long triggerDay, TimeOfDay timeOfDay, boolean repeatable, SignType type,
                  String text1, int color1, String text2, int color2) {
            this.id = id;
            this.triggerDay = triggerDay;
            this.timeOfDay = timeOfDay;
            this.repeatable = repeatable;
            this.type = type;
            this.text1 = text1;
            this.color1 = color1;
            this.text2 = text2;
            this.color2 = color2;
        }
    }

    static final class ChatMessage {
        final String message;
        final long realTimeMs;

        ChatMessage(String message, long realTimeMs) {
            this.message = message;
            this.realTimeMs = realTimeMs;
        }
    }

    /** An open chance for Alex to answer one finalized turn before {@code expiresAtMs}. */
    static final class ListeningTicket {
        final String content;
        final double relevanceScore;
        final long createdAtMs;
        final long expiresAtMs;
        final String source;
        final SignCandidate candidate;

        ListeningTicket(String content, double relevanceScore, long createdAtMs, long expiresAtMs, String source,
                        SignCandidate candidate) {
            this.content = content;
            this.relevanceScore = relevanceScore;
            this.createdAtMs = createdAtMs;
            this.expiresAtMs = expiresAtMs;
            this.source = source;
            this.candidate = candidate;
        }
    }

    /** When the answer to the current ticket may be placed, and why. */
    static final class ListeningIntentWindow {
        final long openedAtMs;
        final long readyAtMs;
        final String band;
        final String reason;
        final double intentScore;
        final double thresholdUsed;

        ListeningIntentWindow(long openedAtMs, long readyAtMs, String band, String reason, double intentScore,
                              double thresholdUsed) {
            this.openedAtMs = openedAtMs;
            this.readyAtMs = readyAtMs;
            this.band = band;
            this.reason = reason;
            this.intentScore = intentScore;
            this.thresholdUsed = thresholdUsed;
        }
    }

    private static final int WHITE = 0xFFFFFF;
    private static final int CHAT_HISTORY_MAX = 40;
    private static final boolean INTENT_ENABLED = true;
    private static final double BASE_RELEVANCE_THRESHOLD = 0.62D;
    private static final long TICKET_TTL_MIN_MS = 25_000L;
    private static final long TICKET_TTL_MAX_MS = 45_000L;
    private static final long CALLBACK_COOLDOWN_MS = 12_000L;
    private static final long DIRECT_REPLY_COOLDOWN_MS = 45_000L;
    private static final long DIRECT_INVOCATION_COOLDOWN_MS = 30_000L;
    private static final long WORLD_REPLY_COOLDOWN_MS = 20_000L;
    private static final long OUTCOME_WINDOW_MS = 30L * 60_000L;
    private static final double LOCAL_PLAYER_RADIUS_SQ = 48.0D * 48.0D;
    private static final int REMINDER_CHECK_INTERVAL_TICKS = 20;

    private static final Random RANDOM = new Random();

    private static final ConversationTurnBuffer CHAT_TURNS =
            new ConversationTurnBuffer(FinalizedConversationTurn.Source.CHAT, 2_500L, 10_000L);
    private static final ConversationTurnBuffer VOICE_TURNS =
            new ConversationTurnBuffer(FinalizedConversationTurn.Source.VOICE, 1_500L, 15_000L);
    // Receives capture/transcript events from the voice threads; drained on the server thread.
    private static final VoiceUtteranceCoordinator VOICE_UTTERANCES =
            new VoiceUtteranceCoordinator(900L, 1_200L, 12_000L, 20_000L);

    private static final Map<UUID, List<ChatMessage>> PLAYER_CHAT_HISTORY = new HashMap<>();
    private static final Map<UUID, ListeningTicket> TICKETS = new HashMap<>();
    private static final Map<UUID, ListeningIntentWindow> WINDOWS = new HashMap<>();
    private static final Map<UUID, UUID> PENDING_VOICE_CLIP = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_CALLBACK_AT_MS = new HashMap<>();
    private static final Set<UUID> RESPONDING = new HashSet<>();
    private static final Map<UUID, Long> LAST_DIRECT_NAME_CALL_AT_MS = new HashMap<>();
    private static final Map<UUID, Long> LAST_DIRECT_REPLY_AT_MS = new HashMap<>();
    private static final Map<UUID, Long> LAST_DIRECT_INVOCATION_AT_MS = new HashMap<>();
    private static final Set<String> EVENT_REPLY_INSTANCES = SignReplyBudgetPolicy.newEventReplyInstanceSet();
    private static final Set<Long> SCENES_WITH_ECHO = SignReplyBudgetPolicy.newSceneEchoSet();
    private static final Map<UUID, Set<String>> DELIVERED_REMINDERS = new HashMap<>();
    private static final Map<UUID, Deque<SignTelemetry.Outcome>> OUTCOMES = new HashMap<>();
    // Read from the LLM completion threads too.
    private static final Set<UUID> TRACE_TARGETS = ConcurrentHashMap.newKeySet();
    private static long worldLastReplyAtMs;

    private SignController() {
    }

    // ---- Signs placed for other controllers ----

    public static boolean spawnScriptedEventSignBehind(ServerPlayer player, String text) {
        if (player == null || text == null || text.isBlank()) {
            return false;
        }
        SignEvent event = new SignEvent("scripted_event", currentDay(player), TimeOfDay.ANY, false,
                SignType.FIXED_MESSAGE, text, WHITE, null, WHITE);
        return spawnSign(player.m_284548_(), player, event);
    }

    public static boolean spawnFixedSignBehind(ServerLevel level, ServerPlayer player, String text) {
        if (level == null || player == null || text == null || text.isBlank()) {
            return false;
        }
        SignEvent event = new SignEvent("fixed_message", currentDay(player), TimeOfDay.ANY, false,
                SignType.FIXED_MESSAGE, text, WHITE, null, WHITE);
        return spawnSign(level, player, event);
    }

    /** Places a test sign of the given type (director-chosen when null); returns the placed text or null. */
    static String spawnTestSign(ServerPlayer player, SignType requestedType) {
        AlexWorldContext.SceneSummary scene = directorScene(player);
        int stage = EventDirector.getLlmEscalationStage(player);
        SignType type = requestedType != null ? requestedType
                : SignResponsePolicy.chooseDirectorAwareSignType(scene, stage, scene.surfaceAfterCave(), false, RANDOM);
        String fallback = SignResponsePolicy.eventFallback(type, player.m_36316_().getName(),
                player.m_20183_().m_123341_(), player.m_20183_().m_123343_(), hasDiamonds(player),
                type == SignType.CAVE_WARNING ? buildCaveWarningFallback(player) : null);
        if (fallback == null) {
            fallback = SignResponsePolicy.ambientSceneFallback(scene, RANDOM);
        }
        String text = SignLlmResponsePolicy.generateEventResponse(player, type, fallback, PLAYER_CHAT_HISTORY,
                SignTextDiversity.getRecentSignTexts(), RANDOM);
        if (text == null || text.isBlank()) {
            text = fallback;
        }
        SignEvent event = new SignEvent("test_" + type.name().toLowerCase(Locale.ROOT), currentDay(player),
                TimeOfDay.ANY, true, type, text, WHITE, null, WHITE);
        String[] placedText = new String[1];
        boolean placed = SignPlacement.spawnBehindPlayer(player.m_284548_(), player, event, (target, signEvent) -> {
            SignEvent finalEvent = finalizeSignEvent(target, signEvent);
            placedText[0] = finalEvent.text1;
            return finalEvent;
        }, SignController::onSignSpawned, SignController::logPlacement);
        return placed ? placedText[0] : null;
    }

    public static String buildCaveWarningFallback(ServerPlayer player) {
        AlexWorldContext.SceneSummary scene = directorScene(player);
        return SignResponsePolicy.buildCaveWarningFallback(scene, scene.caveLike() && scene.depthDelta() > 0,
                EventDirector.getLlmEscalationStage(player), RANDOM);
    }

    // ---- Voice hand-off (called from the voice threads) ----

    public static void onVoiceCaptureEnded(UUID speakerId, UUID clipId, long captureStartedAtMs, long captureEndedAtMs) {
        if (speakerId == null || clipId == null) {
            return;
        }
        VOICE_UTTERANCES.enqueueCaptureEnded(speakerId, clipId, captureStartedAtMs, captureEndedAtMs);
        ListeningTicketPolicy.markPendingVoiceClip(PENDING_VOICE_CLIP, speakerId, clipId);
    }

    public static void onApprovedVoiceTranscript(UUID speakerId, UUID clipId, String text, double confidence) {
        if (speakerId == null || clipId == null) {
            return;
        }
        if (text == null || text.isBlank() || ConversationTurnBuffer.containsMalformedTranscriptMarker(text)) {
            onVoiceTranscriptRejected(speakerId, clipId, text == null || text.isBlank() ? "blank_transcript" : "malformed_transcript");
            return;
        }
        VOICE_UTTERANCES.enqueueTranscriptAccepted(speakerId, clipId, text, confidence);
        ListeningTicketPolicy.clearPendingVoiceClip(PENDING_VOICE_CLIP, speakerId, clipId);
        AlexHorrorMod.LOGGER.debug("[SignController] voice transcript accepted speaker={} clip={} confidence={}",
                speakerId, clipId, String.format(Locale.ROOT, "%.2f", confidence));
    }

    public static void onVoiceTranscriptRejected(UUID speakerId, UUID clipId, String reason) {
        if (speakerId == null || clipId == null) {
            return;
        }
        VOICE_UTTERANCES.enqueueTranscriptRejected(speakerId, clipId, reason);
        ListeningTicketPolicy.clearPendingVoiceClip(PENDING_VOICE_CLIP, speakerId, clipId);
        AlexHorrorMod.LOGGER.debug("[SignController] voice transcript rejected speaker={} clip={} reason={}",
                speakerId, clipId, reason);
    }

    // ---- Keys, trace and status ----

    public static boolean hasGroqApiKeyConfigured(ServerPlayer player) {
        return SignLlmKeys.hasGroqApiKeyConfigured(player);
    }

    public static boolean hasLlmApiKeyConfigured(ServerPlayer player) {
        return hasGroqApiKeyConfigured(player);
    }

    public static boolean isTraceDebugTarget(ServerPlayer player) {
        return player != null && TRACE_TARGETS.contains(player.m_20148_());
    }

    static void setTraceDebugTarget(ServerPlayer player, boolean enabled) {
        if (enabled) {
            TRACE_TARGETS.add(player.m_20148_());
        } else {
            TRACE_TARGETS.remove(player.m_20148_());
        }
    }

    public static String getListeningDebugStatus(ServerPlayer player) {
        if (player == null) {
            return "player=none";
        }
        UUID playerId = player.m_20148_();
        long nowMs = System.currentTimeMillis();
        ListeningTicket ticket = ListeningTicketPolicy.getActiveTicket(TICKETS, WINDOWS, PENDING_VOICE_CLIP, playerId, nowMs);
        int approvedBacklog = VoiceClipStore.getApprovedTranscriptBacklogCount(playerId);
        Long lastCallback = LAST_CALLBACK_AT_MS.get(playerId);
        long cooldownRemainingMs = lastCallback == null ? 0L : Math.max(0L, lastCallback + CALLBACK_COOLDOWN_MS - nowMs);
        String topicLock = SignLlmResponsePolicy.topicLockDebugStatus(player, nowMs);
        String intentStatus = SignTelemetry.formatIntentStatus(INTENT_ENABLED);
        String llmStatus = SignLlmResponsePolicy.statusLine();
        String status;
        if (ticket == null) {
            status = SignListeningDebugView.noTicket(approvedBacklog, cooldownRemainingMs, topicLock, intentStatus, llmStatus);
        } else {
            ListeningIntentWindow window = WINDOWS.get(playerId);
            status = SignListeningDebugView.activeTicket(
                    ticket.source,
                    ticket.relevanceScore,
                    Math.max(0L, nowMs - ticket.createdAtMs),
                    Math.max(0L, ticket.expiresAtMs - nowMs),
                    window == null ? (RESPONDING.contains(playerId) ? "responding" : "none") : window.band,
                    window == null ? "none" : window.reason,
                    window == null ? null : window.intentScore,
                    window == null ? null : window.thresholdUsed,
                    window == null ? 0L : Math.max(0L, window.readyAtMs - nowMs),
                    approvedBacklog,
                    cooldownRemainingMs,
                    topicLock,
                    intentStatus,
                    llmStatus);
        }
        return status
                + ", " + CHAT_TURNS.debugSummary(nowMs)
                + ", " + VOICE_TURNS.debugSummary(nowMs)
                + ", utterances:" + VOICE_UTTERANCES.debugSummary(nowMs)
                + ", " + AlexEventObservationService.debugSummary(playerId, nowMs);
    }

    static List<ChatMessage> getChatHistory(ServerPlayer player) {
        List<ChatMessage> history = PLAYER_CHAT_HISTORY.get(player.m_20148_());
        return history == null ? List.of() : List.copyOf(history);
    }

    static String getRecentSignStats(ServerPlayer player) {
        SignTelemetry.OutcomeStats stats = SignTelemetry.getRecentStats(OUTCOMES, player.m_20148_(),
                OUTCOME_WINDOW_MS, System.currentTimeMillis());
        return "recentSigns=" + stats.total + ", fallbackRatio=" + String.format(Locale.ROOT, "%.2f", stats.fallbackRatio());
    }

    /** Forgets a player's chat history and listening state; returns how many chat lines were dropped. */
    static int clearChatState(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        List<ChatMessage> removed = PLAYER_CHAT_HISTORY.remove(playerId);
        TICKETS.remove(playerId);
        WINDOWS.remove(playerId);
        PENDING_VOICE_CLIP.remove(playerId);
        LAST_CALLBACK_AT_MS.remove(playerId);
        LAST_DIRECT_NAME_CALL_AT_MS.remove(playerId);
        RESPONDING.remove(playerId);
        AlexHorrorMod.LOGGER.info("[SignController] cleared chat and listening state player={} messages={}",
                player.m_36316_().getName(), removed == null ? 0 : removed.size());
        return removed == null ? 0 : removed.size();
    }

    // ---- Event handlers ----

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String message = event.getRawText();
        if (player == null || message == null || message.isBlank()) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        List<ChatMessage> history = PLAYER_CHAT_HISTORY.computeIfAbsent(player.m_20148_(), id -> new ArrayList<>());
        history.add(new ChatMessage(message, nowMs));
        while (history.size() > CHAT_HISTORY_MAX) {
            history.remove(0);
        }
        PlayerMemoryStore.appendChat(player, message);
        AlexMind.rememberPlayerText(player, message);
        CHAT_TURNS.addFragment(player.m_20148_(), message, null, 1.0D, nowMs);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        SignObservationTracker.onPlayerTick(player);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SignObservationTracker.onRightClickBlock(player, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        ListeningTicketPolicy.pruneExpiredTickets(TICKETS, WINDOWS, PENDING_VOICE_CLIP, nowMs);

        for (VoiceUtteranceCoordinator.ReadyTurn ready : VOICE_UTTERANCES.drainReady(nowMs)) {
            FinalizedConversationTurn utterance = ready.turn();
            for (int i = 0; i < utterance.fragments().size(); i++) {
                UUID clipId = i < utterance.fragmentIds().size() ? utterance.fragmentIds().get(i) : null;
                VOICE_TURNS.recordVoiceCapture(utterance.speakerId(), clipId, utterance.startedAtMs(), utterance.endedAtMs());
                VOICE_TURNS.addFragment(utterance.speakerId(), utterance.fragments().get(i), clipId, utterance.confidence(), nowMs);
            }
        }
        for (FinalizedConversationTurn turn : CHAT_TURNS.drainReady(nowMs)) {
            processTurn(server, turn, nowMs);
        }
        for (FinalizedConversationTurn turn : VOICE_TURNS.drainReady(nowMs)) {
            processTurn(server, turn, nowMs);
        }

        List<UUID> readyWindows = new ArrayList<>();
        for (Map.Entry<UUID, ListeningIntentWindow> entry : WINDOWS.entrySet()) {
            if (nowMs >= entry.getValue().readyAtMs) {
                readyWindows.add(entry.getKey());
            }
        }
        for (UUID playerId : readyWindows) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            ListeningTicket ticket = TICKETS.get(playerId);
            if (player == null || ticket == null) {
                WINDOWS.remove(playerId);
                continue;
            }
            tryTrigger(server, player, ticket, nowMs, false);
        }

        SignLookBehindFollowUp.process(server, (level, player, pos, facing, signEvent) -> SignPlacement.spawnBehindAt(
                level, player, pos, facing, signEvent,
                SignController::finalizeSignEvent, SignController::onSignSpawned, SignController::logPlacement));

        if (server.m_129921_() % REMINDER_CHECK_INTERVAL_TICKS == 0) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                tryDelayedReminder(player, nowMs);
            }
        }
    }

    // ---- Pipeline ----

    private static void processTurn(MinecraftServer server, FinalizedConversationTurn turn, long nowMs) {
        ServerPlayer player = server.m_6846_().m_11259_(turn.speakerId());
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return;
        }
        UUID playerId = player.m_20148_();
        boolean voiceSource = turn.source() == FinalizedConversationTurn.Source.VOICE;
        String text = turn.combinedText();

        ObservedAlexEventContext observedEvent =
                AlexEventObservationService.selectRelevantEvent(playerId, nowMs, text, turn.source());
        AlexConversationScene scene = AlexEventObservationService.sceneFor(playerId, nowMs);
        boolean repeatedNameCall = DirectInvocationPolicy.isRepeatedDirectNameCall(LAST_DIRECT_NAME_CALL_AT_MS.get(playerId), nowMs);
        if (DirectInvocationPolicy.mentionsAlexName(text)) {
            LAST_DIRECT_NAME_CALL_AT_MS.put(playerId, nowMs);
        }
        AlexConversationIntentPolicy.Decision decision = AlexConversationIntentPolicy.classify(
                turn, observedEvent, scene, nowMs, repeatedNameCall, nearbyPlayerNames(player));
        AlexMessageReactionController.onFinalizedTurn(player, turn, decision);
        trace(player, "turn id={} source={} text='{}' classification={} reason={} permission={} confidence={} event={}",
                turn.turnId(), turn.source(), truncate(text, 80), decision.classification(), decision.reasonCode(),
                decision.replyPermission(), String.format(Locale.ROOT, "%.2f", decision.confidence()),
                observedEvent == null ? "none" : observedEvent.eventKey());
        if (!decision.opensListeningTicket()) {
            return;
        }

        SignGroundingBrief brief = SignGroundingPolicy.build(turn, decision, decision.selectedObservedEvent(), scene);
        SignReplyBudgetPolicy.BudgetDecision budget = evaluateBudget(brief, nowMs);
        if (!budget.allowed()) {
            trace(player, "turn id={} blocked budget={}", turn.turnId(), budget.reason());
            return;
        }

        AlexWorldContext.SceneSummary world = AlexWorldContext.summarize(player);
        boolean inForest = player.m_284548_().m_204166_(player.m_20183_()).m_203656_(BiomeTags.f_207611_);
        Long lastCallback = LAST_CALLBACK_AT_MS.get(playerId);
        double threshold = ListeningTicketPolicy.computeDynamicThreshold(
                BASE_RELEVANCE_THRESHOLD,
                world.inCaveOrNight(),
                inForest,
                nowMs,
                lastCallback == null ? 0L : lastCallback,
                voiceSource,
                VoiceClipStore.getApprovedTranscriptBacklogCount(playerId),
                lastChatAgeMs(playerId, turn.startedAtMs()));
        if (decision.confidence() < threshold) {
            trace(player, "turn id={} below_threshold relevance={} threshold={}", turn.turnId(),
                    String.format(Locale.ROOT, "%.2f", decision.confidence()), String.format(Locale.ROOT, "%.2f", threshold));
            return;
        }

        long expiresAtMs = nowMs + ListeningTicketPolicy.computeTicketTtlMs(TICKET_TTL_MIN_MS, TICKET_TTL_MAX_MS, RANDOM);
        ObservedAlexEventContext event = decision.selectedObservedEvent();
        SignCandidate candidate = new SignCandidate(
                event == null ? SignOrigin.CONVERSATION_OBSERVATION : SignOrigin.EVENT_IMMEDIATE,
                decision.reasonCode(),
                "one_player",
                SignType.CHAT_RESPONSE,
                brief,
                event,
                text,
                SignGroundingPolicy.authoredFallbackPool(brief),
                brief.responsePackSource(),
                expiresAtMs,
                "turn:" + turn.source().name().toLowerCase(Locale.ROOT) + ":" + turn.turnId());
        ListeningTicket ticket = new ListeningTicket(text, decision.confidence(), nowMs, expiresAtMs,
                voiceSource ? "voice" : "chat", candidate);
        ListeningTicketPolicy.OpenResult open = ListeningTicketPolicy.applyOpenTicket(
                TICKETS, WINDOWS, playerId, ticket, nowMs, INTENT_ENABLED, voiceSource, world.inCaveOrNight(),
                !SignTextDiversity.isResponseTooCloseToRecent(player, text), threshold, RANDOM);
        if (!open.replaced) {
            trace(player, "turn id={} kept_existing_ticket", turn.turnId());
            return;
        }
        if (open.window != null) {
            SignTelemetry.recordIntentWindowOpened();
        }
        trace(player, "ticket opened turn={} mode={} immediate={} band={} readyInMs={} expiresInMs={}",
                turn.turnId(), brief.responseMode(), brief.immediate(),
                open.window == null ? "none" : open.window.band,
                open.window == null ? 0L : Math.max(0L, open.window.readyAtMs - nowMs), expiresAtMs - nowMs);
        if (brief.immediate() || open.window == null) {
            tryTrigger(server, player, ticket, nowMs, true);
        }
    }

    private static void tryTrigger(MinecraftServer server, ServerPlayer player, ListeningTicket ticket, long nowMs,
                                   boolean immediate) {
        UUID playerId = player.m_20148_();
        if (RESPONDING.contains(playerId)
                || PENDING_VOICE_CLIP.containsKey(playerId)
                || !ListeningTicketPolicy.isCooldownReady(LAST_CALLBACK_AT_MS.get(playerId), nowMs, CALLBACK_COOLDOWN_MS)) {
            // Still speaking or cooling down: the intent window is retried on the next ticks until the ticket expires.
            return;
        }
        SignCandidate candidate = ticket.candidate;
        SignReplyBudgetPolicy.BudgetDecision budget = evaluateBudget(candidate.groundingBrief(), nowMs);
        if (!candidate.validAt(nowMs) || !budget.allowed()) {
            trace(player, "ticket dropped key={} reason={}", candidate.trackingKey(),
                    budget.allowed() ? "candidate_expired" : budget.reason());
            TICKETS.remove(playerId);
            WINDOWS.remove(playerId);
            return;
        }
        WINDOWS.remove(playerId);
        RESPONDING.add(playerId);
        if (immediate) {
            SignTelemetry.recordIntentImmediateTrigger();
        } else {
            SignTelemetry.recordIntentDelayedTrigger();
        }
        trace(player, "ticket triggered key={} immediate={}", candidate.trackingKey(), immediate);
        SignLlmResponsePolicy.generateGroundedListeningResponseAsync(player, candidate.groundingBrief(),
                        SignTextDiversity.getRecentSignTexts())
                .whenComplete((llmText, error) -> server.execute(() -> finishResponse(server, playerId, ticket, llmText, error)));
    }

    private static void finishResponse(MinecraftServer server, UUID playerId, ListeningTicket ticket, String llmText,
                                       Throwable error) {
        RESPONDING.remove(playerId);
        long nowMs = System.currentTimeMillis();
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player == null || !player.m_6084_()) {
            TICKETS.remove(playerId, ticket);
            return;
        }
        SignCandidate candidate = ticket.candidate;
        SignTextResolver.Result result = SignTextResolver.resolveConversationText(
                candidate, llmText, error, SignTextDiversity.getRecentSignTexts().get(playerId));
        if (!result.accepted()) {
            trace(player, "response rejected key={} status={} reason={}", candidate.trackingKey(), result.status(), result.reason());
            SignTelemetry.recordLlmFallback();
            TICKETS.remove(playerId, ticket);
            return;
        }
        SignEvent event = new SignEvent("listening_" + candidate.trackingKey(), currentDay(player), TimeOfDay.ANY, true,
                SignType.CHAT_RESPONSE, result.text(), WHITE, null, WHITE);
        if (!spawnSign(player.m_284548_(), player, event)) {
            trace(player, "response not placed key={} reason=no_sign_position", candidate.trackingKey());
            TICKETS.remove(playerId, ticket);
            return;
        }
        SignGroundingBrief brief = candidate.groundingBrief();
        SignReplyBudgetPolicy.recordSuccess(brief, LAST_DIRECT_REPLY_AT_MS, LAST_DIRECT_INVOCATION_AT_MS,
                EVENT_REPLY_INSTANCES, SCENES_WITH_ECHO, nowMs);
        worldLastReplyAtMs = nowMs;
        boolean voiceSource = brief.source() == FinalizedConversationTurn.Source.VOICE;
        if (TICKETS.get(playerId) == ticket) {
            ListeningTicketPolicy.clearAfterSuccessfulUse(TICKETS, WINDOWS, PENDING_VOICE_CLIP, LAST_CALLBACK_AT_MS,
                    playerId, nowMs, voiceSource);
        } else {
            LAST_CALLBACK_AT_MS.put(playerId, nowMs);
        }
        if (voiceSource && brief.finalizedTurn() != null) {
            for (UUID clipId : brief.finalizedTurn().fragmentIds()) {
                VoiceClipStore.consumeApprovedTranscript(playerId, clipId);
            }
        }
        if (result.fallbackUsed()) {
            SignTelemetry.recordLlmFallback();
        } else {
            SignTelemetry.recordLlmSuccess();
        }
        SignTelemetry.recordOutcome(OUTCOMES, playerId, result.fallbackUsed(), brief.hasIndependentResponseContext(), nowMs);
        AlexHorrorMod.LOGGER.info("[SignController] listening reply placed player={} key={} status={} text='{}'",
                player.m_36316_().getName(), candidate.trackingKey(), result.status(), truncate(result.text(), 80));
    }

    private static void tryDelayedReminder(ServerPlayer player, long nowMs) {
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return;
        }
        UUID playerId = player.m_20148_();
        if (TICKETS.containsKey(playerId) || RESPONDING.contains(playerId)
                || !ListeningTicketPolicy.isCooldownReady(LAST_CALLBACK_AT_MS.get(playerId), nowMs, CALLBACK_COOLDOWN_MS)
                || (worldLastReplyAtMs > 0L && nowMs - worldLastReplyAtMs < WORLD_REPLY_COOLDOWN_MS)) {
            return;
        }
        Set<String> delivered = DELIVERED_REMINDERS.computeIfAbsent(playerId, id -> new HashSet<>());
        ObservedAlexEventContext event = AlexEventObservationService.selectDelayedReminder(playerId, nowMs, delivered);
        if (event == null) {
            return;
        }
        delivered.add(AlexEventObservationService.reminderKey(event));
        if (EVENT_REPLY_INSTANCES.contains(event.eventInstanceId())) {
            return;
        }
        Deque<String> recent = SignTextDiversity.getRecentSignTexts().get(playerId);
        String line = null;
        for (String option : SignGroundingPolicy.authoredFallbackPoolForEvent(event)) {
            if (option != null && !option.isBlank() && !SignTextQuality.isResponseTooCloseToRecent(recent, option)) {
                line = option;
                break;
            }
        }
        if (line == null) {
            trace(player, "reminder skipped event={} reason=no_fresh_line", event.eventKey());
            return;
        }
        SignEvent signEvent = new SignEvent("reminder_" + event.eventKey(), currentDay(player), TimeOfDay.ANY, false,
                SignType.CHAT_RESPONSE, line, WHITE, null, WHITE);
        if (!spawnSign(player.m_284548_(), player, signEvent)) {
            return;
        }
        EVENT_REPLY_INSTANCES.add(event.eventInstanceId());
        worldLastReplyAtMs = nowMs;
        LAST_CALLBACK_AT_MS.put(playerId, nowMs);
        SignTelemetry.recordOutcome(OUTCOMES, playerId, true, true, nowMs);
        AlexHorrorMod.LOGGER.info("[SignController] delayed reminder placed player={} event={} text='{}'",
                player.m_36316_().getName(), event.eventKey(), line);
    }

    private static SignReplyBudgetPolicy.BudgetDecision evaluateBudget(SignGroundingBrief brief, long nowMs) {
        return SignReplyBudgetPolicy.evaluate(brief, LAST_DIRECT_REPLY_AT_MS, LAST_DIRECT_INVOCATION_AT_MS,
                EVENT_REPLY_INSTANCES, SCENES_WITH_ECHO, nowMs, DIRECT_REPLY_COOLDOWN_MS, DIRECT_INVOCATION_COOLDOWN_MS,
                worldLastReplyAtMs, WORLD_REPLY_COOLDOWN_MS);
    }

    // ---- Placement ----

    private static boolean spawnSign(ServerLevel level, ServerPlayer player, SignEvent event) {
        return SignPlacement.spawnBehindPlayer(level, player, event,
                SignController::finalizeSignEvent, SignController::onSignSpawned, SignController::logPlacement);
    }

    private static SignEvent finalizeSignEvent(ServerPlayer player, SignEvent event) {
        return SignTextDiversity.diversifySignText(player, event, RANDOM);
    }

    // Alex's placed reply becomes memory and an observed direct reply the player can talk about.
    private static void onSignSpawned(ServerPlayer player, SignEvent event) {
        PlayerMemoryStore.appendAlexResponse(player, event.text1);
        AlexEventObservationService.recordDirectReply(player, event.text1, System.currentTimeMillis());
    }

    private static void logPlacement(String pattern, Object... args) {
        AlexHorrorMod.LOGGER.info("[SignController] " + pattern, args);
    }

    // ---- Helpers ----

    private static void trace(ServerPlayer player, String pattern, Object... args) {
        if (isTraceDebugTarget(player)) {
            AlexHorrorMod.LOGGER.info("[SignTrace] player=" + player.m_36316_().getName() + " " + pattern, args);
        } else {
            AlexHorrorMod.LOGGER.debug("[SignController] " + pattern, args);
        }
    }

    private static long currentDay(ServerPlayer player) {
        return player.m_9236_().m_46468_() / 24000L;
    }

    private static long lastChatAgeMs(UUID playerId, long turnStartedAtMs) {
        List<ChatMessage> history = PLAYER_CHAT_HISTORY.get(playerId);
        long last = history == null || history.isEmpty() ? turnStartedAtMs : history.get(history.size() - 1).realTimeMs;
        return Math.max(0L, System.currentTimeMillis() - last);
    }

    private static Set<String> nearbyPlayerNames(ServerPlayer player) {
        Set<String> names = new HashSet<>();
        for (ServerPlayer other : player.m_20194_().m_6846_().m_11314_()) {
            if (other != player
                    && other.m_9236_().m_46472_().equals(player.m_9236_().m_46472_())
                    && other.m_20280_(player) <= LOCAL_PLAYER_RADIUS_SQ) {
                names.add(other.m_36316_().getName());
            }
        }
        return names;
    }

    private static boolean hasDiamonds(ServerPlayer player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                if (id != null && "diamond".equals(id.m_135815_())) {
                    return true;
                }
            }
        }
        return false;
    }

    // Director state (focus, depth, cave/mining/surface minutes) folded into the world scene summary.
    private static AlexWorldContext.SceneSummary directorScene(ServerPlayer player) {
        String context = EventDirector.getLlmEscalationContext(player);
        String focus = escalationField(context, "focus");
        AlexWorldContext.DirectorScene director = new AlexWorldContext.DirectorScene(
                "none".equals(focus) ? "" : focus,
                (int) escalationLong(context, "depth"),
                escalationLong(context, "caveMinutes"),
                escalationLong(context, "miningMinutes"),
                escalationLong(context, "surfaceMinutes"),
                EventDirector.isMining(player));
        return AlexWorldContext.summarize(player, director);
    }

    private static String escalationField(String context, String key) {
        if (context == null) {
            return "";
        }
        int idx = context.indexOf(key + "=");
        if (idx < 0) {
            return "";
        }
        int start = idx + key.length() + 1;
        int end = start;
        while (end < context.length() && context.charAt(end) != ',' && context.charAt(end) != ']') {
            end++;
        }
        return context.substring(start, end).trim().toLowerCase(Locale.ROOT);
    }

    private static long escalationLong(String context, String key) {
        try {
            return Math.max(0L, Long.parseLong(escalationField(context, key)));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private static String truncate(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        return text.length() <= maxLength ? text : text.substring(0, maxLength - 3) + "...";
    }
}
