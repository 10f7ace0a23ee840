/*
 * Finds the Groq API key by trying sources in order and returning the first non-blank one. The
 * order is the player's temporary key, then the server-wide temporary key, the config override,
 * the system property and the environment variable. When shared keys are blocked for a player,
 * only that player's own key can be returned. Temporary keys exist only in static memory; the
 * setters trim input and treat null or blank as removal.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.config.DiscLootConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Resolve Groq API key without logging secret values.
 */
final class SignLlmKeys {
    /**
     * Volatile so a key set on one thread is visible to lookups on other threads.
     */
    private static volatile String temporaryGroqApiKey = null;
    /**
     * Per-player temporary keys, keyed by UUID in a concurrent map for access from several
     * threads.
     */
    private static final Map<UUID, String> temporaryGroqApiKeysByPlayer = new ConcurrentHashMap<>();

    private SignLlmKeys() {
    }

    static String getGroqApiKey() {
        return getGroqApiKey(null);
    }

    /**
     * A player's own key wins even when shared keys are blocked. With a null player, both the
     * per-player lookup and the block check are skipped.
     */
    static String getGroqApiKey(ServerPlayer player) {
        if (player != null) {
            String playerKey = temporaryGroqApiKeysByPlayer.get(player.m_20148_());
            if (playerKey != null && !playerKey.isBlank()) {
                return playerKey;
            }
        }
        // When blocked, null is returned without consulting the temporary, config, property or
        // environment sources.
        if (serverSharedKeysBlockedFor(player)) {
            return null;
        }
        if (temporaryGroqApiKey != null && !temporaryGroqApiKey.isBlank()) {
            return temporaryGroqApiKey;
        }
        String config = DiscLootConfig.groqApiKeyOverride();
        if (config != null && !config.isBlank()) return config;
        String prop = System.getProperty("alexhorror.groq.apiKey");
        if (prop != null && !prop.isBlank()) return prop;
        String env = System.getenv("ALEX_GROQ_API_KEY");
        if (env != null && !env.isBlank()) return env;
        return null;
    }

    static void setTemporaryGroqApiKey(String key) {
        // Null or blank input stores null, which clears the shared key.
        temporaryGroqApiKey = (key == null || key.isBlank()) ? null : key.trim();
    }

    static void clearTemporaryGroqApiKey() {
        temporaryGroqApiKey = null;
    }

    /**
     * A null player id is ignored, and a null or blank key removes that player's entry instead of
     * storing it.
     */
    static void setTemporaryGroqApiKey(UUID playerId, String key) {
        if (playerId == null) {
            return;
        }
        if (key == null || key.isBlank()) {
            temporaryGroqApiKeysByPlayer.remove(playerId);
            return;
        }
        temporaryGroqApiKeysByPlayer.put(playerId, key.trim());
    }

    static void clearTemporaryGroqApiKey(UUID playerId) {
        if (playerId != null) {
            temporaryGroqApiKeysByPlayer.remove(playerId);
        }
    }

    /**
     * The no-player variant sees only the shared sources and never the per-player keys.
     */
    static boolean hasGroqApiKeyConfigured() {
        String key = getGroqApiKey();
        return key != null && !key.isBlank();
    }

    static boolean hasGroqApiKeyConfigured(ServerPlayer player) {
        String key = getGroqApiKey(player);
        return key != null && !key.isBlank();
    }

    /**
     * Blocking needs a non-null player and the config option useServerApiKeysForMultiplayer off.
     * It also needs player.m_20194_() to be non-null and its m_7416_() to be above 1.
     */
    private static boolean serverSharedKeysBlockedFor(ServerPlayer player) {
        if (player == null || DiscLootConfig.useServerApiKeysForMultiplayer()) {
            return false;
        }
        return player.m_20194_() != null && player.m_20194_().m_7416_() > 1;
    }
}
