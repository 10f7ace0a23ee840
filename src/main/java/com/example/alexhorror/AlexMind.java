/*
 * Keeps a small per-player memory of things the player said and picks one relevant memory to place
 * in a response context. Typed text, or voice input with high enough confidence, is reduced by
 * extractFact to at most one Fact, which appendFact writes as a JSON line to a per-player file
 * under the world folder unless a fact with the same kind and text is already there.
 * responseContext reloads the newest facts, scores them by keywords shared with the latest
 * message, and bundles the best one with escalation data from EventDirector. Home and base claims
 * are also passed to HomeReplicaController. File errors are swallowed, so a failed read acts like
 * an empty memory.
 */
package com.example.alexhorror;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class AlexMind {
    private static final String MEMORY_DIR = "alexhorror_memory/mind";
    /**
     * Only the last 120 lines of the file are loaded. Older lines stay on disk but are ignored for
     * both scoring and the duplicate check, so an old fact can be written again once it falls
     * outside this window.
     */
    private static final int MAX_FACTS = 120;
    /**
     * Voice input below 0.94 is dropped; typed text always uses confidence 1.0.
     */
    private static final double VOICE_FACT_MIN_CONFIDENCE = 0.94D;
    /**
     * 15 minutes. Only short-term plans use it; other kinds store 0, which means they never
     * expire.
     */
    private static final long TRANSIENT_FACT_TTL_MS = 15L * 60L * 1000L;
    /**
     * These matter only for words of three or more letters, since keywords drops anything shorter;
     * "the" is not listed, so it is kept.
     */
    private static final Set<String> STOP_WORDS = Set.of(
            "this", "that", "with", "from", "have", "your", "about", "what", "when",
            "where", "which", "there", "they", "them", "will", "would", "could",
            "should", "into", "just", "then", "than");

    private AlexMind() {
    }

    public static void rememberPlayerText(ServerPlayer player, String rawText) {
        remember(player, rawText, "text", 1.0D);
    }

    public static void rememberApprovedVoice(UUID playerId, String rawText, double confidence) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Does nothing when no server is running, the id is null, the player is not online, or the
        // confidence is below the threshold.
        if (server == null || playerId == null || confidence < VOICE_FACT_MIN_CONFIDENCE) return;
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player != null) {
            remember(player, rawText, "voice", confidence);
        }
    }

    public static ResponseContext responseContext(ServerPlayer player, String rawMessage, boolean eventSeed) {
        // The source is read from the raw prefix before cleanInput strips bracketed tags, so this
        // has to happen first.
        String source = rawMessage != null && rawMessage.startsWith("[approved_voice_transcript]") ? "voice" : "text";
        String latest = cleanInput(rawMessage);
        if (player == null) {
            return new ResponseContext(latest, source, "none", "none", false);
        }
        String playerState = EventDirector.getLlmPlayerStateContext(player);
        int escalationStage = EventDirector.getLlmEscalationStage(player);
        boolean underground = playerState.contains("cave=true");
        // An event counts as active when the caller seeds one, or when the player state contains
        // cave=true and the escalation stage is at least 2. Only then is escalation context
        // fetched; otherwise pressure is "none".
        boolean activeEvent = eventSeed || (underground && escalationStage >= 2);
        String pressure = activeEvent ? EventDirector.getLlmEscalationContext(player) : "none";
        return new ResponseContext(latest, source, selectRelevantFact(player, latest), pressure, activeEvent);
    }

    /**
     * True when any topic keyword also appears in the message. For example, the topic "old mine
     * shaft" and the message "going back to my mine" share "mine". A null, blank or "none" topic
     * never continues.
     */
    public static boolean continuesTopic(String rawMessage, String topic) {
        if (topic == null || topic.isBlank() || "none".equalsIgnoreCase(topic)) return false;
        Set<String> messageWords = keywords(cleanInput(rawMessage));
        Set<String> topicWords = keywords(topic);
        for (String word : topicWords) {
            if (messageWords.contains(word)) return true;
        }
        return false;
    }

    private static void remember(ServerPlayer player, String rawText, String source, double confidence) {
        if (player == null || rawText == null) return;
        // Extraction uses the cleaned text, but HomeReplicaController receives the raw text.
        Fact fact = extractFact(cleanInput(rawText), source, confidence);
        if (fact == null) return;
        appendFact(player, fact);
        if ("home".equals(fact.kind) || "base".equals(fact.kind)) {
            HomeReplicaController.recordHomeClaim(player, rawText, source, confidence);
        }
    }

    /**
     * Phrases are checked in a fixed order and the first match wins, so "this is my home, remember
     * this as camp" is stored as home. Matching uses lowercase text, but a place name keeps the
     * player's casing because it is cut from text at the same index.
     */
    private static Fact extractFact(String text, String source, double confidence) {
        if (text.isBlank()) return null;
        String lower = text.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        if (lower.contains("this is my home") || lower.contains("this is home")) {
            return new Fact("home", "The player called this place home.", now, 0L, source, confidence);
        }
        // "this is my house" is also stored under the base kind.
        if (lower.contains("this is my base") || lower.contains("this is my house")) {
            return new Fact("base", "The player called this place their base.", now, 0L, source, confidence);
        }
        String marker = "remember this as ";
        int markerIndex = lower.indexOf(marker);
        if (markerIndex >= 0) {
            String name = text.substring(markerIndex + marker.length()).trim();
            if (!name.isBlank()) {
                return new Fact("named_place", "The player named this place " + truncate(name, 80) + ".", now, 0L, source, confidence);
            }
        }
        // Plans expire 15 minutes after creation. The startsWith phrases match only at the start
        // of the cleaned message, while the "thinking" and "should build" phrases match anywhere
        // in it.
        if (lower.startsWith("i am going to ")
                || lower.startsWith("i'm going to ")
                || lower.contains("im thinking")
                || lower.contains("i'm thinking")
                || lower.contains("i am thinking")
                || lower.contains("i should build")
                || lower.startsWith("i plan to ")
                || lower.startsWith("let's build")) {
            return new Fact("short_term_plan", "The player said: " + truncate(text, 120), now, now + TRANSIENT_FACT_TTL_MS, source, confidence);
        }
        return null;
    }

    /**
     * Skips expired facts and never returns a fact with a score of zero. Ties on score go to the
     * newest createdAtMs, and "none" is returned when nothing qualifies.
     */
    private static String selectRelevantFact(ServerPlayer player, String latest) {
        List<Fact> facts = loadFacts(player);
        if (facts.isEmpty()) return "none";
        long now = System.currentTimeMillis();
        Set<String> latestWords = keywords(latest);
        return facts.stream()
                .filter(fact -> fact.expiresAtMs == 0L || fact.expiresAtMs > now)
                .map(fact -> new ScoredFact(fact, score(fact, latestWords)))
                .filter(scored -> scored.score > 0)
                .max(Comparator.comparingInt(ScoredFact::score)
                        .thenComparingLong(scored -> scored.fact.createdAtMs))
                .map(scored -> scored.fact.text)
                .orElse("none");
    }

    /**
     * Adds 10 points per shared keyword, plus a bonus that depends on the fact's kind. For
     * example, the home fact with the message "heading back home" shares "home" (10) and earns the
     * home bonus (12), for a total of 22.
     */
    private static int score(Fact fact, Set<String> latestWords) {
        int score = 0;
        for (String word : keywords(fact.text)) {
            if (latestWords.contains(word)) score += 10;
        }
        if (fact.kind.equals("home") && containsAny(latestWords, "home", "base", "house", "return", "back")) score += 12;
        if (fact.kind.equals("short_term_plan") && containsAny(latestWords, "going", "plan", "later", "back")) score += 6;
        return score;
    }

    private static boolean containsAny(Set<String> words, String... candidates) {
        for (String candidate : candidates) {
            if (words.contains(candidate)) return true;
        }
        return false;
    }

    /**
     * Splits on anything outside a-z, digits and underscore, so "don't" yields "don" and "t", and
     * only "don" survives the three-character minimum.
     */
    private static Set<String> keywords(String value) {
        LinkedHashSet<String> words = new LinkedHashSet<>();
        if (value == null) return words;
        for (String part : value.toLowerCase(Locale.ROOT).split("[^a-z0-9_]+")) {
            if (part.length() >= 3 && !STOP_WORDS.contains(part)) {
                words.add(part);
            }
        }
        return words;
    }

    /**
     * Duplicates are matched on kind and text only, so a repeated plan with a new timestamp is
     * still skipped. Any I/O error silently drops the fact.
     */
    private static void appendFact(ServerPlayer player, Fact fact) {
        Path file = factFile(player);
        if (file == null) return;
        try {
            List<Fact> facts = loadFacts(player);
            boolean duplicate = facts.stream().anyMatch(existing -> existing.kind.equals(fact.kind)
                    && existing.text.equals(fact.text));
            if (duplicate) return;
            JsonObject json = new JsonObject();
            json.addProperty("kind", fact.kind);
            json.addProperty("text", fact.text);
            json.addProperty("created", fact.createdAtMs);
            json.addProperty("expires", fact.expiresAtMs);
            json.addProperty("source", fact.source);
            json.addProperty("confidence", fact.confidence);
            // Writes one JSON object per line, creating the file on the first write.
            Files.writeString(file, json + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
        }
    }

    /**
     * A single malformed line, or a missing kind, text, created or expires field, makes the whole
     * load return an empty list. Lines written without source or confidence default to "text" and
     * 1.0.
     */
    private static List<Fact> loadFacts(ServerPlayer player) {
        Path file = factFile(player);
        if (file == null || !Files.exists(file)) return List.of();
        List<Fact> facts = new ArrayList<>();
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            int start = Math.max(0, lines.size() - MAX_FACTS);
            for (int i = start; i < lines.size(); i++) {
                JsonObject json = JsonParser.parseString(lines.get(i)).getAsJsonObject();
                facts.add(new Fact(json.get("kind").getAsString(), json.get("text").getAsString(),
                        json.get("created").getAsLong(), json.get("expires").getAsLong(),
                        json.has("source") ? json.get("source").getAsString() : "text",
                        json.has("confidence") ? json.get("confidence").getAsDouble() : 1.0D));
            }
            return facts;
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Creates the directory on every call and names the file after the player's UUID. It returns
     * null on any failure, and callers then skip the read or write.
     */
    private static Path factFile(ServerPlayer player) {
        try {
            Path directory = player.m_20194_().m_129843_(LevelResource.f_78182_).resolve(MEMORY_DIR);
            Files.createDirectories(directory);
            return directory.resolve(player.m_20148_() + ".jsonl");
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String cleanInput(String raw) {
        if (raw == null) return "";
        // Removes every bracketed tag and then collapses whitespace; "[approved_voice_transcript]
        // this is home" becomes "this is home".
        return raw.replaceAll("\\[[^\\]]*]", " ").replaceAll("\\s+", " ").trim();
    }

    private static String truncate(String value, int maxLength) {
        // The result can be up to three characters longer than maxLength because "..." is added
        // after the cut.
        return value.length() <= maxLength ? value : value.substring(0, maxLength).trim() + "...";
    }

    /**
     * latestInput is the cleaned message. recalledFact and currentPressure hold "none" when there
     * is nothing to report.
     */
    public record ResponseContext(String latestInput, String source, String recalledFact,
                                  String currentPressure, boolean activeEvent) {
    }

    private record Fact(String kind, String text, long createdAtMs, long expiresAtMs,
                        String source, double confidence) {
    }

    private record ScoredFact(Fact fact, int score) {
    }
}
