/*
 * Picks the chat model id from a system property, then an environment variable, then a built-in
 * default, and fits request settings to that id. adjustedMaxTokens raises a token limit to a floor
 * that depends on the model family. addModelControls writes the model and, for two id prefixes, a
 * reasoning_effort field into a JSON payload. Both reread the configuration on each call.
 */
package com.example.alexhorror.sign;

import com.google.gson.JsonObject;

final class GroqChatModelSettings {
    private static final String DEFAULT_MODEL = "openai/gpt-oss-120b";
    private static final String MODEL_PROPERTY = "alexhorror.groq.model";
    private static final String MODEL_ENV = "ALEX_GROQ_MODEL";
    private static final String GPT_OSS_PREFIX = "openai/gpt-oss-";
    private static final String QWEN_3_PREFIX = "qwen/qwen3";

    /**
     * Floors used by adjustedMaxTokens: for GPT_OSS_PREFIX ids, 2048 on JSON requests and 1024
     * otherwise. For QWEN_3_PREFIX ids, 128 applies to text requests only.
     */
    private static final int GPT_OSS_MIN_JSON_MAX_TOKENS = 2048;
    private static final int GPT_OSS_MIN_TEXT_MAX_TOKENS = 1024;
    private static final int QWEN_MIN_TEXT_MAX_TOKENS = 128;

    private GroqChatModelSettings() {
    }

    /**
     * A blank property falls through to the environment, and a blank variable to the default.
     * Values found are trimmed.
     */
    static String modelId() {
        String configured = System.getProperty(MODEL_PROPERTY);
        if (configured != null && !configured.isBlank()) {
            return configured.trim();
        }
        configured = System.getenv(MODEL_ENV);
        if (configured != null && !configured.isBlank()) {
            return configured.trim();
        }
        return DEFAULT_MODEL;
    }

    /**
     * Requests below 1 become 1 first. A 300-token JSON request becomes 2048 for a GPT_OSS_PREFIX
     * id and stays 300 for a QWEN_3_PREFIX id, and a 50-token text request becomes 128 for
     * QWEN_3_PREFIX.
     */
    static int adjustedMaxTokens(int requested, boolean jsonRequest) {
        String model = modelId();
        int safeRequested = Math.max(1, requested);
        if (isGptOss(model)) {
            return Math.max(safeRequested, jsonRequest ? GPT_OSS_MIN_JSON_MAX_TOKENS : GPT_OSS_MIN_TEXT_MAX_TOKENS);
        }
        if (isQwen3(model) && !jsonRequest) {
            return Math.max(safeRequested, QWEN_MIN_TEXT_MAX_TOKENS);
        }
        return safeRequested;
    }

    static void addModelControls(JsonObject payload, boolean jsonRequest) {
        if (payload == null) {
            return;
        }
        // Model ids matching neither prefix get only the model field, with no reasoning_effort.
        String model = modelId();
        payload.addProperty("model", model);
        if (isGptOss(model)) {
            payload.addProperty("reasoning_effort", "medium");
        } else if (isQwen3(model)) {
            payload.addProperty("reasoning_effort", "none");
        }
    }

    static boolean supportsStrictJsonSchema(String model) {
        if (model == null) {
            return false;
        }
        return false;
    }

    private static boolean isGptOss(String model) {
        return model != null && model.startsWith(GPT_OSS_PREFIX);
    }

    private static boolean isQwen3(String model) {
        return model != null && model.startsWith(QWEN_3_PREFIX);
    }
}
