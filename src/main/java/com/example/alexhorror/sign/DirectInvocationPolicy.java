/*
 * Decides how a transcript relates to Alex. The text is normalized to lowercase letters, digits,
 * spaces and question marks, and classify then tries a fixed sequence of regex rules where the
 * first match wins. The result is a direct invocation with grounding concepts, a passive name
 * mention, or none, each carrying a reason string. isEventQuestion and mentionsAlexName reuse the
 * same normalization, and isRepeatedDirectNameCall tests whether two times fall within an
 * 18-second window.
 */
package com.example.alexhorror.sign;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Classifies whether a player utterance is directly aimed at Alex or merely mentions an
// unusual event. Ordinary references such as other Alex mods are not treated as contact.
final class DirectInvocationPolicy {
    /**
     * 18 seconds, and a gap of exactly 18000 ms still counts.
     */
    private static final long REPEATED_NAME_WINDOW_MS = 18_000L;

    // Alex names must be real name tokens, not substrings of unrelated words.
    private static final Pattern ALEX_NAME_PATTERN = Pattern.compile("\\b(alex|herobree|alexbrine)\\b");
    /**
     * Checked before any contact rule, so "have you heard of alex?" returns none with reason
     * ordinary_reference.
     */
    private static final Pattern ORDINARY_REFERENCE_PATTERN = Pattern.compile(
        "\\b(the other alex mod|other alex mod|mod called|trying .*\\balex\\b|heard of alex|know alex|player named alex)\\b"
    );
    /**
     * Phrases are written as normalize leaves them, with apostrophes turned into spaces, e.g. "don
     * t" for "don't".
     */
    private static final Pattern NAMED_CONTACT_PATTERN = Pattern.compile(
        "\\b(what do you want|where are you|are you there|answer me|talk to me|show yourself|come out|leave me alone|get out|go away|"
            + "don t want to see you|do not want to see you|what are you going to do|why are you doing this|reply|respond)\\b"
    );
    private static final Pattern CONTEXT_CONTACT_PATTERN = Pattern.compile(
        "\\b(why (are you not|aren t you|arent you|won t you|wont you) replying|what do you want|why are you doing this|"
            + "leave me alone|get out|go away|i m talking about you|im talking about you)\\b"
    );
    private static final Pattern EVENT_QUESTION_PATTERN = Pattern.compile(
        "\\b(what was that|who was that|what was that sound|why is the door open|was that you)\\b"
    );

    private DirectInvocationPolicy() {
    }

    /**
     * Trace: "Alex, where are you?" normalizes to "alex where are you?". It names Alex, is no
     * ordinary reference and is not a bare name call, and it matches NAMED_CONTACT_PATTERN, giving
     * direct named_contact.
     */
    static Result classify(String transcript, boolean recentAlexContext, boolean recentDirectNameCall) {
        String lower = normalize(transcript);
        if (lower.isBlank()) {
            return Result.none("blank");
        }
        boolean namesAlex = ALEX_NAME_PATTERN.matcher(lower).find();
        if (namesAlex && ORDINARY_REFERENCE_PATTERN.matcher(lower).find()) {
            return Result.none("ordinary_reference");
        }
        // A bare call leaves only name tokens, plus at most one "?". "alex alex" qualifies through
        // its count of 2, while "alex? alex?" leaves "? ?" and does not.
        if (namesAlex && (recentDirectNameCall || alexNameCount(lower) >= 2) && isShortNameCall(lower)) {
            return Result.direct("repeated_direct_name_call", Set.of("called", "calling", "alex", "again"));
        }
        if (namesAlex && NAMED_CONTACT_PATTERN.matcher(lower).find()) {
            return Result.direct("named_contact", conceptsFor(lower));
        }
        // A trailing "?" with the name counts as addressing Alex unless it is an about-Alex
        // phrasing. "alex are you real?" gives named_question, while "who is alex?" falls through
        // to passive_name_mention.
        if (namesAlex && lower.endsWith("?") && !looksLikeQuestionAboutAlex(lower)) {
            return Result.direct("named_question", conceptsFor(lower));
        }
        // Without the name, contact phrases count only when the caller reports recent Alex
        // context, e.g. "go away" gives context_contact.
        if (!namesAlex && recentAlexContext && CONTEXT_CONTACT_PATTERN.matcher(lower).find()) {
            return Result.direct("context_contact", conceptsFor(lower));
        }
        if (namesAlex) {
            return Result.passive("passive_name_mention");
        }
        return Result.none("no_invocation");
    }

    static boolean isEventQuestion(String transcript) {
        return EVENT_QUESTION_PATTERN.matcher(normalize(transcript)).find();
    }

    static boolean mentionsAlexName(String transcript) {
        return ALEX_NAME_PATTERN.matcher(normalize(transcript)).find();
    }

    /**
     * A null previous time means no earlier call. With previous 10000, now 28000 is repeated and
     * 28001 is not.
     */
    static boolean isRepeatedDirectNameCall(Long previousMs, long nowMs) {
        return previousMs != null && nowMs - previousMs <= REPEATED_NAME_WINDOW_MS;
    }

    static Set<String> baseGroundingConcepts() {
        return Set.of(
            "alex", "called", "calling", "asked", "asking", "question", "answer",
            "reply", "respond", "wanted", "want", "where", "there", "again"
        );
    }

    /**
     * Starts from a mutable copy of the base set plus keywords extracted from the normalized
     * transcript.
     */
    private static Set<String> conceptsFor(String lower) {
        Set<String> concepts = new HashSet<>(baseGroundingConcepts());
        concepts.addAll(SignTextQuality.extractKeywords(lower));
        if (lower.contains("where")) {
            concepts.add("where");
        }
        if (lower.contains("want")) {
            concepts.add("want");
        }
        if (lower.contains("answer") || lower.contains("reply") || lower.contains("respond")) {
            concepts.add("answer");
            concepts.add("reply");
        }
        return concepts;
    }

    private static boolean isShortNameCall(String lower) {
        String stripped = lower.replaceAll("\\b(alex|herobree|alexbrine)\\b", " ")
            .replaceAll("\\s+", " ")
            .trim();
        return stripped.isBlank() || stripped.equals("?");
    }

    private static int alexNameCount(String lower) {
        int count = 0;
        Matcher matcher = ALEX_NAME_PATTERN.matcher(lower);
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    private static boolean looksLikeQuestionAboutAlex(String lower) {
        return lower.contains("heard of alex")
            || lower.contains("know alex")
            || lower.contains("who is alex")
            || lower.contains("what is alex");
    }

    /**
     * Both apostrophe forms become spaces, so "don't" becomes "don t". Any other character outside
     * a-z, 0-9, space and "?" also becomes a space, accented letters included.
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.toLowerCase(Locale.ROOT)
            .replace("'", " ")
            .replace("\u2019", " ")
            .replaceAll("[^a-z0-9 ?]", " ")
            .replaceAll("\\s+", " ")
            .trim();
    }

    record Result(boolean directInvocation,
                  boolean passiveMention,
                  String reason,
                  Set<String> groundingConcepts) {
        /**
         * A null reason becomes "" and the concepts are copied into an immutable set. Set.copyOf
         * throws on null elements.
         */
        Result {
            reason = reason == null ? "" : reason;
            groundingConcepts = groundingConcepts == null ? Set.of() : Set.copyOf(groundingConcepts);
        }

        static Result direct(String reason, Set<String> concepts) {
            return new Result(true, false, reason, concepts);
        }

        static Result passive(String reason) {
            return new Result(false, true, reason, Set.of());
        }

        static Result none(String reason) {
            return new Result(false, false, reason, Set.of());
        }
    }
}
