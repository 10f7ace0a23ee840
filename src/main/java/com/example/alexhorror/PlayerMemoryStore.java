/*
 * Keeps a per-player chat memory as JSON-lines files under the world folder, plus a separate file
 * of replies attributed to Alex, and turns them into short text summaries. Chat text is normalized
 * and filtered for low-signal content both when written and when read back, and reads of the chat
 * file parse only its last MAX_DISK_SCAN_LINES lines. A static deque per player UUID mirrors the
 * newest chat messages for quick snippets; it is filled lazily from disk and then kept current by
 * appendChat. Every public method is synchronized on the class, which guards that shared HashMap,
 * and empty results come back as the string "none".
 */
package com.example.alexhorror;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class PlayerMemoryStore {
    /**
     * Three " | "-joined text blocks for a prompt: the newest messages, messages sharing keywords
     * with the latest one, and the most frequent keywords; each field is "none" when nothing
     * qualifies.
     */
    public record MemoryContext(String recent, String related, String traits) {
    }

    /**
     * Upper bound on each cached deque; appendChat trims past it, and loadRecentFromDisk reads at
     * most this many trailing file lines.
     */
    private static final int CACHE_LIMIT = 30;
    /**
     * Not thread-safe on its own, so it is only touched from the class-synchronized public
     * methods; entries are never removed, so one deque stays for every player seen since startup.
     */
    private static final Map<UUID, Deque<String>> RECENT_CACHE = new HashMap<>();
    /**
     * Resolved against the world root; chat goes to <uuid>.jsonl and replies to <uuid>_alex.jsonl
     * inside it.
     */
    private static final String MEMORY_DIR = "alexhorror_memory/players";
    /**
     * Used by extractKeywords; words under three characters are already dropped by length there,
     * so only the longer entries here change results.
     */
    private static final Set<String> STOPWORDS = Set.of(
            "a", "an", "the", "and", "or", "but", "if", "then",
            "is", "are", "was", "were", "to", "for", "of", "in", "on", "at", "it", "this", "that",
            "you", "me", "i", "we", "he", "she", "they", "them", "my", "your", "our", "be", "am",
            "do", "does", "did", "have", "has", "had", "not", "no", "yes", "so", "as", "with",
            "from", "by", "about", "im", "its", "cant", "dont");
    /**
     * Bounds the parsing work per read and caps every message count taken from the chat file at
     * 800.
     */
    private static final int MAX_DISK_SCAN_LINES = 800;
    /**
     * Rejected by isLowSignalMessage only when the whole message is this single word.
     */
    private static final Set<String> LOW_SIGNAL_CHAT_TOKENS = Set.of(
            "h", "hh", "hhh", "ok", "k", "kk", "no", "yes", "yo", "brb", "idk",
            "lol", "lmao", "xd", "tf", "wtf", "uh", "umm", "hmm");

    private PlayerMemoryStore() {
    }

    /**
     * The message is normalized and filtered before anything touches disk, so rejected input
     * leaves both file and cache unchanged; any exception ends the call silently.
     */
    public static synchronized void appendChat(ServerPlayer player, String rawMessage) {
        if (player == null || rawMessage == null) {
            return;
        }

        String message = normalize(rawMessage);
        if (message.isBlank()) {
            return;
        }
        if (isLowSignalMessage(message)) {
            return;
        }

        Path file = getMemoryFile(player);
        if (file == null) {
            return;
        }

        try {
            JsonObject entry = new JsonObject();
            // One JSON object per line with timestamp, profile name, normalized text and a
            // dimension id string; the readers here use only "msg".
            entry.addProperty("t", System.currentTimeMillis());
            entry.addProperty("name", player.m_36316_().getName());
            entry.addProperty("msg", message);
            entry.addProperty("dim", player.m_9236_().m_46472_().m_135782_().toString());

            // CREATE with APPEND makes the first write create the file and later writes add a line
            // at its end.
            Files.writeString(
                    file,
                    entry + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND);

            // Presence is checked before computeIfAbsent because a fresh load reads the file just
            // written, which already holds this message; appending it again would duplicate it, so
            // only a deque that existed beforehand gets it added.
            boolean cached = RECENT_CACHE.containsKey(player.m_20148_());
            Deque<String> cache = RECENT_CACHE.computeIfAbsent(player.m_20148_(), id -> loadRecentFromDisk(player, CACHE_LIMIT));
            if (cached) {
                cache.addLast(message);
            }
            // Keeps the newest CACHE_LIMIT entries, e.g. 31 entries after an append drops the
            // oldest one.
            while (cache.size() > CACHE_LIMIT) {
                cache.removeFirst();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Answers from the cache, so at most CACHE_LIMIT messages come back however large maxEntries
     * is; e.g. 30 cached with maxEntries 5 gives entries 25 to 29. A player not yet cached is
     * loaded from disk first.
     */
    public static synchronized String getRecentMemorySnippet(ServerPlayer player, int maxEntries) {
        if (player == null || maxEntries <= 0) {
            return "none";
        }

        Deque<String> cache = RECENT_CACHE.computeIfAbsent(player.m_20148_(), id -> loadRecentFromDisk(player, CACHE_LIMIT));
        if (cache.isEmpty()) {
            return "none";
        }

        List<String> values = new ArrayList<>(cache);
        int start = Math.max(0, values.size() - maxEntries);
        List<String> tail = values.subList(start, values.size());
        return String.join(" | ", tail);
    }

    /**
     * Counts messages surviving normalization and filtering in the file's last MAX_DISK_SCAN_LINES
     * lines, reading the file on every call and bypassing the cache.
     */
    public static synchronized int getUsableMessageCount(MinecraftServer server, UUID playerId) {
        return loadAllMessages(server, playerId).size();
    }

    /**
     * Reads the file rather than the cache, so up to MAX_DISK_SCAN_LINES messages can return,
     * oldest first, in a fresh list the caller may change.
     */
    public static synchronized List<String> getRecentMessages(MinecraftServer server, UUID playerId, int maxEntries) {
        if (maxEntries <= 0) {
            return Collections.emptyList();
        }

        List<String> all = loadAllMessages(server, playerId);
        if (all.isEmpty()) {
            return Collections.emptyList();
        }

        int start = Math.max(0, all.size() - maxEntries);
        return new ArrayList<>(all.subList(start, all.size()));
    }

    /**
     * Parses the chat file once and passes the same oldest-first list to all three builders; a
     * player with no server, no file or no usable messages gets "none" in every field.
     */
    public static synchronized MemoryContext getLlmMemoryContext(ServerPlayer player, String latestMessage,
            int recentEntries, int relatedEntries, int traitCount) {
        if (player == null) {
            return new MemoryContext("none", "none", "none");
        }

        List<String> all = loadAllMessages(player);
        if (all.isEmpty()) {
            return new MemoryContext("none", "none", "none");
        }

        String recent = joinTail(all, recentEntries);
        String related = joinRelated(all, latestMessage, relatedEntries);
        String traits = buildTraitSummary(all, traitCount);

        return new MemoryContext(recent, related, traits);
    }


    private static List<String> loadAllMessages(ServerPlayer player) {
        Path file = getMemoryFile(player);
        return loadAllMessages(file);
    }

    private static List<String> loadAllMessages(MinecraftServer server, UUID playerId) {
        Path file = getMemoryFile(server, playerId);
        return loadAllMessages(file);
    }

    /**
     * A line that fails to parse or lacks "msg" is skipped on its own, while a failure reading the
     * file yields an empty list.
     */
    private static List<String> loadAllMessages(Path file) {
        if (file == null || !Files.exists(file)) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<>();
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            int start = Math.max(0, lines.size() - MAX_DISK_SCAN_LINES);
            for (int i = start; i < lines.size(); i++) {
                String line = lines.get(i);
                if (line == null || line.isBlank()) {
                    continue;
                }
                try {
                    JsonObject obj = JsonParser.parseString(line).getAsJsonObject();
                    if (!obj.has("msg")) {
                        continue;
                    }
                    String msg = normalize(obj.get("msg").getAsString());
                    if (!msg.isBlank() && !isLowSignalMessage(msg)) {
                        result.add(msg);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
            return Collections.emptyList();
        }

        return result;
    }

    /**
     * Joins the last limit entries in file order, e.g. five messages with limit 2 gives the fourth
     * and fifth.
     */
    private static String joinTail(List<String> all, int limit) {
        if (all.isEmpty() || limit <= 0) {
            return "none";
        }
        int start = Math.max(0, all.size() - limit);
        return String.join(" | ", all.subList(start, all.size()));
    }

    /**
     * Scores each stored message by how many keywords of the latest message it shares; a latest
     * message with no keywords, such as only stopwords or short words, gives "none".
     */
    private static String joinRelated(List<String> all, String latestMessage, int limit) {
        if (all.isEmpty() || limit <= 0) {
            return "none";
        }

        Set<String> targetKeywords = extractKeywords(latestMessage);
        if (targetKeywords.isEmpty()) {
            return "none";
        }

        // recency is the list index, so a larger value means a later message.
        record ScoredMessage(String message, int score, int recency) {
        }

        List<ScoredMessage> scored = new ArrayList<>();

        for (int i = 0; i < all.size(); i++) {
            String msg = all.get(i);
            Set<String> msgKeywords = extractKeywords(msg);
            if (msgKeywords.isEmpty()) {
                continue;
            }

            int overlap = 0;
            for (String keyword : targetKeywords) {
                if (msgKeywords.contains(keyword)) {
                    overlap++;
                }
            }

            // Messages sharing no keyword are left out, so fewer than limit results can come back.
            if (overlap == 0) {
                continue;
            }

            int recency = i;
            scored.add(new ScoredMessage(msg, overlap, recency));
        }

        if (scored.isEmpty()) {
            return "none";
        }

        // Highest keyword overlap first, newer messages break ties
        scored.sort((a, b) -> {
            if (a.score != b.score) {
                return Integer.compare(b.score, a.score);
            }
            return Integer.compare(b.recency, a.recency);
        });

        // Identical messages collapse to one while keeping sort order; e.g. limit 2 with scored
        // texts A, A, B yields "A | B".
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (ScoredMessage item : scored) {
            unique.add(item.message);
            if (unique.size() >= limit) {
                break;
            }
        }

        return unique.isEmpty() ? "none" : String.join(" | ", unique);
    }

    /**
     * extractKeywords returns a set, so each keyword counts once per message it appears in; the
     * traitCount most common are joined by ", ", and equal counts come out in HashMap iteration
     * order, which is not defined.
     */
    private static String buildTraitSummary(List<String> all, int traitCount) {
        if (all.isEmpty() || traitCount <= 0) {
            return "none";
        }

        Map<String, Integer> freq = new HashMap<>();
        for (String msg : all) {
            for (String token : extractKeywords(msg)) {
                freq.put(token, freq.getOrDefault(token, 0) + 1);
            }
        }

        if (freq.isEmpty()) {
            return "none";
        }

        return freq.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(traitCount)
                .map(Map.Entry::getKey)
                .collect(Collectors.joining(", "));
    }

    /**
     * Lowercases, turns each character outside a to z, 0 to 9 and space into a space, splits on
     * whitespace and keeps distinct words of three or more characters that are not stopwords; e.g.
     * "Where's the diamond cave?" gives where, diamond and cave.
     */
    private static Set<String> extractKeywords(String text) {
        if (text == null || text.isBlank()) {
            return Collections.emptySet();
        }

        String normalized = normalize(text).replaceAll("[^a-z0-9 ]", " ");
        String[] parts = normalized.split("\\s+");
        Set<String> out = new HashSet<>();
        for (String part : parts) {
            if (part.length() < 3 || STOPWORDS.contains(part)) {
                continue;
            }
            out.add(part);
        }
        return out;
    }

    /**
     * Replies go to the separate _alex file with only timestamp and trimmed text; unlike chat they
     * are neither normalized nor filtered and have no cache.
     */
    public static synchronized void appendAlexResponse(ServerPlayer player, String response) {
        if (player == null || response == null || response.isBlank()) {
            return;
        }

        Path file = getAlexResponseFile(player);
        if (file == null) {
            return;
        }

        try {
            JsonObject entry = new JsonObject();
            entry.addProperty("t", System.currentTimeMillis());
            entry.addProperty("msg", response.trim());

            Files.writeString(
                    file,
                    entry + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND);
        } catch (Exception ignored) {
        }
    }

    /**
     * The window is the last maxEntries file lines, not messages, so blank or unparsable lines
     * lower the count returned; results stay oldest first and keep their case.
     */
    public static synchronized String getAlexResponseContext(ServerPlayer player, int maxEntries) {
        if (player == null || maxEntries <= 0) {
            return "none";
        }

        Path file = getAlexResponseFile(player);
        if (file == null || !Files.exists(file)) {
            return "none";
        }

        List<String> result = new ArrayList<>();
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            int start = Math.max(0, lines.size() - maxEntries);
            for (int i = start; i < lines.size(); i++) {
                String line = lines.get(i);
                if (line == null || line.isBlank()) {
                    continue;
                }
                try {
                    JsonObject obj = JsonParser.parseString(line).getAsJsonObject();
                    if (!obj.has("msg")) {
                        continue;
                    }
                    String msg = obj.get("msg").getAsString().trim();
                    if (!msg.isBlank()) {
                        result.add(msg);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
            return "none";
        }

        return result.isEmpty() ? "none" : String.join(" | ", result);
    }

    /**
     * Placed beside the chat files and creates the directory on each call; a player with no server
     * or any IO failure gives null.
     */
    private static Path getAlexResponseFile(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return null;
        }

        try {
            Path worldRoot = server.m_129843_(LevelResource.f_78182_);
            Path dir = worldRoot.resolve(MEMORY_DIR);
            Files.createDirectories(dir);
            return dir.resolve(player.m_20148_().toString() + "_alex.jsonl");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Only seeds RECENT_CACHE; a read failure returns whatever was collected so far, possibly an
     * empty deque, and that is what gets cached.
     */
    private static Deque<String> loadRecentFromDisk(ServerPlayer player, int maxEntries) {
        Deque<String> result = new ArrayDeque<>();
        Path file = getMemoryFile(player);
        if (file == null || !Files.exists(file)) {
            return result;
        }

        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            int start = Math.max(0, lines.size() - maxEntries);
            for (int i = start; i < lines.size(); i++) {
                String line = lines.get(i);
                if (line == null || line.isBlank()) {
                    continue;
                }

                try {
                    JsonObject obj = JsonParser.parseString(line).getAsJsonObject();
                    if (!obj.has("msg")) {
                        continue;
                    }
                    String msg = normalize(obj.get("msg").getAsString());
                    if (!msg.isBlank() && !isLowSignalMessage(msg)) {
                        result.addLast(msg);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    private static Path getMemoryFile(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return null;
        }
        return getMemoryFile(server, player.m_20148_());
    }

    /**
     * Directory creation on each call also covers appendChat's first write; a failure returns
     * null, which callers treat as no memory.
     */
    private static Path getMemoryFile(MinecraftServer server, UUID playerId) {
        if (server == null || playerId == null) {
            return null;
        }

        try {
            Path worldRoot = server.m_129843_(LevelResource.f_78182_);
            Path dir = worldRoot.resolve(MEMORY_DIR);
            Files.createDirectories(dir);
            return dir.resolve(playerId.toString() + ".jsonl");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Line breaks become spaces and whitespace runs collapse so each message fits one JSON line
     * and one " | "-joined slot; Locale.ROOT keeps lowercasing independent of the default locale.
     */
    private static String normalize(String text) {
        if (text == null) {
            return "";
        }

        return text.replace('\r', ' ')
                .replace('\n', ' ')
                .replaceAll("\\s+", " ")
                .trim()
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Heuristics run in order and reject early. Punctuation other than '?' becomes a space first,
     * so "hi?" survives as a question while "hi" or "k" is dropped as a short single token.
     */
    private static boolean isLowSignalMessage(String message) {
        if (message == null) {
            return true;
        }

        String normalized = normalize(message)
                .replaceAll("[^a-z0-9 ?]", " ")
                .replaceAll("\\s+", " ")
                .trim();

        if (normalized.isBlank()) {
            return true;
        }
        if (normalized.length() < 2) {
            return true;
        }
        // Rejects a whole message of one character repeated four or more times, such as "aaaa" or
        // "????".
        if (normalized.matches("(.)\\1{3,}")) {
            return true;
        }
        // Rejects messages built only from the listed laughter, acknowledgement or test words,
        // such as "haha lol".
        if (normalized.matches("^(ha|haha|hahaha|lol|lmao|ok|yes|no|hmm|huh|test|testing)(\\s+(ha|haha|hahaha|lol|lmao|ok|yes|no|hmm|huh|test|testing))*$")) {
            return true;
        }

        String[] words = normalized.split(" ");
        if (words.length == 1) {
            String token = words[0];
            if (LOW_SIGNAL_CHAT_TOKENS.contains(token)) {
                return true;
            }
            if (token.length() <= 2 && !token.contains("?")) {
                return true;
            }
        }

        // Needs at least two letters or digits, so "? ?", which passes every earlier check, is
        // still rejected.
        long alnumCount = normalized.chars().filter(ch -> Character.isLetterOrDigit(ch)).count();
        if (alnumCount < 2) {
            return true;
        }

        return false;
    }

}
