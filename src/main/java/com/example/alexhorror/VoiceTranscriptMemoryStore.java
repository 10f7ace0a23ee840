/*
 * Stores approved speech transcripts per speaker as JSON-lines files under the world directory,
 * and serves recent lines back as snippets, lists, counts and ages. Each append goes to a raw log
 * and, if isContextEligibleTranscript accepts the text, also to a curated context log. Readers try
 * the curated file first and fall back to scanning the raw log with the same eligibility filter.
 * Every public method except isContextEligibleTranscript is synchronized on the class, so appends
 * and reads never interleave. Failures come back as "none", an empty list, -1 or Long.MAX_VALUE
 * instead of exceptions.
 */
package com.example.alexhorror;

import com.example.alexhorror.voice.VoiceShortIntentPolicy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class VoiceTranscriptMemoryStore {

    /**
     * This path is resolved under the directory returned by
     * server.m_129843_(LevelResource.f_78182_). Each speaker gets <uuid>_voice.jsonl and
     * <uuid>_voice_context.jsonl here.
     */
    private static final String MEMORY_DIR = "alexhorror_memory/players";

    /**
     * Each file is read whole, but only its last 300 lines are examined, so older lines are never
     * seen. This also caps getContextEligibleTranscriptCount at 300.
     */
    private static final int MAX_DISK_SCAN_LINES = 300;

    // Thresholds for lines that count as plausibly intentional speech rather than noise/fragments.
    private static final double CONTEXT_MIN_CONFIDENCE = 0.74;
    /**
     * A line must meet all three thresholds and pass the token and digit checks, unless
     * VoiceShortIntentPolicy accepts it first.
     */
    private static final int CONTEXT_MIN_WORDS = 3;
    private static final int CONTEXT_MIN_CHARS = 10;

    /**
     * Words are compared after normalize has lowercased them, so every entry here is lowercase. A
     * line is rejected only when every word is in this set. For example, "hmm umm testing" (15
     * chars, 3 words) fails at confidence 0.9.
     */
    private static final Set<String> LOW_SIGNAL_TOKENS = Set.of(
            "h", "hh", "hhh",
            "ok", "k", "kk",
            "no", "yes", "yo",
            "idk", "lol", "lmao", "xd",
            "uh", "umm", "hmm",
            "test", "testing"
    );

    private VoiceTranscriptMemoryStore() {
    }

    /**
     * Returns silently on null input, on text that is blank after normalize, when no server is
     * running, or when the path cannot be resolved. Write exceptions are swallowed, so callers
     * cannot tell whether anything was stored. The normalized text is what gets written.
     */
    public static synchronized void appendApprovedTranscript(UUID speakerId, String rawText, double confidence) {
        if (speakerId == null || rawText == null) {
            return;
        }

        String text = normalize(rawText);
        if (text.isBlank()) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        // Forensic raw log: every approved transcript.
        Path file = getVoiceFile(server, speakerId);
        if (file == null) {
            return;
        }

        try {
            // The raw log is written first. If that write throws, the context write is skipped, so
            // a line written here never reaches the context file without also being in the raw
            // file.
            writeTranscriptEntry(file, text, confidence);

            // Curated context log: only context-eligible transcripts.
            // Readers fall back to the raw forensic log when this one yields nothing.
            if (isContextEligibleTranscript(text, confidence)) {
                Path contextFile = getVoiceContextFile(server, speakerId);
                if (contextFile != null) {
                    writeTranscriptEntry(contextFile, text, confidence);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the newest non-blank msg values from the raw log without any eligibility filter, up
     * to maxEntries, oldest first and joined with " | ".
     */
    public static synchronized String getRecentVoiceSnippet(ServerPlayer player, int maxEntries) {
        if (player == null || maxEntries <= 0) {
            return "none";
        }

        Path file = getVoiceFile(player.m_20194_(), player.m_20148_());
        if (file == null || !Files.exists(file)) {
            return "none";
        }

        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            // With 1000 lines, start is 700 and indices 999 down to 700 are scanned. With 120
            // lines, start is 0 and the whole file is scanned.
            int start = Math.max(0, lines.size() - Math.min(MAX_DISK_SCAN_LINES, lines.size()));

            List<String> collected = new ArrayList<>();
            for (int i = lines.size() - 1; i >= start; i--) {
                String line = lines.get(i);
                if (line == null || line.isBlank()) {
                    continue;
                }

                // The inner catch skips one malformed or non-object line and lets the scan
                // continue with the rest.
                try {
                    JsonObject obj = JsonParser.parseString(line).getAsJsonObject();
                    if (!obj.has("msg")) {
                        continue;
                    }

                    String msg = normalize(obj.get("msg").getAsString());
                    if (msg.isBlank()) {
                        continue;
                    }

                    collected.add(msg);
                    if (collected.size() >= maxEntries) {
                        break;
                    }
                } catch (Exception ignored) {
                }
            }

            if (collected.isEmpty()) {
                return "none";
            }

            // Collection ran newest-first, so it is reversed here to restore chronological order.
            java.util.Collections.reverse(collected);
            return String.join(" | ", collected);
        } catch (Exception ignored) {
            return "none";
        }
    }

    /**
     * Counts whatever the fallback chain returns. If the curated file has any usable line, only
     * the curated file is counted, even when the raw log holds more eligible lines.
     */
    public static synchronized int getContextEligibleTranscriptCount(MinecraftServer server, UUID speakerId) {
        return getRecentContextEligibleTranscripts(server, speakerId, MAX_DISK_SCAN_LINES).size();
    }

    /**
     * Curated entries are not re-checked, because they passed the filter when written. The raw log
     * is scanned only if the curated file yields nothing, so a single curated line hides every raw
     * line.
     */
    public static synchronized List<String> getRecentContextEligibleTranscripts(MinecraftServer server, UUID speakerId, int maxEntries) {
        if (server == null || speakerId == null || maxEntries <= 0) {
            return List.of();
        }

        // Prefer curated file first.
        Path contextFile = getVoiceContextFile(server, speakerId);
        List<String> fromContext = readRecentList(contextFile, maxEntries, false);
        if (!fromContext.isEmpty()) {
            return fromContext;
        }

        // Fallback: scan forensic raw log and filter eligible lines.
        Path forensicFile = getVoiceFile(server, speakerId);
        return readRecentList(forensicFile, maxEntries, true);
    }

    /**
     * Same preference order as getRecentContextEligibleTranscripts, but the result is joined into
     * one string. In the fallback, blank messages need no separate skip because
     * isContextEligibleTranscript rejects them.
     */
    public static synchronized String getRecentContextEligibleVoiceSnippet(ServerPlayer player, int maxEntries) {
        if (player == null || maxEntries <= 0) {
            return "none";
        }

        Path contextFile = getVoiceContextFile(player.m_20194_(), player.m_20148_());
        String fromContextFile = readRecentSnippet(contextFile, maxEntries);
        if (!"none".equals(fromContextFile)) {
            return fromContextFile;
        }

        // Fallback: scan the forensic raw log and pick eligible lines.
        Path forensicFile = getVoiceFile(player.m_20194_(), player.m_20148_());
        if (forensicFile == null || !Files.exists(forensicFile)) {
            return "none";
        }

        try {
            List<String> lines = Files.readAllLines(forensicFile, StandardCharsets.UTF_8);
            int start = Math.max(0, lines.size() - Math.min(MAX_DISK_SCAN_LINES, lines.size()));

            List<String> collected = new ArrayList<>();
            for (int i = lines.size() - 1; i >= start; i--) {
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
                    // A missing confidence reads as 0.0, so such a line can pass only through the
                    // short-intent policy.
                    double confidence = obj.has("confidence") ? obj.get("confidence").getAsDouble() : 0.0;

                    if (isContextEligibleTranscript(msg, confidence)) {
                        collected.add(msg);
                        if (collected.size() >= maxEntries) {
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            if (collected.isEmpty()) {
                return "none";
            }

            java.util.Collections.reverse(collected);
            return String.join(" | ", collected);
        } catch (Exception ignored) {
            return "none";
        }
    }

    /**
     * Takes the curated file's newest timestamp regardless of that line's text. Otherwise it uses
     * the newest eligible raw line. For example, with now = 10000 and t = 7500 the result is 2500.
     * Long.MAX_VALUE means nothing was found.
     */
    public static synchronized long getRecentContextEligibleVoiceAgeMs(ServerPlayer player) {
        if (player == null) {
            return Long.MAX_VALUE;
        }

        long now = System.currentTimeMillis();

        Path contextFile = getVoiceContextFile(player.m_20194_(), player.m_20148_());
        long contextTs = getMostRecentTimestamp(contextFile);
        // A timestamp of 0 or the -1 sentinel is treated as absent and triggers the raw-log
        // fallback.
        if (contextTs > 0L) {
            // Clamped at zero, so a stored time later than the current clock gives age 0 rather
            // than a negative value.
            return Math.max(0L, now - contextTs);
        }

        Path forensicFile = getVoiceFile(player.m_20194_(), player.m_20148_());
        if (forensicFile == null || !Files.exists(forensicFile)) {
            return Long.MAX_VALUE;
        }

        try {
            List<String> lines = Files.readAllLines(forensicFile, StandardCharsets.UTF_8);
            int start = Math.max(0, lines.size() - Math.min(MAX_DISK_SCAN_LINES, lines.size()));

            for (int i = lines.size() - 1; i >= start; i--) {
                String line = lines.get(i);
                if (line == null || line.isBlank()) {
                    continue;
                }

                try {
                    JsonObject obj = JsonParser.parseString(line).getAsJsonObject();
                    if (!obj.has("msg") || !obj.has("t")) {
                        continue;
                    }

                    String msg = normalize(obj.get("msg").getAsString());
                    double confidence = obj.has("confidence") ? obj.get("confidence").getAsDouble() : 0.0;

                    if (isContextEligibleTranscript(msg, confidence)) {
                        long ts = obj.get("t").getAsLong();
                        return Math.max(0L, now - ts);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
            return Long.MAX_VALUE;
        }

        return Long.MAX_VALUE;
    }

    /**
     * Checks run in order: short-intent policy, confidence, length, word count, all-low-signal,
     * then digits. For example, "where are you" at 0.8, if the policy declines it, passes: 13
     * chars, 3 words, not all low-signal, no digits.
     */
    public static boolean isContextEligibleTranscript(String rawText, double confidence) {
        if (rawText == null) {
            return false;
        }

        String text = normalize(rawText);
        if (text.isBlank()) {
            return false;
        }

        // Allow short, explicit intent commands even when the ASR marks uncertain.
        if (VoiceShortIntentPolicy.isHighSignalTranscript(text, confidence)) {
            return true;
        }

        if (confidence < CONTEXT_MIN_CONFIDENCE) {
            return false;
        }

        if (text.length() < CONTEXT_MIN_CHARS) {
            return false;
        }

        String[] parts = text.split("\\s+");
        if (parts.length < CONTEXT_MIN_WORDS) {
            return false;
        }

        // "hh hh h" / "ok ok" style lines are usually noise/fragments.
        int lowSignalCount = 0;
        for (String part : parts) {
            if (LOW_SIGNAL_TOKENS.contains(part)) {
                lowSignalCount++;
            }
        }
        if (lowSignalCount == parts.length) {
            return false;
        }

        // Too many digits generally means the ASR captured non-speech sounds.
        int digitCount = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                digitCount++;
            }
        }
        // Uses integer division. "12 34 56 a" has 10 chars and 6 digits, and 6 > 5, so it is
        // rejected.
        if (digitCount > (text.length() / 2)) {
            return false;
        }

        return true;
    }

    /**
     * Creates the memory directory as a side effect, even for read-only callers. Returns null if
     * resolving the path or creating the directory throws.
     */
    private static Path getVoiceFile(MinecraftServer server, UUID speakerId) {
        if (server == null || speakerId == null) {
            return null;
        }

        try {
            Path worldRoot = server.m_129843_(LevelResource.f_78182_);
            Path dir = worldRoot.resolve(MEMORY_DIR);
            Files.createDirectories(dir);
            return dir.resolve(speakerId.toString() + "_voice.jsonl");
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Path getVoiceContextFile(MinecraftServer server, UUID speakerId) {
        if (server == null || speakerId == null) {
            return null;
        }

        try {
            Path worldRoot = server.m_129843_(LevelResource.f_78182_);
            Path dir = worldRoot.resolve(MEMORY_DIR);
            Files.createDirectories(dir);
            return dir.resolve(speakerId.toString() + "_voice_context.jsonl");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Appends one JSON object per line with keys t (wall-clock ms), msg, confidence and source;
     * CREATE starts the file on first write. The readers depend on the keys msg, t and confidence.
     */
    private static void writeTranscriptEntry(Path file, String text, double confidence) throws Exception {
        JsonObject entry = new JsonObject();
        entry.addProperty("t", System.currentTimeMillis());
        entry.addProperty("msg", text);
        entry.addProperty("confidence", confidence);
        entry.addProperty("source", "assemblyai");

        Files.writeString(
                file,
                entry + System.lineSeparator(),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.APPEND
        );
    }

    /**
     * Reads without the eligibility filter, which is only suitable for the curated file.
     */
    private static String readRecentSnippet(Path file, int maxEntries) {
        List<String> list = readRecentList(file, maxEntries, false);
        return list.isEmpty() ? "none" : String.join(" | ", list);
    }

    /**
     * Walks up to the last 300 lines from newest to oldest and stops after maxEntries matches.
     * When requireContextEligible is true, it applies the same filter used at write time. Results
     * are returned oldest first; nothing found or a read failure gives an empty list.
     */
    private static List<String> readRecentList(Path file, int maxEntries, boolean requireContextEligible) {
        if (file == null || !Files.exists(file)) {
            return List.of();
        }

        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            int start = Math.max(0, lines.size() - Math.min(MAX_DISK_SCAN_LINES, lines.size()));

            List<String> collected = new ArrayList<>();
            for (int i = lines.size() - 1; i >= start; i--) {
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
                    if (msg.isBlank()) {
                        continue;
                    }

                    if (requireContextEligible) {
                        double confidence = obj.has("confidence") ? obj.get("confidence").getAsDouble() : 0.0;
                        if (!isContextEligibleTranscript(msg, confidence)) {
                            continue;
                        }
                    }

                    collected.add(msg);
                    if (collected.size() >= maxEntries) {
                        break;
                    }
                } catch (Exception ignored) {
                }
            }

            if (collected.isEmpty()) {
                return List.of();
            }

            java.util.Collections.reverse(collected);
            return collected;
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Returns t from the newest parseable line that has one, whatever its text. Returns -1 when
     * there is no file, no such line, or a read error.
     */
    private static long getMostRecentTimestamp(Path file) {
        if (file == null || !Files.exists(file)) {
            return -1L;
        }

        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            int start = Math.max(0, lines.size() - Math.min(MAX_DISK_SCAN_LINES, lines.size()));

            for (int i = lines.size() - 1; i >= start; i--) {
                String line = lines.get(i);
                if (line == null || line.isBlank()) {
                    continue;
                }

                try {
                    JsonObject obj = JsonParser.parseString(line).getAsJsonObject();
                    if (!obj.has("t")) {
                        continue;
                    }
                    return obj.get("t").getAsLong();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
            return -1L;
        }

        return -1L;
    }

    /**
     * Turns CR and LF into spaces, collapses whitespace runs to single spaces, trims, and
     * lowercases with Locale.ROOT so the result does not depend on the system locale. For example,
     * "  Hi\r\nThere " becomes "hi there", and null becomes "".
     */
    private static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return text
                .replace('\r', ' ')
                .replace('\n', ' ')
                .replaceAll("\\s+", " ")
                .trim()
                .toLowerCase(Locale.ROOT);
    }
}
