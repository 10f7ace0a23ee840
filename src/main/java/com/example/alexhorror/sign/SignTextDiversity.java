/*
 * Stops a player from seeing the same sign line twice in a short span. It keeps each player's last
 * 12 normalized texts in a static map. When an incoming first line matches one of them, it picks a
 * random alternative from the response-policy pool that is also not recent. The chosen text is
 * then recorded, and the same map backs the closeness check that other code calls.
 */
package com.example.alexhorror.sign;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

final class SignTextDiversity {

    private SignTextDiversity() {
    }

    /**
     * Values are normalized strings, oldest first, at most 12 per player; the getter exposes the
     * live map, not a copy.
     */
    private static final Map<UUID, Deque<String>> recentSignTexts = new HashMap<>();

    static Map<UUID, Deque<String>> getRecentSignTexts() {
        return recentSignTexts;
    }

    static SignController.SignEvent diversifySignText(ServerPlayer player, SignController.SignEvent signEvent, Random random) {
        // Null or blank input is returned as is and nothing is recorded.
        if (player == null || signEvent == null || signEvent.text1 == null || signEvent.text1.isBlank()) {
            return signEvent;
        }
        // Fixed messages are never swapped or recorded.
        if (signEvent.type == SignController.SignType.FIXED_MESSAGE) {
            return signEvent;
        }

        UUID playerId = player.m_20148_();
        Deque<String> recent = recentSignTexts.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        String normalized = normalizeSignText(signEvent.text1);
        String chosen = signEvent.text1;

        // The replacement can be the current text when no fresh option exists, so the repeat is
        // still kept.
        if (recent.contains(normalized)) {
            String replacement = pickAlternativeLineForType(player, signEvent.type, signEvent.text1, recent, random);
            if (replacement != null && !replacement.isBlank()) {
                chosen = replacement;
                normalized = normalizeSignText(chosen);
            }
        }

        // Recorded even when it repeats; entries past 12 are dropped from the front.
        recent.addLast(normalized);
        while (recent.size() > 12) {
            recent.removeFirst();
        }
        // Returns the original object when unchanged; otherwise it copies every field except
        // text1.
        if (chosen.equals(signEvent.text1)) {
            return signEvent;
        }
        return new SignController.SignEvent(signEvent.id,
            signEvent.triggerDay,
            signEvent.timeOfDay,
            signEvent.repeatable,
            signEvent.type,
            chosen,
            signEvent.color1,
            signEvent.text2,
            signEvent.color2);
    }

    static boolean isResponseTooCloseToRecent(ServerPlayer player, String response) {
        if (player == null) {
            return false;
        }
        return SignTextQuality.isResponseTooCloseToRecent(recentSignTexts.get(player.m_20148_()), response);
    }

    private static String pickAlternativeLineForType(
        ServerPlayer player,
        SignController.SignType type,
        String current,
        Deque<String> recent,
        Random random
    ) {
        // Only cave warnings supply a player-specific fallback to the pool.
        String caveFallback = type == SignController.SignType.CAVE_WARNING
            ? SignController.buildCaveWarningFallback(player) : null;
        String[] pool = SignResponsePolicy.repeatedSignAlternatives(type, caveFallback);
        if (pool.length == 0) {
            return current;
        }
        List<String> options = new ArrayList<>();
        for (String option : pool) {
            if (option == null || option.isBlank()) {
                continue;
            }
            if (recent.contains(normalizeSignText(option))) {
                continue;
            }
            options.add(option);
        }
        if (options.isEmpty()) {
            return current;
        }
        return options.get(random.nextInt(options.size()));
    }

    /**
     * Lowercases, turns any character outside a-z, 0-9 and space into a space, collapses
     * whitespace and trims, so "Don't GO!" becomes "don t go".
     */
    private static String normalizeSignText(String text) {
        if (text == null) {
            return "";
        }
        return text.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9 ]", " ")
            .replaceAll("\\s+", " ")
            .trim();
    }
}
