/*
 * Cleans language-model text for display on a sign and scores candidate lines for quality.
 * sanitizeLlmResponse strips formatting, quotes and speaker labels, rejects roleplay actions,
 * refusals and overdramatic lines, and swaps friendly phrasing for fixed replies. It then caps the
 * result at eight words and 42 characters. The boolean checks lowercase the text and keep only
 * letters, digits and spaces, and some keep question marks. They then compare lines by exact
 * match, substring containment, keyword overlap ratio or keyword Jaccard similarity. Every member
 * is static and every constant set is immutable, so calls share no state.
 */
package com.example.alexhorror.sign;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class SignTextQuality {

    /**
     * Tokens are lowercased before lookup in extractKeywords, so entries must be lowercase.
     */
    private static final Set<String> RELEVANCE_STOPWORDS = Set.of(
        "a", "an", "the", "and", "or", "but", "if", "then", "is", "are", "was", "were",
        "to", "for", "of", "in", "on", "at", "it", "this", "that", "you", "me", "i", "we",
        "he", "she", "they", "them", "my", "your", "our", "be", "am", "do", "does", "did",
        "have", "has", "had", "not", "no", "yes", "so", "as", "with", "from", "by", "about"
    );

    /**
     * The inline (?i) makes the label match case-insensitive, so "Reply : hello" becomes "hello";
     * only the first leading label is removed.
     */
    private static final Pattern LEADING_LABEL_PATTERN = Pattern.compile("^(?i)(alex|sign|message|response|reply)\\s*:\\s*");
    /**
     * matches() needs the whole string, hence the outer ".*"; without DOTALL the dots stop at line
     * breaks, so multi-line text does not match here.
     */
    private static final Pattern BRACKETED_ACTION_PATTERN = Pattern.compile(".*(\\*[^*]{1,40}\\*|\\[[^\\]]{1,40}\\]|\\([^)]{1,40}\\)).*");
    /**
     * Checked only against the first word of a line, after an optional leading "alex".
     */
    private static final Set<String> ACTION_STYLE_TOKENS = Set.of(
        "whispers", "whispering", "chuckles", "smirks", "sighs", "giggles", "laughs", "grins", "murmurs"
    );

    /**
     * Compared by exact equality with the normalized text, which has no punctuation, so entries
     * carry none.
     */
    private static final Set<String> GENERIC_LOW_SIGNAL_RESPONSES = Set.of(
        "im watching you",
        "i am watching you",
        "turn around",
        "its too late",
        "you cant leave",
        "wake up"
    );
    /**
     * Any substring hit rejects the whole response.
     */
    private static final Set<String> OVERDRAMATIC_PHRASES = Set.of(
        "end of the world",
        "world will end",
        "apocalypse",
        "eternal darkness",
        "your doom",
        "inevitable end",
        "final judgment",
        "you are doomed forever"
    );
    /**
     * Any hit makes hardenFriendlyPhrase replace the entire line rather than edit it.
     */
    private static final Set<String> OVERFRIENDLY_PHRASES = Set.of(
        "nice to meet you",
        "nice to meet you too",
        "good to meet you",
        "happy to help",
        "how can i help",
        "glad to see you",
        "great to see you",
        "hello friend"
    );
    /**
     * Matched exactly against normalizeForQuality output.
     */
    private static final Set<String> LOW_QUALITY_REPLY_PHRASES = Set.of(
        "where are you",
        "i am fine now",
        "im fine now",
        "i am fine",
        "im fine"
    );
    /**
     * Used for exact, substring and keyword-Jaccard comparisons; "words won t change anything" is
     * the normalized form of "won't".
     */
    private static final Set<String> STALE_TEMPLATE_RESPONSES = Set.of(
        "not your decision",
        "words won t change anything",
        "too late to explain",
        "i read every word",
        "that was nothing",
        "not on your side",
        "time is not on your side here",
        "coords are not safe",
        "you can't leave",
        "i am watching you",
        "im watching you",
        "turn around"
    );
    /**
     * Feeds the abstract-keyword ratio in isAbstractLowImpactLine.
     */
    private static final Set<String> ABSTRACT_LOW_IMPACT_TOKENS = Set.of(
        "thing", "things", "nothing", "everything", "somehow", "somewhere",
        "decision", "words", "change", "safe", "late", "explain"
    );

    private SignTextQuality() {
    }

    /**
     * Returns null when the text is rejected, otherwise a single-line string of at most eight
     * words and 42 characters.
     */
    static String sanitizeLlmResponse(String raw) {
        if (raw == null) {
            return null;
        }
        // Runs before removeFormattingArtifacts deletes asterisks, which would otherwise erase
        // "*sighs*"-style markers.
        if (looksLikeRoleplayAction(raw)) {
            return null;
        }

        String cleaned = raw.replace('\r', ' ').replace('\n', ' ').trim();
        if (cleaned.isEmpty()) {
            return null;
        }

        // Quotes are stripped on both sides of label removal: "\"Alex: hi\"" loses its quotes and
        // then its label, while "Alex: \"hi\"" loses its label and then its quotes; both give
        // "hi".
        cleaned = removeFormattingArtifacts(cleaned);
        cleaned = stripOuterQuotes(cleaned);
        cleaned = LEADING_LABEL_PATTERN.matcher(cleaned).replaceFirst("").trim();
        cleaned = stripOuterQuotes(cleaned);
        cleaned = removeFormattingArtifacts(cleaned);

        if (cleaned.isEmpty()) {
            return null;
        }
        // Brackets, parentheses and a leading action word survive cleanup, so they are checked
        // again here.
        if (looksLikeRoleplayAction(cleaned)) {
            return null;
        }

        String lower = cleaned.toLowerCase(Locale.ROOT);
        if (lower.contains("as an ai") || lower.contains("language model") || lower.contains("i can't") || lower.contains("i cannot")) {
            return null;
        }
        for (String phrase : OVERDRAMATIC_PHRASES) {
            if (lower.contains(phrase)) {
                return null;
            }
        }
        // hardenFriendlyPhrase reads lower itself, so which phrase matched first does not matter;
        // the break stops further replacement.
        for (String phrase : OVERFRIENDLY_PHRASES) {
            if (lower.contains(phrase)) {
                cleaned = hardenFriendlyPhrase(cleaned, lower);
                break;
            }
        }

        if (cleaned == null || cleaned.isBlank()) {
            return null;
        }
        // A nine-word line keeps its first eight words, rejoined with single spaces.
        if (wordCount(cleaned) > 8) {
            cleaned = trimToWordCount(cleaned, 8);
        }
        // A 50-character line becomes its first 39 characters plus "...", exactly 42.
        return truncateMessage(cleaned, 42);
    }

    /**
     * Null counts as generic; "Turn around!" normalizes to "turn around" and matches.
     */
    static boolean isVeryGenericResponse(String response) {
        if (response == null) {
            return true;
        }
        String normalized = response.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9 ]", " ")
            .replaceAll("\\s+", " ")
            .trim();
        return GENERIC_LOW_SIGNAL_RESPONSES.contains(normalized) || STALE_TEMPLATE_RESPONSES.contains(normalized);
    }

    /**
     * Blank input returns false here, unlike isVeryGenericResponse and isAbstractLowImpactLine,
     * which treat it as a hit.
     */
    static boolean isStaleTemplateResponse(String response) {
        if (response == null || response.isBlank()) {
            return false;
        }
        String normalized = normalizeForQuality(response);
        if (STALE_TEMPLATE_RESPONSES.contains(normalized)) {
            return true;
        }
        int words = wordCount(normalized);
        Set<String> responseKeys = extractKeywords(normalized);
        for (String template : STALE_TEMPLATE_RESPONSES) {
            if (template == null || template.isBlank()) {
                continue;
            }
            if (normalized.equals(template)) {
                return true;
            }
            // Containment runs both ways for lines up to ten words, so a fragment such as "too
            // late" matches the template "too late to explain".
            if (words <= 10 && (normalized.contains(template) || template.contains(normalized))) {
                return true;
            }
            Set<String> templateKeys = extractKeywords(template);
            if (responseKeys.isEmpty() || templateKeys.isEmpty()) {
                continue;
            }
            // "Time is not on your side" yields keys {time, side}, which against {time, side,
            // here} gives 2/3 ≈ 0.67 and falls below 0.72.
            double jaccard = keywordJaccard(responseKeys, templateKeys);
            if (jaccard >= 0.72) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects already-normalized text; "words change nothing" has three keys, all abstract, a
     * ratio of 1.0 within six words, so it returns true.
     */
    static boolean isAbstractLowImpactLine(String normalizedResponse) {
        if (normalizedResponse == null || normalizedResponse.isBlank()) {
            return true;
        }
        Set<String> keys = extractKeywords(normalizedResponse);
        if (keys.isEmpty()) {
            return true;
        }
        int abstractHits = 0;
        for (String key : keys) {
            if (ABSTRACT_LOW_IMPACT_TOKENS.contains(key)) {
                abstractHits += 1;
            }
        }
        // "nothing will change" gives keys {nothing, will, change}, two of them abstract, so 0.67
        // and false.
        double ratio = abstractHits / (double) Math.max(1, keys.size());
        return ratio >= 0.75 && wordCount(normalizedResponse) <= 6;
    }

    /**
     * The recent entries are compared directly with normalizeSignText output, so they must be
     * stored in that same form for the exact and substring checks to hit.
     */
    static boolean isResponseTooCloseToRecent(Collection<String> recent, String response) {
        if (response == null || response.isBlank() || recent == null || recent.isEmpty()) {
            return false;
        }
        String normalized = normalizeSignText(response);
        if (normalized.isBlank()) {
            return false;
        }
        if (recent.contains(normalized)) {
            return true;
        }
        Set<String> responseKeys = extractKeywords(normalized);
        if (responseKeys.isEmpty()) {
            return false;
        }
        for (String prior : recent) {
            if (prior == null || prior.isBlank()) {
                continue;
            }
            // The three-word minimum keeps one- or two-word responses from matching merely by
            // appearing inside a longer prior line.
            if ((normalized.contains(prior) || prior.contains(normalized)) && wordCount(normalized) >= 3) {
                return true;
            }
            Set<String> priorKeys = extractKeywords(prior);
            if (priorKeys.isEmpty()) {
                continue;
            }
            int overlap = 0;
            for (String key : responseKeys) {
                if (priorKeys.contains(key)) {
                    overlap += 1;
                }
            }
            // Overlap is divided by the smaller key set: response {cold, basement, door} against
            // prior {basement, door} gives 2/2 = 1.0, which is a match for lines up to ten words.
            double overlapRatio = overlap / (double) Math.max(1, Math.min(responseKeys.size(), priorKeys.size()));
            double jaccard = keywordJaccard(responseKeys, priorKeys);
            if ((overlapRatio >= 0.74 || jaccard >= 0.68) && wordCount(normalized) <= 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flags replies that are empty, stock filler, or echo the player's message back.
     */
    static boolean isLowQualityConversationalReply(String originalMessage, String response) {
        if (response == null || response.isBlank()) {
            return true;
        }
        String originalNorm = normalizeForQuality(originalMessage);
        String responseNorm = normalizeForQuality(response);
        if (responseNorm.isBlank()) {
            return true;
        }
        if (LOW_QUALITY_REPLY_PHRASES.contains(responseNorm)) {
            return true;
        }
        // normalizeForQuality keeps '?', so "Where did you go?" answered with "where did you go"
        // matches after the trailing mark is cut.
        if (originalNorm.endsWith("?") && responseNorm.equals(originalNorm.substring(0, Math.max(0, originalNorm.length() - 1)).trim())) {
            return true;
        }

        Set<String> originalKeys = extractKeywords(originalNorm);
        Set<String> responseKeys = extractKeywords(responseNorm);
        if (!originalKeys.isEmpty()) {
            int overlap = 0;
            for (String key : originalKeys) {
                if (responseKeys.contains(key)) {
                    overlap += 1;
                }
            }
            double overlapRatio = overlap / (double) originalKeys.size();
            // Original "the red door" has keys {red, door}; the reply "red door" covers both (1.0)
            // in two words, within max(3, 3), so it is flagged.
            if (overlapRatio >= 0.85 && wordCount(responseNorm) <= Math.max(3, wordCount(originalNorm))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps '?' so question detection still works; normalizeSignText drops it.
     */
    static String normalizeForQuality(String text) {
        if (text == null) {
            return "";
        }
        return text.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9 ?]", " ")
            .replaceAll("\\s+", " ")
            .trim();
    }

    /**
     * A leading space yields an empty first token, which the length check discards; null gives an
     * immutable empty set, otherwise a new mutable HashSet.
     */
    static Set<String> extractKeywords(String text) {
        if (text == null) {
            return Set.of();
        }
        String lower = text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ");
        String[] parts = lower.split("\\s+");
        Set<String> keywords = new HashSet<>();
        for (String part : parts) {
            if (part.length() < 3) {
                continue;
            }
            if (RELEVANCE_STOPWORDS.contains(part)) {
                continue;
            }
            keywords.add(part);
        }
        return keywords;
    }

    /**
     * Counts runs of non-whitespace after trimming; null or blank gives 0.
     */
    static int wordCount(String text) {
        if (text == null || text.isBlank()) {
            return 0;
        }
        return text.trim().split("\\s+").length;
    }

    /**
     * Returns a fixed line for each phrase family; other friendly phrases such as "hello friend"
     * fall through to the generic reply.
     */
    private static String hardenFriendlyPhrase(String cleaned, String lower) {
        if (lower.contains("nice to meet you")) {
            return "We've met before.";
        }
        if (lower.contains("happy to help") || lower.contains("how can i help")) {
            return "You're asking the wrong thing.";
        }
        if (lower.contains("glad to see you") || lower.contains("great to see you")) {
            return "I was already here.";
        }
        if (lower.equals("i'm alex") || lower.equals("im alex")) {
            return "You already know me.";
        }
        return "You shouldn't trust that tone.";
    }

    /**
     * "Alex whispers: hi" becomes "alex whispers hi", drops the prefix and starts with "whispers",
     * so it returns true.
     */
    private static boolean looksLikeRoleplayAction(String text) {
        if (text == null || text.isBlank()) {
            return false;
        }
        String lower = text.toLowerCase(Locale.ROOT).trim();
        if (BRACKETED_ACTION_PATTERN.matcher(lower).matches()) {
            return true;
        }
        String normalized = lower.replaceAll("[^a-z ]", " ").replaceAll("\\s+", " ").trim();
        if (normalized.isEmpty()) {
            return false;
        }
        if (normalized.startsWith("alex ")) {
            normalized = normalized.substring(5).trim();
        }
        String[] parts = normalized.split(" ");
        if (parts.length == 0) {
            return false;
        }
        return ACTION_STYLE_TOKENS.contains(parts[0]);
    }

    /**
     * Intersection over union: {a, b, c} against {b, c, d} gives 2 / (3 + 3 - 2) = 0.5; an empty
     * side returns 0.
     */
    private static double keywordJaccard(Set<String> a, Set<String> b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) {
            return 0.0;
        }
        int overlap = 0;
        for (String key : a) {
            if (b.contains(key)) {
                overlap += 1;
            }
        }
        int union = a.size() + b.size() - overlap;
        if (union <= 0) {
            return 0.0;
        }
        return overlap / (double) union;
    }

    /**
     * Returns the input unchanged when it is within the limit; otherwise original spacing is lost
     * in the join.
     */
    private static String trimToWordCount(String text, int maxWords) {
        String[] words = text.trim().split("\\s+");
        if (words.length <= maxWords) {
            return text;
        }
        return String.join(" ", Arrays.copyOf(words, maxWords));
    }

    /**
     * Markdown markers are removed anywhere, but dashes and bullets only at the start, then inner
     * whitespace runs collapse to one space.
     */
    private static String removeFormattingArtifacts(String text) {
        String cleaned = text;
        cleaned = cleaned.replace("`", "");
        cleaned = cleaned.replace("*", "");
        cleaned = cleaned.replace("_", "");
        cleaned = cleaned.replace("~", "");
        cleaned = cleaned.replaceAll("^[\\-\\u2022\\s]+", "");
        cleaned = cleaned.replaceAll("\\s{2,}", " ").trim();
        return cleaned;
    }

    /**
     * Peels matching pairs repeatedly, so "\"'hi'\"" becomes "'hi'" and then "hi"; curly quotes
     * need the proper opening and closing characters.
     */
    private static String stripOuterQuotes(String text) {
        if (text == null || text.length() < 2) {
            return text;
        }
        String result = text;
        while (result.length() >= 2) {
            char first = result.charAt(0);
            char last = result.charAt(result.length() - 1);
            boolean quoted = (first == '"' && last == '"')
                || (first == '\'' && last == '\'')
                || (first == '\u201c' && last == '\u201d')
                || (first == '\u2018' && last == '\u2019');
            if (!quoted) {
                break;
            }
            result = result.substring(1, result.length() - 1).trim();
        }
        return result;
    }

    /**
     * Same normalization as isVeryGenericResponse, so recent-line entries should be stored in this
     * form.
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

    /**
     * Math.max guards limits under three; the "..." keeps the total at maxLength.
     */
    private static String truncateMessage(String message, int maxLength) {
        if (message == null) {
            return "";
        }
        if (message.length() <= maxLength) {
            return message;
        }
        return message.substring(0, Math.max(0, maxLength - 3)) + "...";
    }
}
