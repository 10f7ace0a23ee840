/*
 * Turns player chat, voice turns and scheduled events into short sign lines by calling a Groq
 * chat-completions endpoint, with two separate pipelines. The asynchronous grounded path sends a
 * SignGroundingBrief as a JSON-constrained request, then passes the reply through a structured
 * parse, the grounding validator, a quality gate and a repeat check, and yields the sentinel
 * "NO_SIGN" on any rejection or error. The synchronous event path first asks a planner call for a
 * strategy and topic, then makes up to two generation attempts filtered by sanitizing, relevance,
 * an impersonation guard, quality and a critic, returning null on failure so the caller's fallback
 * is used. Both paths write the shared volatile status token lastLlmStatus. The event path also
 * keeps per-player topic locks and recent question records in static maps.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.AlexMind;
import com.example.alexhorror.ApiServiceHealth;
import com.example.alexhorror.EventDirector;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;

final class SignLlmResponsePolicy {
    /**
     * Read once at class initialisation from the system property alexhorror.groq.endpoint, with
     * the built-in endpoint as the default; setting the property after the class has loaded has no
     * effect.
     */
    private static final String GROQ_ENDPOINT = System.getProperty("alexhorror.groq.endpoint", "https://api.groq.com/openai/v1/chat/completions");
    /**
     * Used both as the per-request timeout on every HttpRequest and as the orTimeout bound on the
     * asynchronous future, so an async call fails with a timeout after 12 seconds even if the
     * client keeps waiting.
     */
    private static final int GROQ_TIMEOUT_SECONDS = 12;
    /**
     * One client is shared by every request; the 3-second connect timeout is separate from, and
     * shorter than, the 12-second request timeout.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(3))
        .build();

    /**
     * Detects replies that open in the first person ("i", "i'm", "im", "it's me", "its me") as
     * whole words; the inline (?i) flag makes it case-insensitive, and \b keeps words such as
     * "ice" from matching.
     */
    private static final Pattern FIRST_PERSON_START_PATTERN = Pattern.compile("^(?i)(i\\b|i'm\\b|im\\b|it's me\\b|its me\\b)");
    /**
     * Captures a name-like token of 2 to 16 characters, starting with a letter, that follows a
     * comma, e.g. "hey, Steve" gives "Steve".
     */
    private static final Pattern NAME_AFTER_COMMA_PATTERN = Pattern.compile(",\\s*([A-Za-z][A-Za-z0-9_]{1,15})\\b");
    /**
     * Matches a whole string made only of laugh, filler or test tokens separated by whitespace,
     * e.g. "haha lol ok"; it is applied to text already stripped of punctuation.
     */
    private static final Pattern PURE_NOISE_PATTERN = Pattern.compile("^(ha|haha|hahaha|lol|lmao|ok|yes|no|hmm|huh|test|testing)(\\s+(ha|haha|hahaha|lol|lmao|ok|yes|no|hmm|huh|test|testing))*$");
    /**
     * Greedy and DOTALL, so it spans from the first '{' to the last '}' across newlines; "a {x} b
     * {y} c" yields "{x} b {y}", which then fails JSON parsing rather than returning the first
     * object.
     */
    private static final Pattern JSON_OBJECT_PATTERN = Pattern.compile("\\{.*\\}", Pattern.DOTALL);
    /**
     * Single-word chat messages that carry no usable content for prompts; checked only when the
     * normalized message is exactly one word.
     */
    private static final Set<String> LOW_SIGNAL_CHAT_TOKENS = Set.of(
        "h", "hh", "hhh", "ok", "k", "kk", "no", "yes", "yo", "brb", "idk", "lol", "lmao", "xd", "tf", "wtf", "uh", "umm", "hmm");
    /**
     * Words that mark a line as cave-themed; isLineContextCompatible looks for each as a substring
     * of the lowercased line.
     */
    private static final Set<String> CAVE_LINE_KEYWORDS = Set.of(
        "cave", "caves", "tunnel", "shaft", "deeper", "below", "ore", "mine", "mines", "depth"
    );
    /**
     * Appended verbatim to the event-path system prompt between the persona text and the strategy
     * directive; the grounded path does not use it.
     */
    private static final String FEW_SHOT_EXAMPLES =
        "Examples of the voice you use -- study the pattern, do not copy the words:\n" +
    "Player: \"Where are you?\" -> Following your footprints.\n" +
    "Player: \"Are you watching me?\" -> Constantly.\n" +
    "Player: \"Have we met before?\" -> More than once.\n" +
    "Player: \"Why are you leaving signs?\" -> You miss the quieter hints.\n" +
    "Player: \"Did you place this sign?\" -> Maybe. Maybe your friend did.\n" +
    "Player: \"Why do you keep appearing?\" -> Do I?\n" +
        "Player: \"Are you human?\" -> Not anymore.\n" +
        "Player: \"Are you alone?\" -> Are you?\n" +
        "Player: \"What river?\" -> The one you crossed.\n" +
        "Player: \"Why do you keep saying that?\" -> Saying what?\n" +
        "Player: \"Why do you remember that?\" -> Someone has to.\n" +
        "Player: \"Why don't I remember?\" -> You chose not to.\n" +
        "Player: \"What happened here?\" -> Do you truly want that answer?\n" +
        "Player: \"Why does this place feel familiar?\" -> Try remembering.\n" +
        "Player: \"Have you been to my old worlds?\" -> Yes.\n" +
        "Player: \"What are you waiting for?\" -> A mistake.\n";

    private static final long CHAT_FRESH_MS = 5 * 60_000L;
    private static final long CHAT_STALE_MS = 20 * 60_000L;
    private static final boolean LLM_LISTENING_RESPONSES_ENABLED = true;
    /**
     * Gates the LLM branch of generateEventResponse; while false, that method only runs the
     * fallback line through ensureContextCompatibleLine.
     */
    private static final boolean LLM_EVENT_SIGNS_ENABLED = false;
    /**
     * When false, planGroqDecision skips the planner request and returns
     * PlannerDecision.fallback().
     */
    private static final boolean LLM_PLANNER_ENABLED = true;
    /**
     * A small token budget and a temperature near zero keep planner replies short and close to
     * deterministic JSON.
     */
    private static final int LLM_PLANNER_MAX_TOKENS = 140;
    private static final double LLM_PLANNER_TEMPERATURE = 0.1;
    /**
     * A new topic lock lasts between these two bounds, 45 to 110 seconds, chosen at random in
     * updatePlannerTopicLock.
     */
    private static final long TOPIC_LOCK_MIN_MS = 45_000L;
    private static final long TOPIC_LOCK_MAX_MS = 110_000L;
    /**
     * Planner decisions below this confidence never create a topic lock.
     */
    private static final double TOPIC_LOCK_MIN_CONFIDENCE = 0.55;
    /**
     * Defaults for the planner prompt's nearby-conversation block: at most 10 lines overall, 4 per
     * speaker, within a squared distance of 72*72 = 5184 and at most 4 minutes old.
     */
    private static final int NEARBY_CONTEXT_MAX_LINES = 10;
    private static final int NEARBY_CONTEXT_MAX_PER_PLAYER = 4;
    /**
     * Stored squared because it is compared directly against a squared distance value, avoiding a
     * square root per player.
     */
    private static final double NEARBY_CONTEXT_RADIUS_SQ = 72.0 * 72.0;
    private static final long NEARBY_CONTEXT_MAX_AGE_MS = 4 * 60_000L;
    /**
     * Selects the verbose "[GroqDebug]" log templates, which include truncated request and
     * response bodies, instead of the shorter messages.
     */
    private static final boolean TEMP_DEBUG_LOGS = true;
    /**
     * At most one topic lock per player; expired entries are removed lazily when read through
     * getActivePlannerTopicLock.
     */
    private static final Map<UUID, PlannerTopicLock> plannerTopicLockByPlayer = new HashMap<>();

    // per player: recent normalized questions with Alex's response and timestamp
    private static final Map<UUID, List<QuestionRecord>> repeatQuestionTracker = new HashMap<>();
    /**
     * Question records older than five minutes are pruned before lookup and before each insert.
     */
    private static final long REPEAT_QUESTION_WINDOW_MS = 5 * 60_000L;
    /**
     * Latest pipeline outcome as a colon-separated token such as
     * "grounded:rejected:recent_repeat"; volatile because async completion threads write it while
     * other threads read it through statusLine and statusToken.
     */
    private static volatile String lastLlmStatus = "never_called";

    /**
     * Which response_format the request carries; traceName is the lowercase label written to logs
     * and to the status token.
     */
    private enum GroqResponseFormatMode {
        NONE("none"),
        JSON_OBJECT("json_object"),
        JSON_SCHEMA_STRICT("json_schema_strict");

        private final String traceName;

        GroqResponseFormatMode(String traceName) {
            this.traceName = traceName;
        }

        String traceName() {
            return traceName;
        }
    }

    /**
     * Holds only static members; the private constructor prevents instances.
     */
    private SignLlmResponsePolicy() {
    }

    /**
     * Runs the grounded pipeline without blocking: prompts are built from the brief, sent
     * asynchronously, and the reply must pass, in order, the structured JSON parse,
     * SignGroundingValidator, AlexResponseQualityGate and the recent-repeat check. Each rejection
     * records a critic rejection and completes with "NO_SIGN"; any request error, including the
     * 12-second timeout, also completes with "NO_SIGN", so the future completes normally in every
     * case shown.
     */
    static CompletableFuture<String> generateGroundedListeningResponseAsync(
        ServerPlayer player,
        SignGroundingBrief brief,
        Map<UUID, Deque<String>> recentSignTexts
    ) {
        // A missing brief or a NONE response mode means there is nothing grounded to say, so no
        // request is made.
        if (brief == null || brief.responseMode() == SignResponseMode.NONE) {
            lastLlmStatus = "grounded:silent_no_brief";
            return CompletableFuture.completedFuture("NO_SIGN");
        }
        // Without a configured key for this player the call would fail anyway, so it resolves
        // silently before building prompts.
        if (!SignLlmKeys.hasGroqApiKeyConfigured(player)) {
            lastLlmStatus = "grounded:silent_no_key_or_disabled";
            return CompletableFuture.completedFuture("NO_SIGN");
        }

        String apiKey = SignLlmKeys.getGroqApiKey(player);
        String systemPrompt = buildGroundedSystemPrompt(brief);
        String userPrompt = buildGroundedUserPrompt(player, brief);
        // Strict JSON schema when the configured model supports it, otherwise plain JSON object
        // mode; the choice is kept in lastGroundedResponseFormatMode and in the status token for
        // tracing.
        GroqResponseFormatMode responseFormatMode = groundedResponseFormatMode();
        lastGroundedResponseFormatMode = responseFormatMode;
        lastLlmStatus = "grounded:queued:response_format=" + responseFormatMode.traceName();
        // Low temperature 0.32 and a 128-token base budget keep the structured reply short and
        // close to the supplied facts.
        return requestGroqContentAsync(apiKey, systemPrompt, userPrompt, 0.32, 128, "grounded_response", responseFormatMode)
            .thenApply(candidate -> {
                // Runs on the HTTP completion thread; a null or blank candidate becomes a
                // rejection with reason "empty" rather than an exception.
                StructuredGroundedResult structured = parseStructuredGroundedResult(candidate, brief);
                AlexHorrorMod.LOGGER.info("[AlexLlmResult] turnId={} responseFormatMode={} noJsonRejections={} action={} anchor={} move={} raw='{}' line='{}' accepted={} reason={}",
                    brief.requestTurnId(),
                    responseFormatMode.traceName(),
                    GROUNDED_NO_JSON_REJECTIONS.get(),
                    structured.action(),
                    structured.anchor(),
                    structured.move(),
                    truncateMessage(candidate == null ? "" : candidate, 160),
                    truncateMessage(structured.line(), 80),
                    structured.accepted(),
                    structured.reason());
                // Covers model SILENCE, missing JSON, a wrong anchor, a disallowed move and a line
                // that fails sanitizing.
                if (!structured.accepted()) {
                    lastLlmStatus = "grounded:structured_rejected:" + structured.reason();
                    SignTelemetry.recordCriticRejected();
                    return "NO_SIGN";
                }
                // The validator checks the sanitized line against the brief's allowed concepts and
                // facts; its returned text, not the raw line, is what later gates see and what is
                // returned.
                SignGroundingValidator.ValidationResult validation = SignGroundingValidator.validate(structured.line(), brief);
                if (!validation.accepted()) {
                    lastLlmStatus = "grounded:rejected:" + validation.reason();
                    // The detailed token breakdown is logged only for concept drift and only for
                    // the player marked as the trace debug target, which keeps normal logs small.
                    if ("concept_drift".equals(validation.reason()) && SignController.isTraceDebugTarget(player)) {
                        SignGroundingValidator.RejectionDetails details = SignGroundingValidator.rejectionDetails(candidate, brief);
                        AlexHorrorMod.LOGGER.info(
                            "[AlexGroundingReject] turnId={} source={} finalizedInput='{}' observedEvent={} responseMode={} "
                                + "rawCandidate='{}' candidateTokens={} allowedConcepts={} approvedSynonyms={} rejectedTokens={} "
                                + "sourceProvenance={} finalReason={}",
                            brief.requestTurnId(),
                            brief.source(),
                            truncateMessage(brief.finalizedTurn() == null ? "" : brief.finalizedTurn().combinedText(), 120),
                            brief.selectedObservedEvent() == null ? "none"
                                : brief.selectedObservedEvent().eventType().name() + "/"
                                    + brief.selectedObservedEvent().observability().name(),
                            brief.responseMode(),
                            truncateMessage(candidate == null ? "" : candidate, 120),
                            details.normalizedCandidateTokens(),
                            details.allowedConcepts(),
                            details.approvedSynonyms(),
                            details.rejectedTokens(),
                            details.sourceProvenance(),
                            details.finalReason());
                    }
                    SignTelemetry.recordCriticRejected();
                    return "NO_SIGN";
                }
                // Quality is judged on the validator's text, so the validator's changes are what
                // gets scored.
                AlexResponseQualityGate.Result quality = AlexResponseQualityGate.evaluate(validation.text(), brief);
                if (!quality.accepted()) {
                    lastLlmStatus = "grounded:quality_rejected:" + quality.reason();
                    logQualityReject(player, brief, validation.text(), quality.reason());
                    SignTelemetry.recordCriticRejected();
                    return "NO_SIGN";
                }
                // Compares against the player's recent sign texts so the same line is not placed
                // twice in a row.
                if (isResponseTooCloseToRecent(player, validation.text(), recentSignTexts)) {
                    lastLlmStatus = "grounded:rejected:recent_repeat";
                    SignTelemetry.recordCriticRejected();
                    return "NO_SIGN";
                }
                lastLlmStatus = "grounded:accepted";
                return validation.text();
            })
            .exceptionally(error -> {
                Throwable root = unwrapCompletionError(error);
                lastLlmStatus = "grounded:error:" + (root == null ? "unknown" : root.getClass().getSimpleName());
                AlexHorrorMod.LOGGER.warn(TEMP_DEBUG_LOGS
                    ? "[GroqDebug] phase=grounded_response stage=async_completion_error errorType={} message='{}'"
                    : "Grounded LLM response failed ({}): {}",
                    root == null ? "unknown" : root.getClass().getSimpleName(),
                    root == null ? "" : truncateMessage(String.valueOf(root.getMessage()), 240));
                return "NO_SIGN";
            });
    }

    /**
     * Picks the text for a scheduled event sign: when the LLM branch is enabled and this player
     * has a key, a non-blank generated line that is not too close to recent signs wins; otherwise
     * the fallback line is returned after being swapped out if it does not suit the player's
     * surroundings.
     */
    static String generateEventResponse(
        ServerPlayer player,
        SignController.SignType type,
        String fallback,
        Map<UUID, List<SignController.ChatMessage>> playerChatHistory,
        Map<UUID, Deque<String>> recentSignTexts,
        Random random
    ) {
        if (!LLM_EVENT_SIGNS_ENABLED) {
            return ensureContextCompatibleLine(player, fallback, random);
        }

        if (SignLlmKeys.hasGroqApiKeyConfigured(player)) {
            String seed = buildEventSeedForType(player, type, fallback);
            String calledLlm = tryGenerateGroqResponse(player, seed, playerChatHistory, recentSignTexts, random);
            if (calledLlm != null && !calledLlm.isBlank() && !isResponseTooCloseToRecent(player, calledLlm, recentSignTexts)) {
                return calledLlm;
            }
        }
        return ensureContextCompatibleLine(player, fallback, random);
    }

    /**
     * These overloads delegate to SignLlmKeys, so callers in this package reach key storage
     * through this class; the UUID variants scope a key to one player.
     */
    static void setTemporaryGroqApiKey(String apiKey) {
        SignLlmKeys.setTemporaryGroqApiKey(apiKey);
    }

    static void clearTemporaryGroqApiKey() {
        SignLlmKeys.clearTemporaryGroqApiKey();
    }

    static void setTemporaryGroqApiKey(UUID playerId, String apiKey) {
        SignLlmKeys.setTemporaryGroqApiKey(playerId, apiKey);
    }

    static void clearTemporaryGroqApiKey(UUID playerId) {
        SignLlmKeys.clearTemporaryGroqApiKey(playerId);
    }

    static boolean hasGroqApiKeyConfigured() {
        return SignLlmKeys.hasGroqApiKeyConfigured();
    }

    static boolean hasGroqApiKeyConfigured(ServerPlayer player) {
        return SignLlmKeys.hasGroqApiKeyConfigured(player);
    }

    /**
     * Human-readable form of the status token, formatted by SignTelemetry; statusToken returns the
     * raw token.
     */
    static String statusLine() {
        return SignTelemetry.formatLlmStatus(lastLlmStatus);
    }

    static String statusToken() {
        return lastLlmStatus;
    }

    /**
     * Reports the active lock for debugging; reading it also evicts an expired lock, and the
     * remaining time is clamped at zero so a lock that ends mid-call never shows a negative value.
     */
    static String topicLockDebugStatus(ServerPlayer player, long nowMs) {
        PlannerTopicLock topicLock = getActivePlannerTopicLock(player, nowMs);
        if (topicLock == null) {
            return "none";
        }
        return SignListeningDebugView.topicLock(
            topicLock.topic,
            topicLock.strategy.name().toLowerCase(Locale.ROOT),
            topicLock.confidence,
            Math.max(0L, topicLock.lockedUntilMs - nowMs));
    }

    /**
     * Builds the seed prompt for an event sign, e.g. "[event_sign_type=watching]
     * [event_cue=quiet_surveillance_and_doubt] ..."; the "[event_sign_type=" marker is what
     * tryGenerateGroqResponse and buildPromptContext test to switch into event mode.
     */
    static String buildEventSeedForType(ServerPlayer player, SignController.SignType type, String fallback) {
        String escalation = EventDirector.getLlmEscalationContext(player);
        String director = EventDirector.getLlmPlayerStateContext(player);
        String cue = getEventCue(type);
        return "[event_sign_type=" + type.name().toLowerCase(Locale.ROOT)
            + "] [event_cue=" + cue
            + "] [escalation=" + escalation
            + "] [fallback_idea=" + fallback
            + "] [director_state=" + director
            + "] generate a subtle context-aware sign line";
    }

    /**
     * Maps each sign type to a short cue phrase for the seed; any type not listed gets the general
     * pressure cue.
     */
    private static String getEventCue(SignController.SignType type) {
        return switch (type) {
            case CHAT_RESPONSE -> "reply_to_latest_or_state_if_chat_stale";
            case FOURTH_WALL -> "subtle_reality_slip_not_loud";
            case WATCHING -> "quiet_surveillance_and_doubt";
            case IDENTITY_CRISIS -> "identity_uncertainty_and_social_mistrust";
            case LOCATION_AWARE -> "place_awareness_without_coordinates_dump";
            case CAVE_WARNING -> "depth_and_return_path_tension";
            case CRAFTING_AWARE -> "tools_progress_and_unease";
            case INVENTORY_AWARE -> "item_attachment_and_loss_anxiety";
            default -> "ambient_psychological_pressure";
        };
    }

    /**
     * Synchronous event-path generator: asks the planner for a decision, then makes at most two
     * generation attempts. A failed check on the first attempt records its reason and retries with
     * that reason added to both prompts; a failed check on the second attempt sets a "rejected:"
     * status and returns null. Checks run in order: blank, sanitize, relevance or genericness,
     * impersonation guard, conversational quality, then the critic.
     */
    private static String tryGenerateGroqResponse(
        ServerPlayer player,
        String message,
        Map<UUID, List<SignController.ChatMessage>> playerChatHistory,
        Map<UUID, Deque<String>> recentSignTexts,
        Random random
    ) {
        String apiKey = SignLlmKeys.getGroqApiKey();
        if (apiKey == null || apiKey.isBlank()) {
            lastLlmStatus = "disabled:no_api_key";
            return null;
        }

        try {
            // Event seeds are recognised by the marker text; they skip the relevance, quality,
            // topic-drift and nearby checks that only make sense for a real player message.
            boolean eventSeedPrompt = message != null && message.contains("[event_sign_type=");
            PlannerTopicLock activeLock = getActivePlannerTopicLock(player, System.currentTimeMillis());
            // For a real message that moves off the locked topic, the lock is dropped before
            // planning so neither the planner nor the prompt is steered back to the old subject.
            if (!eventSeedPrompt && activeLock != null && !AlexMind.continuesTopic(message, activeLock.topic)) {
                plannerTopicLockByPlayer.remove(player.m_20148_());
                activeLock = null;
            }

            // The planner runs before generation because its strategy feeds the system prompt and
            // its topic feeds the critic's topic-drift check.
            PlannerDecision decision = planGroqDecision(player, message, apiKey, playerChatHistory);
            String retryReason = null;

            // Attempt 0 uses temperature 0.72 and attempt 1 lowers it to 0.60; both are capped at
            // 42 tokens, enough for the eight-word limit stated in the prompt.
            for (int attempt = 0; attempt < 2; attempt++) {
                String candidate = requestGroqContent(
                    apiKey,
                    buildResponseSystemPrompt(decision, eventSeedPrompt, retryReason),
                    buildPromptContext(player, message, decision, retryReason, activeLock, playerChatHistory, random),
                    attempt == 0 ? 0.72 : 0.60,
                    42,
                    "response");

                if (candidate == null || candidate.isBlank()) {
                    if (attempt == 0) {
                        retryReason = "empty_candidate";
                        SignTelemetry.recordCriticRetry();
                        continue;
                    }
                    lastLlmStatus = "rejected:empty_candidate";
                    SignTelemetry.recordCriticRejected();
                    return null;
                }

                // A null result means the sanitizer could not turn the candidate into a usable
                // sign line.
                String sanitized = SignTextQuality.sanitizeLlmResponse(candidate);
                if (sanitized == null) {
                    if (attempt == 0) {
                        retryReason = "sanitize";
                        SignTelemetry.recordCriticRetry();
                        continue;
                    }
                    lastLlmStatus = "rejected:sanitize";
                    SignTelemetry.recordCriticRejected();
                    return null;
                }

                // Player messages must be relevant to what was said; event seeds have no message
                // to match, so they are instead rejected only when very generic.
                if (!eventSeedPrompt) {
                    if (!isLlmResponseRelevant(message, sanitized)) {
                        if (attempt == 0) {
                            retryReason = "relevance";
                            SignTelemetry.recordCriticRetry();
                            continue;
                        }
                        lastLlmStatus = "rejected:relevance";
                        SignTelemetry.recordCriticRejected();
                        return null;
                    }
                } else if (SignTextQuality.isVeryGenericResponse(sanitized)) {
                    if (attempt == 0) {
                        retryReason = "event_generic";
                        SignTelemetry.recordCriticRetry();
                        continue;
                    }
                    lastLlmStatus = "rejected:event_generic";
                    SignTelemetry.recordCriticRejected();
                    return null;
                }

                // May replace the reply with one of the guard's fixed lines, so the checks that
                // follow run on the replacement.
                sanitized = applyImpersonationGuard(player, message, sanitized, random);
                if (sanitized == null || sanitized.isBlank()) {
                    if (attempt == 0) {
                        retryReason = "impersonation_guard";
                        SignTelemetry.recordCriticRetry();
                        continue;
                    }
                    lastLlmStatus = "rejected:impersonation_guard";
                    SignTelemetry.recordCriticRejected();
                    return null;
                }

                if (!eventSeedPrompt && SignTextQuality.isLowQualityConversationalReply(message, sanitized)) {
                    if (attempt == 0) {
                        retryReason = "quality";
                        SignTelemetry.recordCriticRetry();
                        continue;
                    }
                    lastLlmStatus = "rejected:quality";
                    SignTelemetry.recordCriticRejected();
                    return null;
                }

                // The critic returns a short reason string such as "echo_copy" or "topic_drift",
                // or null when the line passes.
                String criticIssue = evaluateCriticIssue(
                    player,
                    message,
                    sanitized,
                    decision,
                    activeLock,
                    eventSeedPrompt,
                    playerChatHistory,
                    recentSignTexts);
                if (criticIssue != null) {
                    if (attempt == 0) {
                        retryReason = criticIssue;
                        SignTelemetry.recordCriticRetry();
                        continue;
                    }
                    lastLlmStatus = "rejected:critic:" + criticIssue;
                    SignTelemetry.recordCriticRejected();
                    return null;
                }

                // State changes happen only on acceptance: the topic lock (event seeds only), the
                // question record that later drives repeat detection, and telemetry.
                updatePlannerTopicLock(player, decision, System.currentTimeMillis(), random, eventSeedPrompt);
                recordQuestionAndResponse(player, message, sanitized);
                SignTelemetry.recordPlannerAccepted();
                lastLlmStatus = "ok";
                return sanitized;
            }

            SignTelemetry.recordPlannerFallback();
            lastLlmStatus = "planner_exhausted";
            return null;
        } catch (Exception e) {
            lastLlmStatus = "exception:" + e.getClass().getSimpleName();
            SignTelemetry.recordPlannerFallback();
            return null;
        }
    }

    /**
     * Blocks the calling thread for up to the 12-second request timeout and never sets a
     * response_format; every failure, HTTP or parse, comes back as null with the status token
     * naming the phase.
     */
    private static String requestGroqContent(String apiKey, String systemPrompt, String userPrompt, double temperature, int maxTokens, String phaseTag) {
        long requestId = GROQ_REQUEST_SEQUENCE.incrementAndGet();
        try {
            JsonObject body = buildGroqPayload(systemPrompt, userPrompt, temperature, maxTokens, GroqResponseFormatMode.NONE);
            traceGroqRequest(requestId, phaseTag, GroqResponseFormatMode.NONE, temperature, maxTokens, systemPrompt, userPrompt);

            HttpRequest request = buildGroqRequest(apiKey, body);

            java.net.http.HttpResponse<String> resp = HTTP_CLIENT.send(
                request,
                java.net.http.HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
            );
            return parseGroqResponse(resp, phaseTag, requestId, GroqResponseFormatMode.NONE);
        } catch (Exception error) {
            lastLlmStatus = phaseTag + ":exception:" + error.getClass().getSimpleName();
            traceGroqException(requestId, phaseTag, error);
            return null;
        }
    }

    private static CompletableFuture<String> requestGroqContentAsync(String apiKey, String systemPrompt, String userPrompt, double temperature, int maxTokens, String phaseTag) {
        return requestGroqContentAsync(apiKey, systemPrompt, userPrompt, temperature, maxTokens, phaseTag, GroqResponseFormatMode.NONE);
    }

    /**
     * Errors raised while building the request come back as an already-completed null future,
     * which the grounded caller treats as an empty reply; errors after sending, including the
     * orTimeout TimeoutException, surface as an exceptional completion handled by the caller.
     */
    private static CompletableFuture<String> requestGroqContentAsync(String apiKey, String systemPrompt, String userPrompt, double temperature, int maxTokens, String phaseTag, GroqResponseFormatMode responseFormatMode) {
        long requestId = GROQ_REQUEST_SEQUENCE.incrementAndGet();
        try {
            JsonObject body = buildGroqPayload(systemPrompt, userPrompt, temperature, maxTokens, responseFormatMode);
            traceGroqRequest(requestId, phaseTag, responseFormatMode, temperature, maxTokens, systemPrompt, userPrompt);

            HttpRequest request = buildGroqRequest(apiKey, body);

            return HTTP_CLIENT.sendAsync(
                    request,
                    java.net.http.HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
                )
                .orTimeout(GROQ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .thenApply(resp -> parseGroqResponse(resp, phaseTag, requestId, responseFormatMode));
        } catch (Exception error) {
            lastLlmStatus = phaseTag + ":exception:" + error.getClass().getSimpleName();
            traceGroqException(requestId, phaseTag, error);
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Assembles a two-message chat body (system, then user) with temperature and token settings;
     * null prompts are sent as empty strings.
     */
    private static JsonObject buildGroqPayload(String systemPrompt, String userPrompt, double temperature, int maxTokens, GroqResponseFormatMode responseFormatMode) {
        JsonObject body = new JsonObject();
        // Tells GroqChatModelSettings whether a structured response_format is attached, so model
        // controls and the token budget can be adjusted for it.
        GroqChatModelSettings.addModelControls(body, responseFormatMode != GroqResponseFormatMode.NONE);
        body.addProperty("temperature", temperature);
        body.addProperty("max_tokens", GroqChatModelSettings.adjustedMaxTokens(
            maxTokens,
            responseFormatMode != GroqResponseFormatMode.NONE));
        addResponseFormat(body, responseFormatMode);

        JsonArray messages = new JsonArray();
        JsonObject systemMessage = new JsonObject();
        systemMessage.addProperty("role", "system");
        systemMessage.addProperty("content", systemPrompt == null ? "" : systemPrompt);
        messages.add(systemMessage);

        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.addProperty("content", userPrompt == null ? "" : userPrompt);
        messages.add(userMessage);

        body.add("messages", messages);
        return body;
    }

    /**
     * Sends the key as a Bearer token; a null body is posted as an empty JSON object.
     */
    private static HttpRequest buildGroqRequest(String apiKey, JsonObject body) {
        return HttpRequest.newBuilder()
            .uri(URI.create(GROQ_ENDPOINT))
            .timeout(Duration.ofSeconds(GROQ_TIMEOUT_SECONDS))
            .header("Authorization", "Bearer " + (apiKey == null ? "" : apiKey))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body == null ? "{}" : body.toString(), StandardCharsets.UTF_8))
            .build();
    }

    /**
     * Adds nothing for NONE or null; JSON_SCHEMA_STRICT attaches the full named schema with strict
     * set to true, and any other mode asks for a plain JSON object.
     */
    private static void addResponseFormat(JsonObject body, GroqResponseFormatMode responseFormatMode) {
        if (body == null || responseFormatMode == null || responseFormatMode == GroqResponseFormatMode.NONE) {
            return;
        }
        JsonObject responseFormat = new JsonObject();
        if (responseFormatMode == GroqResponseFormatMode.JSON_SCHEMA_STRICT) {
            responseFormat.addProperty("type", "json_schema");
            JsonObject jsonSchema = new JsonObject();
            jsonSchema.addProperty("name", "alex_sign_response");
            jsonSchema.addProperty("strict", true);
            jsonSchema.add("schema", groundedResponseJsonSchema());
            responseFormat.add("json_schema", jsonSchema);
        } else {
            responseFormat.addProperty("type", "json_object");
        }
        body.add("response_format", responseFormat);
    }

    /**
     * The grounded path never uses NONE; it picks between the two JSON modes based on the
     * configured model id.
     */
    private static GroqResponseFormatMode groundedResponseFormatMode() {
        return supportsStrictJsonSchema(GroqChatModelSettings.modelId())
            ? GroqResponseFormatMode.JSON_SCHEMA_STRICT
            : GroqResponseFormatMode.JSON_OBJECT;
    }

    private static boolean supportsStrictJsonSchema(String model) {
        return GroqChatModelSettings.supportsStrictJsonSchema(model);
    }

    /**
     * Describes the grounded reply: action limited to REPLY or SILENCE, plus anchor, move and line
     * strings, all four required and no other keys allowed.
     */
    private static JsonObject groundedResponseJsonSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        JsonObject properties = new JsonObject();
        JsonObject action = new JsonObject();
        action.addProperty("type", "string");
        JsonArray actionEnum = new JsonArray();
        actionEnum.add("REPLY");
        actionEnum.add("SILENCE");
        action.add("enum", actionEnum);
        properties.add("action", action);
        JsonObject stringField = new JsonObject();
        stringField.addProperty("type", "string");
        // Each property gets its own copy of the string-type object instead of one instance shared
        // by three parents.
        properties.add("anchor", stringField.deepCopy());
        properties.add("move", stringField.deepCopy());
        properties.add("line", stringField.deepCopy());
        schema.add("properties", properties);
        JsonArray required = new JsonArray();
        required.add("action");
        required.add("anchor");
        required.add("move");
        required.add("line");
        schema.add("required", required);
        schema.addProperty("additionalProperties", false);
        return schema;
    }

    /**
     * Walks the response shape step by step (HTTP status, root object, non-empty choices, first
     * choice object, message object, string content) and returns the content or null. Each failure
     * sets a distinct status token and logs the stage that failed.
     */
    private static String parseGroqResponse(java.net.http.HttpResponse<String> resp, String phaseTag, long requestId, GroqResponseFormatMode responseFormatMode) {
        // A null response is reported as status -1 and "none" so the same logging path handles it.
        int status = resp == null ? -1 : resp.statusCode();
        String body = resp == null || resp.body() == null ? "" : resp.body();
        if (resp == null || status < 200 || status >= 300) {
            lastLlmStatus = phaseTag + ":http_error:" + (resp == null ? "none" : status);
            if (resp != null) {
                // Only real HTTP responses are reported to ApiServiceHealth; a missing response is
                // not counted as a service failure.
                ApiServiceHealth.recordGroqHttpFailure(status, body, phaseTag);
            }
            AlexHorrorMod.LOGGER.warn(TEMP_DEBUG_LOGS
                ? "[GroqDebug] requestId={} phase={} stage=http status={} responseFormat={} bodyChars={} body='{}'"
                : "LLM Groq call returned non-2xx status={} body_chars={}",
                requestId,
                phaseTag,
                resp == null ? "none" : status,
                responseFormatMode == null ? "none" : responseFormatMode.traceName(),
                body.length(),
                TEMP_DEBUG_LOGS ? truncateMessage(body, 500) : "");
            return null;
        }

        // Success is recorded as soon as the status is 2xx, before the body is parsed, so a
        // well-formed HTTP reply with an unusable body still counts as healthy.
        ApiServiceHealth.recordGroqSuccess();
        try {
            JsonElement rootElement = JsonParser.parseString(body);
            if (rootElement == null || !rootElement.isJsonObject()) {
                lastLlmStatus = phaseTag + ":parse_error:root_not_object";
                AlexHorrorMod.LOGGER.warn(TEMP_DEBUG_LOGS
                    ? "[GroqDebug] requestId={} phase={} stage=parse_root status={} responseFormat={} rootType={} bodyChars={} body='{}'"
                    : "LLM Groq parse issue: response root is not a JSON object",
                    requestId,
                    phaseTag,
                    status,
                    responseFormatMode == null ? "none" : responseFormatMode.traceName(),
                    rootElement == null ? "null" : rootElement.getClass().getSimpleName(),
                    body.length(),
                    TEMP_DEBUG_LOGS ? truncateMessage(body, 500) : "");
                return null;
            }
            JsonObject root = rootElement.getAsJsonObject();

            JsonElement choicesElement = root.get("choices");
            if (choicesElement == null || !choicesElement.isJsonArray() || choicesElement.getAsJsonArray().isEmpty()) {
                lastLlmStatus = phaseTag + ":empty_choices";
                AlexHorrorMod.LOGGER.warn(TEMP_DEBUG_LOGS
                    ? "[GroqDebug] requestId={} phase={} stage=choices status={} responseFormat={} choicesPresent={} choicesType={} bodyChars={} body='{}'"
                    : "LLM Groq parse issue: choices missing or empty",
                    requestId,
                    phaseTag,
                    status,
                    responseFormatMode == null ? "none" : responseFormatMode.traceName(),
                    choicesElement != null,
                    choicesElement == null ? "none" : choicesElement.getClass().getSimpleName(),
                    body.length(),
                    TEMP_DEBUG_LOGS ? truncateMessage(body, 500) : "");
                return null;
            }

            JsonArray choices = choicesElement.getAsJsonArray();
            JsonElement firstChoiceElement = choices.get(0);
            if (firstChoiceElement == null || !firstChoiceElement.isJsonObject()) {
                lastLlmStatus = phaseTag + ":parse_error:first_choice_not_object";
                AlexHorrorMod.LOGGER.warn(TEMP_DEBUG_LOGS
                    ? "[GroqDebug] requestId={} phase={} stage=first_choice status={} responseFormat={} choiceCount={} firstChoiceType={}"
                    : "LLM Groq parse issue: first choice is not a JSON object",
                    requestId,
                    phaseTag,
                    status,
                    responseFormatMode == null ? "none" : responseFormatMode.traceName(),
                    choices.size(),
                    firstChoiceElement == null ? "null" : firstChoiceElement.getClass().getSimpleName());
                return null;
            }
            JsonObject firstChoice = firstChoiceElement.getAsJsonObject();
            // Optional; when absent it shows as "none" in status tokens, e.g.
            // "response:missing_message:finish=none".
            String finishReason = safeOptionalStringMember(firstChoice, "finish_reason");

            JsonElement messageElement = firstChoice.get("message");
            if (messageElement == null || !messageElement.isJsonObject()) {
                lastLlmStatus = phaseTag + ":missing_message:finish=" + (finishReason.isBlank() ? "none" : finishReason);
                AlexHorrorMod.LOGGER.warn(TEMP_DEBUG_LOGS
                    ? "[GroqDebug] requestId={} phase={} stage=message status={} responseFormat={} choiceCount={} finishReason={} messagePresent={} messageType={}"
                    : "LLM Groq parse issue: first choice message is missing",
                    requestId,
                    phaseTag,
                    status,
                    responseFormatMode == null ? "none" : responseFormatMode.traceName(),
                    choices.size(),
                    finishReason.isBlank() ? "none" : finishReason,
                    messageElement != null,
                    messageElement == null ? "none" : messageElement.getClass().getSimpleName());
                return null;
            }
            JsonObject message = messageElement.getAsJsonObject();

            JsonElement contentElement = message.get("content");
            // Content must be present, non-null and a JSON string; a number or object is treated
            // the same as missing.
            boolean contentPresent = contentElement != null && !contentElement.isJsonNull();
            boolean contentIsString = contentPresent && contentElement.isJsonPrimitive() && contentElement.getAsJsonPrimitive().isString();
            String content = contentIsString ? contentElement.getAsString() : "";
            int contentChars = content.length();
            // Refusal and reasoning are read only to report their presence and length in the log.
            String refusal = safeOptionalStringMember(message, "refusal");
            String reasoning = safeOptionalStringMember(message, "reasoning");
            if (!contentPresent || !contentIsString) {
                lastLlmStatus = phaseTag + ":missing_or_non_string_content:finish=" + (finishReason.isBlank() ? "none" : finishReason);
                AlexHorrorMod.LOGGER.warn(TEMP_DEBUG_LOGS
                    ? "[GroqDebug] requestId={} phase={} stage=content_shape status={} responseFormat={} choiceCount={} finishReason={} contentPresent={} contentType={} refusalPresent={} reasoningChars={}"
                    : "LLM Groq parse issue: message.content is missing or not a string (finish_reason={})",
                    requestId,
                    phaseTag,
                    status,
                    responseFormatMode == null ? "none" : responseFormatMode.traceName(),
                    choices.size(),
                    finishReason.isBlank() ? "none" : finishReason,
                    contentPresent,
                    contentElement == null ? "none" : contentElement.getClass().getSimpleName(),
                    !refusal.isBlank(),
                    reasoning.length());
                return null;
            }

            // Blank content is still returned (as the empty or whitespace string), and callers
            // treat it as an empty candidate; the status records the character count, e.g.
            // "planner:content_received:finish=stop:chars=87".
            String outcome = content.isBlank() ? "empty_content" : "content_received";
            lastLlmStatus = phaseTag + ":" + outcome + ":finish=" + (finishReason.isBlank() ? "none" : finishReason) + ":chars=" + contentChars;
            AlexHorrorMod.LOGGER.info(TEMP_DEBUG_LOGS
                ? "[GroqDebug] requestId={} phase={} stage=response_parsed status={} responseFormat={} choiceCount={} finishReason={} contentPresent=true contentChars={} refusalPresent={} reasoningChars={} content='{}'"
                : "LLM Groq parsed phase={} finish_reason={} content_chars={}",
                requestId,
                phaseTag,
                status,
                responseFormatMode == null ? "none" : responseFormatMode.traceName(),
                choices.size(),
                finishReason.isBlank() ? "none" : finishReason,
                contentChars,
                !refusal.isBlank(),
                reasoning.length(),
                TEMP_DEBUG_LOGS ? truncateMessage(content, 240) : "");
            return content;
        } catch (Exception e) {
            lastLlmStatus = phaseTag + ":parse_exception:" + e.getClass().getSimpleName();
            AlexHorrorMod.LOGGER.warn(TEMP_DEBUG_LOGS
                ? "[GroqDebug] requestId={} phase={} stage=parse_exception status={} responseFormat={} error={} bodyChars={} body='{}'"
                : "LLM Groq parse exception: {}",
                requestId,
                phaseTag,
                status,
                responseFormatMode == null ? "none" : responseFormatMode.traceName(),
                String.valueOf(e),
                body.length(),
                TEMP_DEBUG_LOGS ? truncateMessage(body, 500) : "");
            return null;
        }
    }

    /**
     * Logs the effective token budget after adjustment, not the base value the caller passed.
     */
    private static void traceGroqRequest(long requestId, String phaseTag, GroqResponseFormatMode responseFormatMode, double temperature, int baseMaxTokens, String systemPrompt, String userPrompt) {
        AlexHorrorMod.LOGGER.info(TEMP_DEBUG_LOGS
            ? "[GroqDebug] requestId={} phase={} stage=request_queued model={} responseFormat={} temperature={} maxTokens={} systemPromptChars={} userPromptChars={}"
            : "LLM Groq request queued phase={}",
            requestId,
            phaseTag,
            GroqChatModelSettings.modelId(),
            responseFormatMode == null ? "none" : responseFormatMode.traceName(),
            String.format(Locale.ROOT, "%.2f", temperature),
            GroqChatModelSettings.adjustedMaxTokens(baseMaxTokens, responseFormatMode != null && responseFormatMode != GroqResponseFormatMode.NONE),
            systemPrompt == null ? 0 : systemPrompt.length(),
            userPrompt == null ? 0 : userPrompt.length());
    }

    private static void traceGroqException(long requestId, String phaseTag, Throwable error) {
        Throwable root = unwrapCompletionError(error);
        AlexHorrorMod.LOGGER.warn(TEMP_DEBUG_LOGS
            ? "[GroqDebug] requestId={} phase={} stage=request_exception errorType={} message='{}'"
            : "LLM Groq request failed before parsing: {}",
            requestId,
            phaseTag,
            root == null ? "unknown" : root.getClass().getSimpleName(),
            root == null ? "" : truncateMessage(String.valueOf(root.getMessage()), 240));
    }

    /**
     * Follows the cause chain only through wrappers whose simple class name is CompletionException
     * or ExecutionException. For example, CompletionException wrapping a timeout exception yields
     * the timeout exception, while a RuntimeException wrapping an IOException stays the
     * RuntimeException.
     */
    private static Throwable unwrapCompletionError(Throwable error) {
        Throwable current = error;
        while (current != null && current.getCause() != null) {
            if (!current.getClass().getSimpleName().equals("CompletionException")
                && !current.getClass().getSimpleName().equals("ExecutionException")) {
                break;
            }
            current = current.getCause();
        }
        return current;
    }

    /**
     * Builds the user prompt for the event path from AlexMind's response context: who is watched,
     * what they said or that they said nothing, the event cue, a recalled fact, the active event
     * pressure, the locked topic (event seeds only), the tone, the repeat directive, the retry
     * reason and a length instruction.
     */
    private static String buildPromptContext(
        ServerPlayer player,
        String message,
        PlannerDecision decision,
        String retryReason,
        PlannerTopicLock activeLock,
        Map<UUID, List<SignController.ChatMessage>> playerChatHistory,
        Random random
    ) {
        boolean eventSeed = message != null && message.contains("[event_sign_type=");

        AlexMind.ResponseContext responseContext = AlexMind.responseContext(player, message, eventSeed);
        String playerName = player.m_7755_().getString();
        // "..." is a sentinel for no recent input; the branch below tests for it to choose the
        // "not said anything" wording.
        String lastMessage = responseContext.latestInput().isBlank() ? "..." : truncateMessage(responseContext.latestInput(), 120);

        // Tone is judged on the lowercased, truncated latest input, not on the full message.
        ToneBand toneBand = resolveToneBand(player, lastMessage.toLowerCase(Locale.ROOT), random);
        String toneDirective = buildToneDirective(toneBand);
        String lockTopic = activeLock == null ? "none" : activeLock.topic;
        String retryDirective = retryReason == null || retryReason.isBlank() ? "none" : retryReason;

        StringBuilder ctx = new StringBuilder();
        ctx.append("You have been watching ").append(playerName).append(".\n");
        if (!lastMessage.equals("...")) {
            if (responseContext.source().equals("voice")) {
                ctx.append("They spoke out loud just now: \"").append(lastMessage).append("\"\n");
            } else {
                ctx.append("They wrote: \"").append(lastMessage).append("\"\n");
            }
        } else {
            ctx.append("They have not said anything recently.\n");
        }
        // The whole seed, newlines flattened, is capped at 220 characters so long director state
        // does not swamp the prompt.
        if (eventSeed) {
            ctx.append("Scheduled Event cue: ").append(truncateMessage(message.replace('\n', ' ').trim(), 220)).append("\n");
        }
        if (!responseContext.recalledFact().equals("none")) {
            ctx.append("One fact you can use, if it helps the latest message: ").append(responseContext.recalledFact()).append("\n");
        }
        if (responseContext.activeEvent() && !responseContext.currentPressure().equals("none")) {
            ctx.append("An earned Event is active: ").append(responseContext.currentPressure()).append("\n");
        }
        if (eventSeed && !lockTopic.equals("none")) {
            ctx.append("You have been watching them around: ").append(lockTopic).append("\n");
        }

        ctx.append("Your state: ").append(toneDirective).append("\n");

        // Receives the truncated display text, so the repeat match is made on at most the first
        // 120 characters.
        String repeatDirective = getRepeatQuestionDirective(player, lastMessage);
        if (repeatDirective != null) {
            ctx.append(repeatDirective).append("\n");
        }

        if (!retryDirective.equals("none")) {
            ctx.append("Previous attempt failed because: ").append(retryDirective).append(". Write something different.\n");
        }

        // The length range is drawn fresh for each prompt, so a retry may ask for a different
        // length than the first attempt.
        ctx.append(pickResponseLengthInstruction(random)).append(". Plain text only, no quotes, no labels.");
        return ctx.toString();
    }

    /**
     * Chooses the prompt's emotional intensity from escalation stage, isolation within 32 units,
     * forest at night, cave-like surroundings and fear words in the message. SPIKE needs stage 3
     * or higher, isolation, a cue and a 35% roll; URGENT needs stage 2 or higher with a cue, or
     * any voice transcript; everything else is SUBTLE.
     */
    private static ToneBand resolveToneBand(ServerPlayer player, String lowerMessage, Random random) {
        if (player == null) {
            return ToneBand.SUBTLE;
        }
        String escalation = EventDirector.getLlmEscalationContext(player);
        int stage = Math.max(0, EventDirector.getLlmEscalationStage(player));
        String focus = parseEscalationField(escalation, "focus");

        boolean isolated = EventDirector.isPlayerIsolated(player, 32.0D);
        boolean inForest = isInForest(player);
        boolean atNight = isNight(player);
        // Counts as cave-like either from the player's position or from the escalation focus field
        // mentioning caves or mining.
        boolean caveLike = isInCave(player) || focus.contains("cave") || focus.contains("mining");
        boolean fearCue = isThreatPrompt(lowerMessage);

        if (stage >= 3 && isolated && (fearCue || caveLike || (inForest && atNight)) && random.nextFloat() < 0.35f) {
            return ToneBand.SPIKE;
        }
        if (stage >= 2 && (fearCue || caveLike || (inForest && atNight))) {
            return ToneBand.URGENT;
        }
        // The transcript marker survives lowercasing, so voice input is URGENT even at stage 0.
        boolean voiceInput = lowerMessage.contains("[approved_voice_transcript]");
        if (voiceInput) {
            return ToneBand.URGENT;
        }
        return ToneBand.SUBTLE;
    }

    private static String buildToneDirective(ToneBand toneBand) {
        return switch (toneBand) {
            case SPIKE -> "Something just happened near them that they don't know about yet. They need to feel it immediately.";
            case URGENT -> "You are closer to them than you have been before. There is less time than they think.";
            case SUBTLE -> "There is no rush. You have been here the whole time. They are only starting to notice.";
        };
    }

    /**
     * System prompt for the event path: fixed persona rules, the few-shot examples, the strategy
     * directive, an eight-word cap and, on a retry, the reason the previous line was rejected.
     */
    private static String buildResponseSystemPrompt(PlannerDecision decision, boolean eventSeedPrompt, String retryReason) {
        String strategyDirective = getStrategyDirective(decision == null ? PlannerStrategy.OBSERVE : decision.strategy);
        String retry = retryReason == null || retryReason.isBlank() ? "none" : retryReason;
        return "You are Alex. You have been watching this person for some time. You know things about them they don't realize you know.\n" +
        "Write exactly one thing -- something you would leave behind, or say quietly when they are not looking.\n" +
        "It must be specific to what you know about them right now. It must not explain itself.\n" +
        "Do not announce that you are watching. Do not warn them. Do not comfort them.\n" +
        "It should only make sense coming from you -- because you were there.\n" +
        FEW_SHOT_EXAMPLES +
        "Your current state: " + strategyDirective + "\n" +
        "Output exactly one plain-text line. No more than 8 words. No quotes, no labels, no markdown.\n" +
        (retry.equals("none") ? "" : "Previous attempt rejected for: " + retry + ". Write something that avoids this.\n");
    }

    /**
     * The JSON template embeds the exact anchor the parser will require, so the model is told the
     * only value that passes the anchor check.
     */
    private static String buildGroundedSystemPrompt(SignGroundingBrief brief) {
        return "You are Alex in a Minecraft horror mod.\n"
            + "Return only a valid JSON object: "
            + "{\"action\":\"REPLY\"|\"SILENCE\",\"anchor\":\"" + expectedAnchor(brief) + "\",\"move\":\"one allowed move\",\"line\":\"short sign line\"}.\n"
            + "Write one short in-world sign line only when the supplied grounding is enough.\n"
            + "Use only supplied facts and concepts. Never invent facts.\n"
            + "Communication source is provenance only; do not force every line to mention speaking, typing, reading, or writing.\n"
            + "Do not claim you heard speech unless sourceProvenance is VOICE and sourceAllowedConcepts permits it.\n"
            + "Do not claim you read typing or writing unless the grounding explicitly permits those exact concepts.\n"
            + "For DIRECT_INVOCATION, respond only to the fact that the player deliberately contacted Alex; do not invent an event.\n"
            + "Never reference browser, phone, school, family, real-world information, or unrelated history.\n"
            + "Never pretend omniscience. Never use unrelated memory.\n"
            + "Do not explain the system. Do not monologue. Do not use roleplay actions.\n"
            + "No labels, quotes, markdown, or dialogue tags.\n"
            + "Normally output 2-8 words. Never exceed 10 words.\n"
            + "If grounding is weak, return action SILENCE and an empty line.\n"
            + "Never exceed this threat ceiling: " + brief.threatCeiling().name() + ".";
    }

    /**
     * Lays the brief out as key=value lines the system prompt refers to by name; the brief's list
     * fields must be non-null because String.join does not accept a null collection.
     */
    private static String buildGroundedUserPrompt(ServerPlayer player, SignGroundingBrief brief) {
        String playerName = player == null ? "unknown" : player.m_36316_().getName();
        String event = brief.selectedObservedEvent() == null ? "none" : brief.selectedObservedEvent().eventType().name() + "/" + brief.selectedObservedEvent().observability().name() + " facts=" + brief.selectedObservedEvent().authorizedFacts();
        String scene = brief.scene() == null ? "none" : brief.scene().reason().name();
        String turn = brief.finalizedTurn() == null ? "" : brief.finalizedTurn().combinedText();
        return "responseMode=" + brief.responseMode().name() + "\n"
            + "responsePackId=" + (brief.responsePack() == null ? "none" : brief.responsePack().id()) + "\n"
            + "allowedMoves=" + (brief.responsePack() == null ? "none" : String.join(", ", brief.responsePack().allowedMoves())) + "\n"
            + "reasonAllowed=" + brief.reason() + "\n"
            + "sourceProvenance=" + brief.source().name() + "\n"
            + "targetPlayer=" + playerName + "\n"
            + "finalizedTurn=\"" + truncateMessage(turn, 160) + "\"\n"
            + "observedEvent=" + event + "\n"
            + "conversationScene=" + scene + "\n"
            + "allowedFacts=" + String.join("; ", brief.allowedFacts()) + "\n"
            + "allowedConcepts=" + String.join(", ", brief.allowedConcepts()) + "\n"
            + "sourceAllowedConcepts=" + String.join(", ", brief.sourceAllowedConcepts()) + "\n"
            + "forbiddenFacts=" + String.join(", ", brief.forbiddenFacts()) + "\n"
            + "threatCeiling=" + brief.threatCeiling().name() + "\n"
            + "fallbackIds=" + (brief.responsePack() == null ? "none" : String.join(" | ", brief.responsePack().fallbackLines())) + "\n"
            + "groundedFallback=" + (brief.groundedFallback().isBlank() ? "none" : brief.groundedFallback()) + "\n"
            + "Return only the JSON object.";
    }

    /**
     * Counts grounded replies rejected because no JSON object could be found; exposed for tests.
     */
    private static final AtomicLong GROUNDED_NO_JSON_REJECTIONS = new AtomicLong();
    /**
     * Shared sequence that gives each request a unique id so request, response and exception log
     * lines can be matched.
     */
    private static final AtomicLong GROQ_REQUEST_SEQUENCE = new AtomicLong();
    private static volatile GroqResponseFormatMode lastGroundedResponseFormatMode = GroqResponseFormatMode.NONE;

    /**
     * Converts raw model text into a StructuredGroundedResult, accepting only a REPLY whose anchor
     * equals the expected anchor, whose move the response pack permits, and whose line survives
     * sanitizing. Every other outcome is a rejection with a short reason; a non-object JSON value
     * or a non-string member throws inside and becomes "json_parse".
     */
    private static StructuredGroundedResult parseStructuredGroundedResult(String raw, SignGroundingBrief brief) {
        if (raw == null || raw.isBlank()) {
            return StructuredGroundedResult.reject("empty");
        }
        try {
            String json = extractJsonObject(raw);
            if (json.isBlank()) {
                GROUNDED_NO_JSON_REJECTIONS.incrementAndGet();
                return StructuredGroundedResult.reject("no_json");
            }
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // Action is compared uppercased and move lowercased, so "reply" and "Say" still match,
            // but the anchor must match exactly.
            String action = stringMember(root, "action").toUpperCase(Locale.ROOT);
            String anchor = stringMember(root, "anchor");
            String move = stringMember(root, "move").toLowerCase(Locale.ROOT);
            String line = stringMember(root, "line");
            if ("SILENCE".equals(action)) {
                return StructuredGroundedResult.reject("model_silence");
            }
            if (!"REPLY".equals(action)) {
                return StructuredGroundedResult.reject("bad_action");
            }
            String expectedAnchor = expectedAnchor(brief);
            if (!expectedAnchor.equals(anchor)) {
                return StructuredGroundedResult.reject("anchor_mismatch");
            }
            // Without a response pack any move is accepted.
            AlexResponsePack pack = brief.responsePack();
            if (pack != null && !pack.permitsMove(move)) {
                return StructuredGroundedResult.reject("move_not_allowed");
            }
            String sanitized = SignTextQuality.sanitizeLlmResponse(line);
            if (sanitized == null || sanitized.isBlank()) {
                return StructuredGroundedResult.reject("line_sanitize");
            }
            return new StructuredGroundedResult(action, anchor, move, sanitized, true, "accepted");
        } catch (Exception error) {
            return StructuredGroundedResult.reject("json_parse");
        }
    }

    /**
     * Test hooks expose the format choice, the no-JSON counter and the accept decision without
     * opening the private types.
     */
    static String groundedResponseFormatModeForTest() {
        return groundedResponseFormatMode().traceName();
    }

    static long groundedNoJsonRejectionsForTest() {
        return GROUNDED_NO_JSON_REJECTIONS.get();
    }

    static boolean structuredGroundedResultAcceptedForTest(String raw, SignGroundingBrief brief) {
        return parseStructuredGroundedResult(raw, brief).accepted();
    }

    /**
     * Anchor the grounded reply must echo: the selected event's instance id when an event is
     * selected, "invocation" for a direct invocation, otherwise "none".
     */
    private static String expectedAnchor(SignGroundingBrief brief) {
        if (brief == null) {
            return "none";
        }
        ObservedAlexEventContext event = brief.selectedObservedEvent();
        if (event != null) {
            return event.eventInstanceId();
        }
        if (brief.responseMode() == SignResponseMode.DIRECT_INVOCATION) {
            return "invocation";
        }
        return "none";
    }

    private static String firstAllowedMove(SignGroundingBrief brief) {
        if (brief == null || brief.responsePack() == null || brief.responsePack().allowedMoves().isEmpty()) {
            return "reply";
        }
        return brief.responsePack().allowedMoves().stream().sorted().findFirst().orElse("reply");
    }

    /**
     * Returns the greedy first-to-last brace span of the trimmed text, or an empty string when
     * there is no brace pair.
     */
    private static String extractJsonObject(String raw) {
        if (raw == null) {
            return "";
        }
        Matcher matcher = JSON_OBJECT_PATTERN.matcher(raw.trim());
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * Missing or JSON-null members read as empty strings; a nested object or array makes
     * getAsString throw, which the caller catches.
     */
    private static String stringMember(JsonObject root, String key) {
        if (root == null || key == null || !root.has(key) || root.get(key).isJsonNull()) {
            return "";
        }
        return root.get(key).getAsString().trim();
    }

    /**
     * Never throws: any non-string value, including numbers and booleans, reads as an empty
     * string.
     */
    private static String safeOptionalStringMember(JsonObject root, String key) {
        if (root == null || key == null || !root.has(key)) {
            return "";
        }
        JsonElement value = root.get(key);
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            return "";
        }
        return value.getAsString().trim();
    }

    /**
     * Rejections carry action SILENCE and empty fields, so only the reason tells them apart.
     */
    private record StructuredGroundedResult(String action, String anchor, String move, String line, boolean accepted, String reason) {
        static StructuredGroundedResult reject(String reason) {
            return new StructuredGroundedResult("SILENCE", "", "", "", false, reason);
        }
    }

    /**
     * Logs a quality-gate rejection with its pack, event and a line cut to 96 characters; nothing
     * is logged without a brief.
     */
    private static void logQualityReject(ServerPlayer player, SignGroundingBrief brief, String line, String reason) {
        if (brief == null) {
            return;
        }
        AlexHorrorMod.LOGGER.info("[AlexQualityReject] turnId={} player={} responsePack={} event={} line='{}' reason={}",
            brief.requestTurnId(),
            player == null ? "none" : player.m_36316_().getName(),
            brief.responsePack() == null ? "none" : brief.responsePack().id(),
            brief.selectedObservedEvent() == null ? "none"
                : brief.selectedObservedEvent().eventKey() + "/" + brief.selectedObservedEvent().observability(),
            truncateMessage(line == null ? "" : line, 96),
            reason == null ? "rejected" : reason);
    }

    private enum ToneBand {
        SUBTLE,
        URGENT,
        SPIKE
    }

    /**
     * A null strategy gets a slightly shorter observe-style directive than OBSERVE itself.
     */
    private static String getStrategyDirective(PlannerStrategy strategy) {
        if (strategy == null) {
            return "You have been watching. You notice things they miss.";
        }
        return switch (strategy) {
            case OBSERVE ->  "You have been watching for a while. You notice things they miss.";
            case UNDERMINE -> "You already know something is wrong with what they are doing. They don't see it yet.";
            case CORNER -> "The path back is not what it was. You know this. They will find out.";
            case DENY -> "You were here before they decided to come. That was never their choice to make.";
            case PRESSURE -> "Something is happening near them right now that they haven't noticed. You have.";
            case SILENCE -> "You don't need to say much. You just need them to know you were there.";
        };
    }

    private enum PlannerStrategy {
        OBSERVE,
        UNDERMINE,
        CORNER,
        DENY,
        PRESSURE,
        SILENCE;

        /**
         * Case- and space-insensitive; unknown or blank values become OBSERVE, e.g. " Corner "
         * gives CORNER and "hide" gives OBSERVE.
         */
        static PlannerStrategy fromRaw(String raw) {
            if (raw == null || raw.isBlank()) {
                return OBSERVE;
            }
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "undermine" -> UNDERMINE;
                case "corner" -> CORNER;
                case "deny" -> DENY;
                case "pressure" -> PRESSURE;
                case "silence" -> SILENCE;
                default -> OBSERVE;
            };
        }
    }

    /**
     * Normalises planner output on construction: confidence is clamped to 0..1 (1.4 becomes 1.0),
     * blank topic and reason become "none", topic and reason are cut to 48 and 72 characters,
     * urgency defaults to "medium" and is lowercased, and a null strategy becomes OBSERVE.
     */
    private static class PlannerDecision {
        final boolean shouldReply;
        final double confidence;
        final String topic;
        final String urgency;
        final PlannerStrategy strategy;
        final String reason;

        PlannerDecision(boolean shouldReply, double confidence, String topic, String urgency, PlannerStrategy strategy, String reason) {
            this.shouldReply = shouldReply;
            this.confidence = Math.max(0.0, Math.min(1.0, confidence));
            this.topic = topic == null || topic.isBlank() ? "none" : truncateMessage(topic, 48);
            this.urgency = urgency == null || urgency.isBlank() ? "medium" : urgency.toLowerCase(Locale.ROOT);
            this.strategy = strategy == null ? PlannerStrategy.OBSERVE : strategy;
            this.reason = reason == null || reason.isBlank() ? "none" : truncateMessage(reason, 72);
        }

        /**
         * Confidence 0.50 is below the 0.55 lock threshold and the topic is "none", so a fallback
         * decision never creates a topic lock.
         */
        static PlannerDecision fallback() {
            return new PlannerDecision(true, 0.50, "none", "medium", PlannerStrategy.OBSERVE, "planner_fallback");
        }
    }

    /**
     * Remembers a planner topic and strategy until lockedUntilMs; the lock is read back into the
     * next planner prompt and the event prompt.
     */
    private static class PlannerTopicLock {
        final String topic;
        final PlannerStrategy strategy;
        final double confidence;
        final long createdAtMs;
        final long lockedUntilMs;

        PlannerTopicLock(String topic, PlannerStrategy strategy, double confidence, long createdAtMs, long lockedUntilMs) {
            this.topic = topic;
            this.strategy = strategy;
            this.confidence = confidence;
            this.createdAtMs = createdAtMs;
            this.lockedUntilMs = lockedUntilMs;
        }
    }

    /**
     * One nearby player's chat line; createdAtMs orders lines newest first and ageMs is printed in
     * seconds.
     */
    private static class NearbyChatLine {
        final String speaker;
        final String message;
        final long ageMs;
        final double distanceSq;
        final long createdAtMs;

        NearbyChatLine(String speaker, String message, long ageMs, double distanceSq, long createdAtMs) {
            this.speaker = speaker;
            this.message = message;
            this.ageMs = ageMs;
            this.distanceSq = distanceSq;
            this.createdAtMs = createdAtMs;
        }
    }

        /**
         * Makes a blocking planner request and parses its JSON into a decision; when the planner
         * is disabled, the player is null, or the reply is missing or unparsable, the fallback
         * decision is returned.
         */
        private static PlannerDecision planGroqDecision(
            ServerPlayer player,
            String message,
            String apiKey,
            Map<UUID, List<SignController.ChatMessage>> playerChatHistory
        ) {
            if (!LLM_PLANNER_ENABLED || player == null) {
                return PlannerDecision.fallback();
            }

            SignTelemetry.recordPlannerCall();
            // The lock is read again here, after tryGenerateGroqResponse may already have dropped
            // it for a topic change.
            PlannerTopicLock activeLock = getActivePlannerTopicLock(player, System.currentTimeMillis());
            String plannerSystem = "You are a tactical planner for Alex. Return only valid JSON object with keys: " +
                "shouldReply (boolean), confidence (0..1), topic (short phrase), urgency (low|medium|high), " +
                "strategy (observe|undermine|corner|deny|pressure|silence), reason (short). No prose.";

            String plannerUser = buildPlannerPromptContext(player, message, activeLock, playerChatHistory);
            String plannerRaw = requestGroqContent(apiKey, plannerSystem, plannerUser, LLM_PLANNER_TEMPERATURE, LLM_PLANNER_MAX_TOKENS, "planner");
            PlannerDecision parsed = parsePlannerDecision(plannerRaw);

            if (parsed == null) {
                SignTelemetry.recordPlannerFallback();
                return PlannerDecision.fallback();
            }

            debugLog("planner decision player={} shouldReply={} confidence={} strategy={} topic='{}' urgency={} reason={}",
                player.m_36316_().getName(),
                parsed.shouldReply,
                String.format(Locale.ROOT, "%.2f", parsed.confidence),
                parsed.strategy,
                truncateMessage(parsed.topic, 48),
                parsed.urgency,
                truncateMessage(parsed.reason, 60));
            return parsed;
        }

        /**
         * Feeds the planner the latest message, up to 8 recent messages from this player, nearby
         * players' chat, director and escalation state, and the active lock with its remaining
         * time.
         */
        private static String buildPlannerPromptContext(
            ServerPlayer player,
            String message,
            PlannerTopicLock activeLock,
            Map<UUID, List<SignController.ChatMessage>> playerChatHistory
        ) {
            String latest = message == null || message.isBlank() ? "none" : truncateMessage(message.replace('\n', ' ').trim(), 120);
            String recent = getRecentChatContext(player, 8, playerChatHistory);
            String nearby = getNearbyConversationContext(
                player,
                NEARBY_CONTEXT_MAX_LINES,
                NEARBY_CONTEXT_MAX_AGE_MS,
                NEARBY_CONTEXT_RADIUS_SQ,
                playerChatHistory);
            String director = EventDirector.getLlmPlayerStateContext(player);
            String escalation = EventDirector.getLlmEscalationContext(player);
            String lock = activeLock == null
                ? "none"
                : "topic=" + activeLock.topic + ", strategy=" + activeLock.strategy.name().toLowerCase(Locale.ROOT)
                    + ", confidence=" + String.format(Locale.ROOT, "%.2f", activeLock.confidence)
                    + ", remainingMs=" + Math.max(0L, activeLock.lockedUntilMs - System.currentTimeMillis());
            return "Latest message: " + latest + "\n"
                + "Recent player chat: " + recent + "\n"
                + "Nearby conversation: " + nearby + "\n"
                + "Director state: " + director + "\n"
                + "Escalation: " + escalation + "\n"
                + "Active topic lock: " + lock + "\n"
                + "Choose one strategy that is most intentional right now and provide JSON only.";
        }

        /**
         * Missing keys take defaults (shouldReply true, confidence 0.5, strategy observe); any
         * type mismatch or parse error returns null so the caller uses the fallback decision.
         */
        private static PlannerDecision parsePlannerDecision(String raw) {
            if (raw == null || raw.isBlank()) {
                return null;
            }
            String json = extractFirstJsonObject(raw);
            if (json == null || json.isBlank()) {
                return null;
            }
            try {
                JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
                boolean shouldReply = !obj.has("shouldReply") || obj.get("shouldReply").getAsBoolean();
                double confidence = obj.has("confidence") ? obj.get("confidence").getAsDouble() : 0.5;
                String topic = obj.has("topic") ? obj.get("topic").getAsString() : "none";
                String urgency = obj.has("urgency") ? obj.get("urgency").getAsString() : "medium";
                String strategyRaw = obj.has("strategy") ? obj.get("strategy").getAsString() : "observe";
                String reason = obj.has("reason") ? obj.get("reason").getAsString() : "none";

                return new PlannerDecision(shouldReply, confidence, topic, urgency, PlannerStrategy.fromRaw(strategyRaw), reason);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Handles a reply wrapped in a ``` fence by taking the first '{' to the last '}', then
         * falls back to the greedy regex.
         */
        private static String extractFirstJsonObject(String raw) {
            if (raw == null) {
                return null;
            }
            String trimmed = raw.trim();
            if (trimmed.startsWith("```")) {
                int firstBrace = trimmed.indexOf('{');
                int lastBrace = trimmed.lastIndexOf('}');
                if (firstBrace >= 0 && lastBrace > firstBrace) {
                    return trimmed.substring(firstBrace, lastBrace + 1);
                }
            }
            Matcher matcher = JSON_OBJECT_PATTERN.matcher(trimmed);
            if (matcher.find()) {
                return matcher.group();
            }
            if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                return trimmed;
            }
            return null;
        }

        /**
         * Returns the player's lock while it is live; at or after its end time (lockedUntilMs <=
         * now) the lock is removed and null returned.
         */
        private static PlannerTopicLock getActivePlannerTopicLock(ServerPlayer player, long nowMs) {
            if (player == null) {
                return null;
            }
            PlannerTopicLock lock = plannerTopicLockByPlayer.get(player.m_20148_());
            if (lock == null) {
                return null;
            }
            if (lock.lockedUntilMs <= nowMs) {
                plannerTopicLockByPlayer.remove(player.m_20148_());
                return null;
            }
            return lock;
        }

        /**
         * Creates a lock only for event seeds with a decision that wants to reply, is not SILENCE,
         * has confidence of at least 0.55 and names a real topic; a new lock replaces any existing
         * one.
         */
        private static void updatePlannerTopicLock(ServerPlayer player, PlannerDecision decision, long nowMs, Random random, boolean eventSeedPrompt) {
            if (player == null || decision == null) {
                return;
            }
            if (!eventSeedPrompt) {
                return;
            }
            if (!decision.shouldReply) {
                return;
            }
            if (decision.strategy == PlannerStrategy.SILENCE) {
                return;
            }
            if (decision.confidence < TOPIC_LOCK_MIN_CONFIDENCE) {
                return;
            }
            String topic = decision.topic == null ? "none" : decision.topic.trim();
            if (topic.isBlank() || "none".equalsIgnoreCase(topic)) {
                return;
            }

            // TTL = 45000 + nextDouble * 65000; with 0.5 that is 77500 ms, high urgency adds 10000
            // for 87500, and with 0.9 plus high urgency 113500 is capped to 110000.
            long ttl = TOPIC_LOCK_MIN_MS + (long) (random.nextDouble() * Math.max(1, (TOPIC_LOCK_MAX_MS - TOPIC_LOCK_MIN_MS)));
            if ("high".equalsIgnoreCase(decision.urgency)) {
                ttl = Math.min(TOPIC_LOCK_MAX_MS, ttl + 10_000L);
            }
            PlannerTopicLock lock = new PlannerTopicLock(
                truncateMessage(topic, 48),
                decision.strategy,
                decision.confidence,
                nowMs,
                nowMs + ttl);
            plannerTopicLockByPlayer.put(player.m_20148_(), lock);
            debugLog("planner topic_lock player={} topic='{}' strategy={} confidence={} ttlMs={}",
                player.m_36316_().getName(),
                lock.topic,
                lock.strategy,
                String.format(Locale.ROOT, "%.2f", lock.confidence),
                ttl);
        }

        /**
         * Returns the first reason the line should be rejected, or null. Checks run from cheap to
         * costly: blank, generic, stale template, recent repeat, abstract wording, echoes of the
         * player's message, and, for player messages only, drift from the planner topic and
         * ignoring nearby chat.
         */
        private static String evaluateCriticIssue(
            ServerPlayer player,
            String originalMessage,
            String response,
            PlannerDecision decision,
            PlannerTopicLock activeLock,
            boolean eventSeedPrompt,
            Map<UUID, List<SignController.ChatMessage>> playerChatHistory,
            Map<UUID, Deque<String>> recentSignTexts
        ) {
            if (response == null || response.isBlank()) {
                return "blank";
            }
            if (SignTextQuality.isVeryGenericResponse(response)) {
                return "generic";
            }
            if (SignTextQuality.isStaleTemplateResponse(response)) {
                return "stale_template";
            }
            if (isResponseTooCloseToRecent(player, response, recentSignTexts)) {
                return "recent_repeat";
            }

            String originalNorm = SignTextQuality.normalizeForQuality(originalMessage);
            String responseNorm = SignTextQuality.normalizeForQuality(response);

            if (SignTextQuality.isAbstractLowImpactLine(responseNorm)) {
                return "abstract_low_impact";
            }

            // Echo checks apply only when the original message has content after normalization.
            if (!originalNorm.isBlank()) {
                if (responseNorm.equals(originalNorm)) {
                    return "echo_exact";
                }
                // A reply of three or more words found inside the message is copying, e.g. "where
                // did you go" answered with "did you go".
                if (originalNorm.contains(responseNorm) && SignTextQuality.wordCount(responseNorm) >= 3) {
                    return "echo_copy";
                }

                Set<String> msgKeys = SignTextQuality.extractKeywords(originalNorm);
                Set<String> respKeys = SignTextQuality.extractKeywords(responseNorm);
                if (!msgKeys.isEmpty()) {
                    int overlap = 0;
                    for (String key : msgKeys) {
                        if (respKeys.contains(key)) {
                            overlap++;
                        }
                    }
                    // With 4 message keywords and 4 found in the reply, the ratio is 1.0 (≥ 0.90),
                    // so the reply is an echo if it is no longer than max(3, message word count).
                    double overlapRatio = (double) overlap / Math.max(1, msgKeys.size());
                    if (overlapRatio >= 0.90 && SignTextQuality.wordCount(responseNorm) <= Math.max(3, SignTextQuality.wordCount(originalNorm))) {
                        return "echo_overlap";
                    }
                }
            }

            if (!eventSeedPrompt) {
                // The planner topic is preferred; the lock topic is used only when the planner
                // returned "none".
                String topic = decision != null && decision.topic != null && !decision.topic.isBlank() && !"none".equalsIgnoreCase(decision.topic)
                    ? decision.topic
                    : (activeLock == null ? null : activeLock.topic);
                if (topic != null && !topic.isBlank()) {
                    Set<String> topicKeys = SignTextQuality.extractKeywords(topic);
                    if (!topicKeys.isEmpty()) {
                        Set<String> responseKeys = SignTextQuality.extractKeywords(responseNorm);
                        boolean topicHit = false;
                        for (String key : topicKeys) {
                            if (responseKeys.contains(key)) {
                                topicHit = true;
                                break;
                            }
                        }
                        // A single-keyword topic is never enough for drift; with two or more topic
                        // keywords, none of them appearing in the reply is drift.
                        if (!topicHit && topicKeys.size() >= 2) {
                            return "topic_drift";
                        }
                    }
                }
            }

            if (!eventSeedPrompt && player != null) {
                // Uses a tighter window than the planner prompt: 4 lines, 90 seconds, same 72-unit
                // radius.
                String nearby = getNearbyConversationContext(player, 4, 90_000L, 72.0 * 72.0, playerChatHistory);
                if (!"none".equals(nearby)) {
                    Set<String> nearbyKeys = SignTextQuality.extractKeywords(nearby);
                    Set<String> responseKeys = SignTextQuality.extractKeywords(responseNorm);
                    int hits = 0;
                    for (String key : nearbyKeys) {
                        if (responseKeys.contains(key)) {
                            hits++;
                        }
                        if (hits >= 1) {
                            break;
                        }
                    }
                    // When nearby chat exists, a reply of four or more words that shares no
                    // keyword with it is rejected; shorter replies pass.
                    if (hits == 0 && SignTextQuality.wordCount(responseNorm) >= 4) {
                        return "nearby_context_miss";
                    }
                }
            }

            return null;
        }

        /**
         * Delegates to SignTextQuality with this player's recent sign texts, which may be absent
         * from the map.
         */
        private static boolean isResponseTooCloseToRecent(ServerPlayer player, String response, Map<UUID, Deque<String>> recentSignTexts) {
            if (player == null) {
                return false;
            }
            return SignTextQuality.isResponseTooCloseToRecent(recentSignTexts.get(player.m_20148_()), response);
        }

        /**
         * Plain substring tests on already lowercased text, so any word containing one of these
         * stems counts.
         */
        private static boolean isThreatPrompt(String lower) {
            if (lower == null || lower.isBlank()) {
                return false;
            }
            return lower.contains("alone")
                || lower.contains("forest")
                || lower.contains("run")
                || lower.contains("heard")
                || lower.contains("sound")
                || lower.contains("scared")
                || lower.contains("afraid")
                || lower.contains("dark")
                || lower.contains("cave")
                || lower.contains("mine");
        }

        private static String extractMentionedName(String message) {
            if (message == null || message.isBlank()) {
                return null;
            }
            Matcher matcher = NAME_AFTER_COMMA_PATTERN.matcher(message);
            if (matcher.find()) {
                return matcher.group(1);
            }
            return null;
        }

        private static String getSocialContext(ServerPlayer player) {
            MinecraftServer server = player.m_20194_();
            if (server == null) {
                return "solo_unknown";
            }
            List<String> others = new ArrayList<>();
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (p.m_20148_().equals(player.m_20148_())) {
                    continue;
                }
                others.add(p.m_36316_().getName());
                if (others.size() >= 4) {
                    break;
                }
            }
            if (others.isEmpty()) {
                return "solo_session";
            }
            return "multiplayer_with=" + String.join(",", others);
        }

        /**
         * Returns the text before the first comma when it looks like a name (a letter, then 1 to
         * 15 letters, digits or underscores), else the first word under the same rule, else
         * "none"; "Steve, are you there?" gives "Steve".
         */
        private static String extractAddressedName(String text) {
            if (text == null || text.isBlank()) {
                return "none";
            }
            String trimmed = text.trim();
            int comma = trimmed.indexOf(',');
            if (comma > 0) {
                String token = trimmed.substring(0, comma).trim();
                if (token.matches("[A-Za-z][A-Za-z0-9_]{1,15}")) {
                    return token;
                }
            }
            String[] parts = trimmed.split("\\s+");
            if (parts.length > 0 && parts[0].matches("[A-Za-z][A-Za-z0-9_]{1,15}")) {
                return parts[0];
            }
            return "none";
        }

        /**
         * 75% of prompts ask for 2-5 words and 25% for 6-8 words.
         */
        private static String pickResponseLengthInstruction(Random random) {
            return random.nextFloat() < 0.75f
                ? "2-5 words"
                : "6-8 words";
        }

        private static double computeTopicContinuityScore(String latest, String relatedMemory) {
            Set<String> a = SignTextQuality.extractKeywords(latest);
            Set<String> b = SignTextQuality.extractKeywords(relatedMemory);
            if (a.isEmpty() || b.isEmpty()) {
                return 0.0;
            }
            int overlap = 0;
            for (String k : a) {
                if (b.contains(k)) {
                    overlap++;
                }
            }
            return (double) overlap / Math.max(1, a.size());
        }

        /**
         * Takes at most the last count entries and drops blank or low-signal ones, so fewer than
         * count may appear; each kept message is flattened and cut to 40 characters.
         */
        private static String getRecentChatContext(ServerPlayer player, int count, Map<UUID, List<SignController.ChatMessage>> playerChatHistory) {
            List<SignController.ChatMessage> history = playerChatHistory.get(player.m_20148_());
            if (history == null || history.isEmpty()) {
                return "none";
            }
            int start = Math.max(0, history.size() - count);
            List<String> parts = new ArrayList<>();
            for (int i = start; i < history.size(); i++) {
                String msg = history.get(i).message;
                if (msg == null || msg.isBlank() || isLowSignalChatMessage(msg)) {
                    continue;
                }
                parts.add(truncateMessage(msg.replace('\n', ' ').trim(), 40));
            }
            return parts.isEmpty() ? "none" : String.join(" | ", parts);
        }

        /**
         * Collects recent chat from other players sharing the player's m_9236_().m_46472_() key
         * and within radiusSq by squared distance, then lists up to maxLines of it newest first as
         * "name: text (Ns ago)", or "none".
         */
        private static String getNearbyConversationContext(
            ServerPlayer player,
            int maxLines,
            long maxAgeMs,
            double radiusSq,
            Map<UUID, List<SignController.ChatMessage>> playerChatHistory
        ) {
            if (player == null || maxLines <= 0) {
                return "none";
            }
            MinecraftServer server = player.m_20194_();
            if (server == null) {
                return "none";
            }
            long nowMs = System.currentTimeMillis();
            List<NearbyChatLine> all = new ArrayList<>();
            Map<UUID, Integer> perPlayerCount = new HashMap<>();

            for (ServerPlayer other : server.m_6846_().m_11314_()) {
                if (other == null || other.m_20148_().equals(player.m_20148_())) {
                    continue;
                }
                if (!other.m_9236_().m_46472_().equals(player.m_9236_().m_46472_())) {
                    continue;
                }
                double distanceSq = other.m_20280_(player);
                if (distanceSq > radiusSq) {
                    continue;
                }
                List<SignController.ChatMessage> history = playerChatHistory.get(other.m_20148_());
                if (history == null || history.isEmpty()) {
                    continue;
                }

                int taken = 0;
                // Walks each history newest first and stops at the first message older than
                // maxAgeMs, so histories are expected in chronological order.
                for (int i = history.size() - 1; i >= 0; i--) {
                    SignController.ChatMessage msg = history.get(i);
                    if (msg == null || msg.message == null || msg.message.isBlank()) {
                        continue;
                    }
                    long age = Math.max(0L, nowMs - msg.realTimeMs);
                    if (age > maxAgeMs) {
                        break;
                    }
                    if (isLowSignalChatMessage(msg.message)) {
                        continue;
                    }
                    // Capped at NEARBY_CONTEXT_MAX_PER_PLAYER per speaker and at 4 per loop,
                    // whichever is reached first, so one chatty player cannot fill the block.
                    int countForPlayer = perPlayerCount.getOrDefault(other.m_20148_(), 0);
                    if (countForPlayer >= NEARBY_CONTEXT_MAX_PER_PLAYER) {
                        break;
                    }
                    perPlayerCount.put(other.m_20148_(), countForPlayer + 1);
                    all.add(new NearbyChatLine(
                        other.m_36316_().getName(),
                        truncateMessage(msg.message.replace('\n', ' ').trim(), 42),
                        age,
                        distanceSq,
                        msg.realTimeMs));
                    taken++;
                    if (taken >= 4) {
                        break;
                    }
                }
            }

            if (all.isEmpty()) {
                return "none";
            }

            // Sorting across all speakers before applying maxLines keeps the newest lines overall,
            // not the first players iterated.
            all.sort((a, b) -> Long.compare(b.createdAtMs, a.createdAtMs));
            List<String> parts = new ArrayList<>();
            for (NearbyChatLine line : all) {
                if (parts.size() >= maxLines) {
                    break;
                }
                parts.add(line.speaker + ": " + line.message + " (" + (line.ageMs / 1000L) + "s ago)");
            }
            return parts.isEmpty() ? "none" : String.join(" | ", parts);
        }

        /**
         * Flags chat that carries nothing to respond to, after lowercasing and keeping only
         * letters, digits, spaces and '?'. For example "hhhh" repeats one character four times,
         * "lol lol" is pure noise, "ok" is a listed token, and "k?" has only one alphanumeric
         * character; "why?" passes.
         */
        private static boolean isLowSignalChatMessage(String message) {
            if (message == null) {
                return true;
            }
            String normalized = message.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9 ?]", " ")
                .replaceAll("\\s+", " ")
                .trim();
            if (normalized.isBlank()) {
                return true;
            }
            if (normalized.length() < 2) {
                return true;
            }
            // Four or more of the same character and nothing else, e.g. "aaaa" or "????".
            if (normalized.matches("(.)\\1{3,}")) {
                return true;
            }
            if (PURE_NOISE_PATTERN.matcher(normalized).matches()) {
                return true;
            }

            String[] words = normalized.split(" ");
            if (words.length == 1) {
                String token = words[0];
                if (LOW_SIGNAL_CHAT_TOKENS.contains(token)) {
                    return true;
                }
                // Two-character single words such as "hi" count as noise unless they carry a '?'.
                if (token.length() <= 2 && !token.contains("?")) {
                    return true;
                }
            }

            long alnumCount = normalized.chars().filter(Character::isLetterOrDigit).count();
            return alnumCount < 2;
        }

        /**
         * When the prompt appears to address someone other than the player, a reply that starts in
         * the first person, claims to be here, or claims to be that person is usually swapped for
         * a line casting doubt on them. Example: addressed "Steve" and reply "It's me." may become
         * "That's not Steve.".
         */
        private static String applyImpersonationGuard(ServerPlayer player, String promptInput, String response, Random random) {
            if (player == null || response == null || response.isBlank()) {
                return response;
            }
            String addressed = extractAddressedName(promptInput);
            if ("none".equalsIgnoreCase(addressed)) {
                return response;
            }
            String playerName = player.m_36316_().getName();
            // Addressing the player by their own name is not impersonation, so the reply is kept.
            if (addressed.equalsIgnoreCase(playerName)) {
                return response;
            }

            String lower = response.toLowerCase(Locale.ROOT).trim();
            boolean firstPersonStart = FIRST_PERSON_START_PATTERN.matcher(lower).find();
            boolean claimsPresence = lower.contains("i am here")
                || lower.contains("im here")
                || lower.contains("i'm here")
                || lower.equals("here")
                || lower.startsWith("here.");
            boolean directFriendClaim = lower.contains("it's me")
                || lower.contains("its me")
                || lower.contains("i'm " + addressed.toLowerCase(Locale.ROOT));
            boolean highRisk = firstPersonStart || claimsPresence || directFriendClaim;

            if (!highRisk) {
                return response;
            }

            // Keep some personality variety in targeted uncertainty.
            if (random.nextFloat() < 0.15f) {
                return response;
            }

            String[] safer = new String[] {
                addressed + " isn't here.",
                "That's not " + addressed + ".",
                addressed + " sounds different.",
                "You trust " + addressed + " too much.",
                addressed + " isn't your friend."
            };
            return safer[random.nextInt(safer.length)];
        }

        /**
         * Blank messages need no match; questions need at least a two-word, non-generic answer,
         * and other messages only a non-generic one.
         */
        private static boolean isLlmResponseRelevant(String originalMessage, String response) {
        if (originalMessage == null || originalMessage.isBlank()) {
            return true; // Generic signs don't need specific relevance
        }

        if (response == null || response.isBlank()) {
            return false;
        }

        // Questions need at least two words and a non-generic answer
        if (originalMessage.contains("?")) {
            return SignTextQuality.wordCount(response) >= 2 && !SignTextQuality.isVeryGenericResponse(response);
        }

        // General responses should not be too generic
        return !SignTextQuality.isVeryGenericResponse(response);
    }

    /**
     * Returns the line unchanged when it suits the player's surroundings; otherwise a random line
     * from the cave set when the player is underground, or from the surface set.
     */
    private static String ensureContextCompatibleLine(ServerPlayer player, String line, Random random) {
        if (player == null || line == null || line.isBlank()) {
            return line;
        }
        if (isLineContextCompatible(player, line)) {
            return line;
        }
        return isInCave(player)
            ? pickRandom(random, new String[] {
                "Keep the exit in sight",
                "You're not alone down here",
                "They're coming to get you"
            })
            : pickRandom(random, new String[] {
                "I was already here",
                "You feel watched for a reason",
                "You missed something behind you"
            });
    }

    /**
     * Lines without cave words always fit; cave-themed lines fit only when the player is cave-like
     * or has been on the surface for under 2 minutes.
     */
    private static boolean isLineContextCompatible(ServerPlayer player, String line) {
        if (line == null || line.isBlank()) {
            return true;
        }
        String lower = line.toLowerCase(Locale.ROOT);
        boolean caveLexical = false;
        for (String token : CAVE_LINE_KEYWORDS) {
            if (lower.contains(token)) {
                caveLexical = true;
                break;
            }
        }
        if (!caveLexical) {
            return true;
        }

        String escalation = EventDirector.getLlmEscalationContext(player);
        String focus = parseEscalationField(escalation, "focus");
        // A missing or unparsable surfaceMinutes comes back as -1 and is clamped to 0, which
        // counts as freshly surfaced and so allows cave lines.
        long surfaceMinutes = Math.max(0L, parseEscalationLong(escalation, "surfaceMinutes"));
        boolean caveLike = isInCave(player) || focus.contains("cave") || focus.contains("mining");
        return caveLike || surfaceMinutes < 2L;
    }

    private static long getLastChatAgeMs(ServerPlayer player, Map<UUID, List<SignController.ChatMessage>> playerChatHistory) {
        List<SignController.ChatMessage> history = playerChatHistory.get(player.m_20148_());
        if (history == null || history.isEmpty()) {
            return Long.MAX_VALUE;
        }
        SignController.ChatMessage last = history.get(history.size() - 1);
        if (last == null) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, System.currentTimeMillis() - last.realTimeMs);
    }

    /**
     * Reads one key=value field from a bracketed snapshot, ending at the next ',' or ']' or end of
     * text, trimmed and lowercased; "[stage=2, focus=Cave Mining, surfaceMinutes=5]" with key
     * "focus" gives "cave mining".
     */
    private static String parseEscalationField(String snapshot, String key) {
        if (snapshot == null || snapshot.isBlank()) {
            return "";
        }
        String token = key + "=";
        int idx = snapshot.indexOf(token);
        if (idx < 0) {
            return "";
        }
        int start = idx + token.length();
        int end = snapshot.indexOf(',', start);
        if (end < 0) {
            end = snapshot.indexOf(']', start);
        }
        if (end < 0) {
            end = snapshot.length();
        }
        return snapshot.substring(start, end).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns -1 for a missing or non-numeric field, e.g. "surfaceMinutes=abc".
     */
    private static long parseEscalationLong(String snapshot, String key) {
        String raw = parseEscalationField(snapshot, key);
        if (raw.isBlank()) {
            return -1L;
        }
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * Treats the player as underground when the block position's m_123342_() value is below 55 and
     * the level's m_45527_ check fails for that position.
     */
    private static boolean isInCave(ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        return pos.m_123342_() < 55 && !player.m_9236_().m_45527_(pos);
    }

    /**
     * Tests the biome at the player's block position against BiomeTags.f_207611_.
     */
    private static boolean isInForest(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        return player.m_284548_().m_204166_(player.m_20183_()).m_203656_(BiomeTags.f_207611_);
    }

    /**
     * The level's m_46468_() value is reduced modulo 24000 and counts as night from 13000 up;
     * 37000 gives 13000, so night.
     */
    private static boolean isNight(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        long timeOfDay = player.m_284548_().m_46468_() % 24000L;
        return timeOfDay >= 13000L;
    }

    /**
     * The message must be non-null; longer text keeps maxLength - 3 characters plus "...", so
     * "abcdefghij" at 8 gives "abcde...", and maxLength must be at least 3.
     */
    private static String truncateMessage(String message, int maxLength) {
        if (message.length() <= maxLength) {
            return message;
        }
        return message.substring(0, maxLength - 3) + "...";
    }

    private static String pickRandom(Random random, String[] options) {
        return options[random.nextInt(options.length)];
    }

    /**
     * Prefixes debug lines so planner and lock logs can be filtered.
     */
    private static void debugLog(String message, Object... args) {
        AlexHorrorMod.LOGGER.info("[SignLlmResponsePolicyDebug] " + message, args);
    }

    /**
     * Removes bracketed tags, then anything but letters, digits and spaces, so
     * "[approved_voice_transcript] Where ARE you?" becomes "where are you".
     */
    private static String normalizeQuestion(String message) {
        if (message == null) return "";
        return message.toLowerCase(Locale.ROOT)
            .replaceAll("\\[[^\\]]*\\]", " ")
            .replaceAll("[^a-z0-9 ]", " ")
            .replaceAll("\\s+", " ")
            .trim();
    }

    /**
     * Builds a prompt line telling Alex the player is repeating a question answered within the
     * last five minutes: under 120 seconds ago it says to react to being asked twice, otherwise to
     * show memory without repeating the earlier answer. The first similar record in stored order
     * wins.
     */
    private static String getRepeatQuestionDirective(ServerPlayer player, String message) {
        if (player == null || message == null || message.isBlank()) return null;
        UUID id = player.m_20148_();
        String normalized = normalizeQuestion(message);
        if (normalized.isBlank()) return null;

        long now = System.currentTimeMillis();
        // For a player with no records the pruning touches a throwaway list and nothing is stored;
        // for known players the stored list is pruned in place.
        List<QuestionRecord> records = repeatQuestionTracker.getOrDefault(id, new ArrayList<>());
        records.removeIf(r -> (now - r.timestampMs) > REPEAT_QUESTION_WINDOW_MS);

        for (QuestionRecord record : records) {
            if (isSimilarQuestion(normalized, record.normalized)) {
                long secondsAgo = (now - record.timestampMs) / 1000;
                if (secondsAgo < 120) {
                    return "They already asked this " + secondsAgo + " seconds ago. You said: \"" + record.alexResponse + "\". Do not answer the question again. Respond to the fact that they asked twice.";
                } else {
                    return "They asked something like this before. Last time you said: \"" + record.alexResponse + "\". They are asking again. Acknowledge that you remember without repeating yourself.";
                }
            }
        }
        return null;
    }

    /**
     * Similar when equal, when either contains the other, or when shared keywords divided by the
     * larger keyword set reach 0.6; sets of 5 and 3 sharing 3 give 3/5 = 0.6, so they match.
     */
    private static boolean isSimilarQuestion(String a, String b) {
        if (a.equals(b)) return true;
        if (a.contains(b) || b.contains(a)) return true;
        Set<String> aKeys = SignTextQuality.extractKeywords(a);
        Set<String> bKeys = SignTextQuality.extractKeywords(b);
        if (aKeys.isEmpty() || bKeys.isEmpty()) return false;
        int overlap = 0;
        for (String k : aKeys) if (bKeys.contains(k)) overlap++;
        double overlapRatio = (double) overlap / Math.max(aKeys.size(), bKeys.size());
        return overlapRatio >= 0.6;
    }

    /**
     * Called only after a reply is accepted, so the tracker holds questions paired with what Alex
     * actually said; old entries are pruned before the new one is appended.
     */
    private static void recordQuestionAndResponse(ServerPlayer player, String message, String alexResponse) {
        if (player == null || message == null || alexResponse == null) return;
        UUID id = player.m_20148_();
        String normalized = normalizeQuestion(message);
        if (normalized.isBlank()) return;

        List<QuestionRecord> records = repeatQuestionTracker.computeIfAbsent(id, k -> new ArrayList<>());
        long now = System.currentTimeMillis();
        records.removeIf(r -> (now - r.timestampMs) > REPEAT_QUESTION_WINDOW_MS);
        records.add(new QuestionRecord(normalized, alexResponse, now));
    }

    /**
     * One remembered question in normalized form, with Alex's accepted reply and when it was
     * recorded.
     */
    private static class QuestionRecord {
        final String normalized;
        final String alexResponse;
        final long timestampMs;

        QuestionRecord(String normalized, String alexResponse, long timestampMs) {
            this.normalized = normalized;
            this.alexResponse = alexResponse;
            this.timestampMs = timestampMs;
        }
    }
}
