/*
 * Produces a short in-character chat reply for a mimicked player through a Groq chat-completions
 * endpoint. generateReply looks up the key owner's API key and builds system and user prompts;
 * request POSTs them as JSON asynchronously, and parse extracts the first choice's content. That
 * content goes through sanitizeGeneratedReply before reaching the caller. A missing key, a non-2xx
 * status, missing content, a rejected reply or an exception in the chain all resolve to the
 * caller's fallback. Log lines carry the TEMP_DIAG tag and the time elapsed since startedMs.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.AlexHorrorMod;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public final class TheOneWhoStayedLlmBridge {
	/**
	 * The alexhorror.groq.endpoint system property overrides the endpoint, but it is read only
	 * once, when the class loads.
	 */
	private static final String GROQ_ENDPOINT = System.getProperty("alexhorror.groq.endpoint", "https://api.groq.com/openai/v1/chat/completions");
	/**
	 * This limit covers the whole request; HTTP_CLIENT applies a separate 3-second connect limit.
	 */
	private static final int GROQ_TIMEOUT_SECONDS = 12;
	/**
	 * Normalized replies or examples shorter than this are never counted as replays, so a short
	 * greeting may match a sample and still be used.
	 */
	private static final int MIN_REPLAY_NORMALIZED_CHARS = 12;
	private static final String TEMP_DIAG = "[TEMP-TOWS-DIAG]";

	/**
	 * A single client is shared by every request. Because sendAsync is used, generateReply returns
	 * its future before any response arrives.
	 */
	private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(3))
			.build();

	private TheOneWhoStayedLlmBridge() {
	}

	public static boolean hasApiKey(ServerPlayer keyOwner) {
		return SignLlmKeys.hasGroqApiKeyConfigured(keyOwner);
	}

	/**
	 * The returned future completes with the sanitized reply or the fallback, and the
	 * exceptionally stage keeps request errors from reaching callers. wrongnessAllowed changes
	 * only the final sentence of the system prompt.
	 */
	public static CompletableFuture<String> generateReply(ServerPlayer keyOwner, String copiedName, String addressedName,
			String addressedMessage, String styleSamples, String voiceSamples, String sceneMemory, boolean wrongnessAllowed,
			String fallback) {
		String apiKey = SignLlmKeys.getGroqApiKey(keyOwner);
		// Without a key no network call is made and the future is already complete; the log line
		// handles a null keyOwner here.
		if (apiKey == null || apiKey.isBlank()) {
			AlexHorrorMod.LOGGER.info("{} llm skipped reason=no_groq_key keyOwner={} copied={} addressed={} fallback='{}'",
					TEMP_DIAG,
					keyOwner == null ? "null" : keyOwner.m_6302_(),
					safe(copiedName),
					safe(addressedName),
					safe(fallback));
			return CompletableFuture.completedFuture(fallback);
		}

		String system = "You write one Minecraft chat reply as an absent player being mimicked by a horror event. "
				+ "Do not mention being an AI, do not add quotes, do not use stage directions, and do not explain. "
				+ "Keep it short and plausible. Imitate punctuation, casing, rhythm, and word choice from examples, but write a new answer to the addressed player's exact message. "
				+ "Do not replay an example as the reply. Never write debug, command, candidate, eligibility, controller, or event-status text. "
				+ "Never claim real-world private knowledge. "
				+ (wrongnessAllowed ? "A slight wrongness is allowed if the prompt pressures identity or absence. " : "Act normal and do not reveal the horror. ");
		// Each field goes through safe, so null or blank values appear as "none" and embedded line
		// breaks cannot add lines to the prompt.
		String user = "Copied player name: " + safe(copiedName) + "\n"
				+ "Addressed player: " + safe(addressedName) + "\n"
				+ "What they said: " + safe(addressedMessage) + "\n"
				+ "Recent copied-player style samples: " + safe(styleSamples) + "\n"
				+ "Approved voice transcript examples: " + safe(voiceSamples) + "\n"
				+ "Scene memory: " + safe(sceneMemory) + "\n"
				+ "Use the samples only as style evidence, not as candidate replies. Do not copy diagnostic phrases or repeat old lines unless a very short greeting/reaction truly fits.\n"
				+ "Write only the new reply text, in the copied player's style.";

		long startedMs = System.currentTimeMillis();
		AlexHorrorMod.LOGGER.info("{} llm request start keyOwner={} copied={} addressed={} wrongness={} styleChars={} voiceChars={} memoryChars={} prompt='{}'",
				TEMP_DIAG,
				keyOwner.m_6302_(),
				safe(copiedName),
				safe(addressedName),
				wrongnessAllowed,
				safe(styleSamples).length(),
				safe(voiceSamples).length(),
				safe(sceneMemory).length(),
				safe(addressedMessage));

		return request(apiKey, system, user, startedMs)
				.thenApply(raw -> {
					// All three sample sources are passed so that a reply copying any of them
					// falls back.
					String sanitized = sanitizeGeneratedReply(raw, addressedMessage, styleSamples, voiceSamples, sceneMemory, fallback);
					AlexHorrorMod.LOGGER.info("{} llm sanitized elapsedMs={} rawBlank={} usedFallback={} sanitized='{}'",
							TEMP_DIAG,
							Math.max(0L, System.currentTimeMillis() - startedMs),
							raw == null || raw.isBlank(),
							sanitized.equals(fallback),
							safe(sanitized));
					return sanitized;
				})
				.exceptionally(error -> {
					AlexHorrorMod.LOGGER.info("{} llm exception elapsedMs={} error={} fallback='{}'",
							TEMP_DIAG,
							Math.max(0L, System.currentTimeMillis() - startedMs),
							error.toString(),
							safe(fallback));
					return fallback;
				});
	}

	/**
	 * The body holds the model controls from GroqChatModelSettings, temperature 0.78, max_tokens
	 * adjusted from 96, and a messages array with the system message before the user message.
	 */
	private static CompletableFuture<String> request(String apiKey, String systemPrompt, String userPrompt, long startedMs) {
		JsonObject root = new JsonObject();
		GroqChatModelSettings.addModelControls(root, false);
		root.addProperty("temperature", 0.78);
		root.addProperty("max_tokens", GroqChatModelSettings.adjustedMaxTokens(96, false));
		JsonArray messages = new JsonArray();
		JsonObject system = new JsonObject();
		system.addProperty("role", "system");
		system.addProperty("content", systemPrompt);
		messages.add(system);
		JsonObject user = new JsonObject();
		user.addProperty("role", "user");
		user.addProperty("content", userPrompt);
		messages.add(user);
		root.add("messages", messages);

		HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(GROQ_ENDPOINT))
				.timeout(Duration.ofSeconds(GROQ_TIMEOUT_SECONDS))
				.header("Content-Type", "application/json")
				.header("Authorization", "Bearer " + apiKey)
				.POST(HttpRequest.BodyPublishers.ofString(root.toString(), StandardCharsets.UTF_8))
				.build();

		// Status and body size are logged before parsing; a null from parse later becomes the
		// fallback in sanitizeGeneratedReply.
		return HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
				.thenApply(response -> {
					AlexHorrorMod.LOGGER.info("{} llm http response status={} elapsedMs={} bodyChars={}",
							TEMP_DIAG,
							response == null ? -1 : response.statusCode(),
							Math.max(0L, System.currentTimeMillis() - startedMs),
							response == null || response.body() == null ? 0 : response.body().length());
					return parse(response);
				});
	}

	private static String parse(HttpResponse<String> response) {
		// A missing response or a non-2xx status yields null rather than an exception.
		if (response == null || response.statusCode() < 200 || response.statusCode() >= 300) {
			return null;
		}
		// Malformed JSON or unexpected element types throw here, and the exception travels up to
		// the exceptionally handler in generateReply.
		JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
		JsonArray choices = root.getAsJsonArray("choices");
		if (choices == null || choices.isEmpty()) {
			return null;
		}
		// Only the first choice is read.
		JsonObject first = choices.get(0).getAsJsonObject();
		JsonObject message = first.getAsJsonObject("message");
		if (message != null && message.has("content")) {
			return message.get("content").getAsString();
		}
		return null;
	}

	/**
	 * With empty sample strings every replay check returns false, so only the other filters apply.
	 */
	static String sanitizeGeneratedReply(String raw, String addressedMessage, String fallback) {
		return sanitizeGeneratedReply(raw, addressedMessage, "", "", "", fallback);
	}

	static String sanitizeGeneratedReply(String raw, String addressedMessage, String styleSamples, String voiceSamples,
			String sceneMemory, String fallback) {
		if (raw == null) {
			return fallback;
		}
		// Flattens the reply to one line: "hey\n\n  steve " becomes "hey steve".
		String text = raw.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
		if (text.isBlank()) {
			return fallback;
		}
		// Removes one matching pair of surrounding double or single quotes, and the length check
		// keeps a lone quote character from being cut. Example: "\"see you\"" becomes "see you".
		if (text.length() > 1
				&& ((text.startsWith("\"") && text.endsWith("\"")) || (text.startsWith("'") && text.endsWith("'")))) {
			text = text.substring(1, text.length() - 1).trim();
		}
		// Caps the text at 96 characters after unquoting, then trims any space left at the cut.
		if (text.length() > 96) {
			text = text.substring(0, 96).trim();
		}

		String lower = text.toLowerCase(java.util.Locale.ROOT);
		if (lower.contains("as an ai") || lower.contains("i am an ai") || lower.contains("stage direction")) {
			return fallback;
		}
		if (containsForbiddenOperationalText(lower)) {
			return fallback;
		}
		// Rejects a reply that only echoes the addressed message, ignoring case and punctuation:
		// "Where are you?" and "where are you" both normalize to "where are you".
		if (addressedMessage != null && normalizedForComparison(text).equals(normalizedForComparison(addressedMessage))) {
			return fallback;
		}
		// A match against any single source is enough to fall back.
		if (looksLikeExampleReplay(text, styleSamples) || looksLikeExampleReplay(text, voiceSamples) || looksLikeExampleReplay(text, sceneMemory)) {
			return fallback;
		}
		return text;
	}

	/**
	 * Expects lowercased input, since every phrase here is lowercase. It blocks diagnostic field
	 * names and the event's own names from reaching chat.
	 */
	private static boolean containsForbiddenOperationalText(String lower) {
		return lower.contains("eligible candidate")
				|| lower.contains("eligable candidate")
				|| lower.contains("no eligible")
				|| lower.contains("no eligable")
				|| lower.contains("communicationeligible")
				|| lower.contains("voiceplaybackeligible")
				|| lower.contains("voicetext=")
				|| lower.contains("clips=")
				|| lower.contains("copied=")
				|| lower.contains("queued=")
				|| lower.contains("prompt='")
				|| lower.contains("debug preview")
				|| lower.contains("theonewhostayed")
				|| lower.contains("the one who stayed")
				|| lower.contains("alexhorror");
	}

	private static String normalizedForComparison(String value) {
		if (value == null) {
			return "";
		}
		return value.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]+", " ").replaceAll("\\s+", " ").trim();
	}

	private static boolean looksLikeExampleReplay(String reply, String examples) {
		String normalizedReply = normalizedForComparison(reply);
		// A reply too short to compare, or null or blank example text, never counts as a replay.
		if (normalizedReply.length() < MIN_REPLAY_NORMALIZED_CHARS || examples == null || examples.isBlank()) {
			return false;
		}
		// Examples are split on '|', and only exact equality after normalizing counts, so a reply
		// that contains an example plus more words still passes.
		for (String rawExample : examples.split("\\|")) {
			String example = stripSpeakerPrefix(rawExample);
			String normalizedExample = normalizedForComparison(example);
			// Short examples are skipped as well, so a one-word sample cannot block a reply.
			if (normalizedExample.length() >= MIN_REPLAY_NORMALIZED_CHARS
					&& normalizedReply.equals(normalizedExample)) {
				return true;
			}
		}
		return false;
	}

	// Drops a leading "speaker:" label when the colon appears early in the sample.
	private static String stripSpeakerPrefix(String value) {
		if (value == null) {
			return "";
		}
		String trimmed = value.trim();
		int colon = trimmed.indexOf(':');
		// Any colon within the first 32 characters of the trimmed sample is treated as the end of
		// the label: "Steve: see you later" becomes "see you later".
		if (colon >= 0 && colon < 32) {
			return trimmed.substring(colon + 1).trim();
		}
		return trimmed;
	}

	/**
	 * Serves both log fields and prompt text: null or blank becomes "none", and CR and LF become
	 * spaces so each value stays on one line.
	 */
	private static String safe(String value) {
		if (value == null || value.isBlank()) {
			return "none";
		}
		return value.replace('\r', ' ').replace('\n', ' ').trim();
	}
}
