/*
 * Turns a chat or voice input into one of three outcomes: ignore it, only remember it, or open a
 * ticket with a relevance score. It then plans when a response window opens. classify runs fixed
 * keyword checks in a set priority order. planWindow takes a relevance score such as the one
 * classify returns and adjusts it with further cues. It maps the result to one of four delay bands
 * and picks a random delay inside that band, capped before the expiry time. Both methods share
 * normalize, so matching only ever sees lowercase letters, digits and single spaces.
 */
package com.example.alexhorror.sign;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

final class ListeningIntentPolicy {
    /**
     * Matched against the whole normalized text, so the question word must be the first word, and
     * \b stops a longer word such as "whose" from counting as "who".
     */
    private static final Pattern QUESTION_LIKE_PATTERN = Pattern.compile(
        "^(who|what|where|why|how|is|are|do|did|can|will|would|could)\\b.*"
    );

    /**
     * Millisecond bounds of the four delay bands; higher intent gets an earlier band, and the
     * bands leave 100 ms gaps between them (2200 to 2300, 5200 to 5300, 9200 to 9300).
     */
    private static final long DELAY_STRIKE_MIN_MS = 900L;
    private static final long DELAY_STRIKE_MAX_MS = 2200L;
    private static final long DELAY_BREATH_MIN_MS = 2300L;
    private static final long DELAY_BREATH_MAX_MS = 5200L;
    private static final long DELAY_HAUNT_MIN_MS = 5300L;
    private static final long DELAY_HAUNT_MAX_MS = 9200L;
    private static final long DELAY_LINGER_MIN_MS = 9300L;
    private static final long DELAY_LINGER_MAX_MS = 15000L;

    private ListeningIntentPolicy() {
    }

    enum Action {
        IGNORE,
        REMEMBER_ONLY,
        OPEN_TICKET
    }

    /**
     * IGNORE and REMEMBER_ONLY always come with score 0.0; only OPEN_TICKET carries a nonzero
     * relevance score, from 0.68 to 0.95.
     */
    record InputDecision(
        Action action,
        double relevanceScore,
        String reason
    ) {
    }

    /**
     * Returns on the first rule that fires, so order sets precedence: blank or noise,
     * low-confidence voice, facts or plans, direct address or danger, questions, discovery or
     * director focus, typed statements, then casual_statement. For example "alex i am going to
     * build here" hits the plan rule first and is only remembered as short_term_plan, not opened
     * as direct_address.
     */
    static InputDecision classify(
        String content,
        boolean voiceSource,
        double transcriptConfidence,
        boolean inCaveOrNight,
        String directorFocus
    ) {
        String normalized = normalize(content);
        // Null content normalizes to blank text and returns here, so the raw content check below
        // never sees null.
        if (normalized.isBlank() || isNoise(normalized)) {
            return new InputDecision(Action.IGNORE, 0.0D, "low_signal");
        }
        // Voice transcripts under 0.74 confidence are dropped before any keyword check, even a
        // danger phrase; typed input skips this gate whatever confidence is passed.
        if (voiceSource && transcriptConfidence < 0.74D) {
            return new InputDecision(Action.IGNORE, 0.0D, "low_confidence_voice");
        }

        // The raw text is checked for '?' because normalize strips punctuation.
        boolean directQuestion = QUESTION_LIKE_PATTERN.matcher(normalized).matches() || content.contains("?");
        // Only a leading whole word "alex" counts; "alexa" or "hey alex" does not.
        boolean directAddress = normalized.equals("alex") || normalized.startsWith("alex ");
        // Plain substring tests, so "run" also fires inside "running" or "brunch".
        boolean danger = containsAny(normalized, "help", "run", "behind you", "who is there", "where are you", "heard something", "something is here", "scared", "afraid");
        boolean discovery = containsAny(normalized, "i found", "i discovered", "i saw", "i hear", "i heard");
        boolean explicitFact = containsAny(normalized, "this is my base", "this is my home", "this is home", "this is my house", "remember this as");
        boolean plan = containsAny(normalized, "im thinking", "i am thinking", "i should build", "im going to", "i am going to", "i plan to", "lets build");
        // directorFocus is tested raw and case-sensitively, unlike the content, and both a cave or
        // mining focus and a cave-like word in the message are needed.
        boolean focusMatch = directorFocus != null
            && !directorFocus.isBlank()
            && (directorFocus.contains("cave") || directorFocus.contains("mining"))
            && containsAny(normalized, "cave", "mine", "dark", "deep");

        if (explicitFact || plan) {
            return new InputDecision(Action.REMEMBER_ONLY, 0.0D, explicitFact ? "durable_fact" : "short_term_plan");
        }
        if (directAddress || danger) {
            return new InputDecision(Action.OPEN_TICKET, 0.95D, directAddress ? "direct_address" : "urgent_signal");
        }
        if (directQuestion) {
            return new InputDecision(Action.OPEN_TICKET, 0.78D, "question");
        }
        if (discovery || focusMatch) {
            // Being in a cave or at night raises the score from 0.68 to 0.76 here.
            return new InputDecision(Action.OPEN_TICKET, inCaveOrNight ? 0.76D : 0.68D, discovery ? "discovery" : "director_focus");
        }
        // Only typed input reaches this fallback; voice that matched nothing above is ignored as
        // casual.
        if (!voiceSource && isMeaningfulTypedStatement(normalized)) {
            return new InputDecision(Action.OPEN_TICKET, inCaveOrNight ? 0.72D : 0.68D, "typed_statement");
        }
        return new InputDecision(Action.IGNORE, 0.0D, "casual_statement");
    }

    /**
     * Adds fixed boosts for voice, question, challenge, cave-like words and cave or night. It
     * subtracts for input that is not novel and for one to three words, then clamps to 0..1. E.g.
     * voice "who is there" at 0.95, not in a cave, novel: 0.95 + 0.04 + 0.07 - 0.05 = 1.01,
     * clamped to 1.0, giving the strike band.
     */
    static WindowPlan planWindow(
        String content,
        double relevanceScore,
        boolean voiceSource,
        boolean inCaveOrNight,
        boolean novelRelativeToRecentSigns,
        double thresholdUsed,
        long nowMs,
        long expiresAtMs,
        Random random
    ) {
        String normalized = normalize(content);
        // Uses the null-safe helper because content is not checked for null in this method.
        boolean questionLike = QUESTION_LIKE_PATTERN.matcher(normalized).matches() || contains(content, "?");
        // "are you" alone already covers "who are you" and "where are you".
        boolean challengeLike = normalized.contains("who are you")
            || normalized.contains("what are you")
            || normalized.contains("are you")
            || normalized.contains("do you")
            || normalized.contains("anybody")
            || normalized.contains("anyone");
        boolean caveLike = normalized.contains("cave")
            || normalized.contains("mine")
            || normalized.contains("dark")
            || normalized.contains("forest")
            || normalized.contains("deep")
            || normalized.contains("void");

        double intentScore = relevanceScore;
        if (voiceSource) {
            intentScore += 0.04D;
        }
        if (questionLike) {
            intentScore += 0.07D;
        }
        if (challengeLike) {
            intentScore += 0.08D;
        }
        if (caveLike) {
            intentScore += 0.06D;
        }
        if (inCaveOrNight) {
            intentScore += 0.05D;
        }
        if (!novelRelativeToRecentSigns) {
            intentScore -= 0.08D;
        }
        // normalized holds single spaces, so split gives the word count; blank text counts as 0
        // and escapes the short-input penalty.
        int words = normalized.isBlank() ? 0 : normalized.split(" ").length;
        if (words > 0 && words <= 3) {
            intentScore -= 0.05D;
        }
        intentScore = clamp01(intentScore);

        DelayBand delayBand = pickDelayBand(intentScore);
        // nextDouble is below 1, so the delay lies in [min, max); e.g. strike with 0.5 gives 900 +
        // 0.5 × 1300 = 1550 ms. Math.max keeps the span at least 1 ms.
        long delay = delayBand.minMs + (long) (random.nextDouble() * Math.max(1L, delayBand.maxMs - delayBand.minMs));
        long readyAt = nowMs + delay;
        // If the delay would reach expiry, the window opens 750 ms before expiry instead, but
        // never before now. With now 10000 and delay 1550, expiry 11000 gives 10250, and expiry
        // 10500 gives 10000.
        if (readyAt >= expiresAtMs) {
            readyAt = Math.max(nowMs, expiresAtMs - 750L);
        }
        return new WindowPlan(
            readyAt,
            delayBand.name,
            buildReason(questionLike, challengeLike, caveLike),
            intentScore,
            thresholdUsed
        );
    }

    /**
     * Thresholds are inclusive and checked from highest down, so a score of exactly 0.72 lands in
     * breath.
     */
    private static DelayBand pickDelayBand(double intentScore) {
        if (intentScore >= 0.85D) {
            return new DelayBand("strike", DELAY_STRIKE_MIN_MS, DELAY_STRIKE_MAX_MS);
        }
        if (intentScore >= 0.72D) {
            return new DelayBand("breath", DELAY_BREATH_MIN_MS, DELAY_BREATH_MAX_MS);
        }
        if (intentScore >= 0.60D) {
            return new DelayBand("haunt", DELAY_HAUNT_MIN_MS, DELAY_HAUNT_MAX_MS);
        }
        return new DelayBand("linger", DELAY_LINGER_MIN_MS, DELAY_LINGER_MAX_MS);
    }

    /**
     * Joins the matched cues in fixed order with '+', e.g. "question+challenge", and falls back to
     * ambient_probe when none matched.
     */
    private static String buildReason(boolean questionLike, boolean challengeLike, boolean caveLike) {
        List<String> parts = new ArrayList<>();
        if (questionLike) {
            parts.add("question");
        }
        if (challengeLike) {
            parts.add("challenge");
        }
        if (caveLike) {
            parts.add("environment_threat");
        }
        if (parts.isEmpty()) {
            parts.add("ambient_probe");
        }
        return String.join("+", parts);
    }

    private static boolean contains(String content, String needle) {
        return content != null && content.contains(needle);
    }

    /**
     * Content must be non-null; classify only passes normalized text here.
     */
    private static boolean containsAny(String content, String... needles) {
        for (String needle : needles) {
            if (content.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNoise(String normalized) {
        // Matches only when the whole text is noise words run together without spaces, so "haha"
        // and "lolok" match but "ha ha" and "ok then" do not.
        return normalized.matches("^(ha|haha|hahaha|lol|lmao|ok|yes|no|hmm|huh|test|testing|yeah)+$");
    }

    /**
     * Needs at least three words, at least two of them three letters or longer and not filler.
     * "built a wall near spawn" has four such words and passes; "you are the one" has only "one"
     * and fails.
     */
    private static boolean isMeaningfulTypedStatement(String normalized) {
        if (normalized == null || normalized.isBlank()) {
            return false;
        }
        String[] words = normalized.split(" ");
        if (words.length < 3) {
            return false;
        }
        int meaningfulTokens = 0;
        for (String word : words) {
            if (word.length() >= 3 && !isFillerTypedToken(word)) {
                meaningfulTokens++;
            }
        }
        return meaningfulTokens >= 2;
    }

    private static boolean isFillerTypedToken(String token) {
        return token.equals("the")
            || token.equals("and")
            || token.equals("but")
            || token.equals("for")
            || token.equals("you")
            || token.equals("are")
            || token.equals("was")
            || token.equals("with")
            || token.equals("that")
            || token.equals("this");
    }

    private static String normalize(String content) {
        return (content == null ? "" : content)
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9 ]", " ")
            .replaceAll("\\s+", " ")
            .trim();
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Result of planWindow: reason is the '+'-joined cue list, intentScore is the clamped score,
     * and thresholdUsed is passed through unchanged.
     */
    static final class WindowPlan {
        final long readyAtMs;
        final String band;
        final String reason;
        final double intentScore;
        final double thresholdUsed;

        WindowPlan(long readyAtMs, String band, String reason, double intentScore, double thresholdUsed) {
            this.readyAtMs = readyAtMs;
            this.band = band;
            this.reason = reason;
            this.intentScore = intentScore;
            this.thresholdUsed = thresholdUsed;
        }
    }

    /**
     * One band's name and millisecond bounds, built new on each pickDelayBand call.
     */
    private static final class DelayBand {
        final String name;
        final long minMs;
        final long maxMs;

        DelayBand(String name, long minMs, long maxMs) {
            this.name = name;
            this.minMs = minMs;
            this.maxMs = maxMs;
        }
    }
}
