/*
 * Extracts names from one finalized conversation turn as short-lived entity references, each with
 * a confidence and an allowed use. A turn that mentions media words or contains two consecutive
 * capitalized words yields nothing. Otherwise it collects explicit "Name is user" aliases, "my
 * name is Name" statements and names directly followed by a command. Names after verbs like help
 * or find are added only when an event or scene is present. Every reference from one call shares
 * the same expiry, three minutes after nowMs.
 */
package com.example.alexhorror.sign;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ConversationEntityReferencePolicy {
    private static final long LOCAL_REFERENCE_TTL_MS = 180_000L;
    /**
     * The name must start with a capital and have 3 to 16 letters, so "Sam is Builder42" matches
     * but "sam is Builder42" does not; only "is" ignores case.
     */
    private static final Pattern EXPLICIT_ALIAS_PATTERN = Pattern.compile(
            "\\b([A-Z][a-z]{2,15})\\s+(?i:is)\\s+([A-Za-z0-9_]{3,16})\\b");
    private static final Pattern SELF_IDENTIFICATION_PATTERN = Pattern.compile(
            "\\b(?i:my name is)\\s+([A-Z][a-z]{2,15})\\b");
    private static final Pattern ADDRESSED_HELP_PATTERN = Pattern.compile(
            "\\b([A-Z][a-z]{2,15})\\s*,?\\s+(?i:(help|run|leave|look|listen|come))\\b");
    private static final Pattern LOCAL_PERSON_REFERENCE_PATTERN = Pattern.compile(
            "\\b(?i:(talk to|help|save|find|warn))\\s+([A-Z][a-z]{2,15})\\b");
    /**
     * Any two adjacent capitalized words match, including ordinary pairs such as "Please Help",
     * which then vetoes the whole turn.
     */
    private static final Pattern FULL_NAME_PATTERN = Pattern.compile(
            "\\b[A-Z][a-z]{2,15}\\s+[A-Z][a-z]{2,20}\\b");
    private static final Set<String> MEDIA_CONTEXT_WORDS = Set.of(
            "watched",
            "watching",
            "movie",
            "film",
            "actor",
            "celebrity",
            "singer",
            "song",
            "youtube",
            "tiktok"
    );

    private ConversationEntityReferencePolicy() {
    }

    static Set<ConversationEntityReference> extractFromTurn(
            FinalizedConversationTurn turn,
            ObservedAlexEventContext event,
            AlexConversationScene scene,
            long nowMs
    ) {
        if (turn == null || turn.combinedText().isBlank()) {
            return Set.of();
        }
        String text = turn.combinedText();
        String normalized = SignTextQuality.normalizeForQuality(text);
        // Media talk and full names likely refer to real-world people, not scene participants.
        if (looksLikeMediaReference(normalized) || FULL_NAME_PATTERN.matcher(text).find()) {
            return Set.of();
        }

        // Insertion order keeps references in the order they were found.
        Set<ConversationEntityReference> refs = new LinkedHashSet<>();
        long expiry = nowMs + LOCAL_REFERENCE_TTL_MS;
        Matcher alias = EXPLICIT_ALIAS_PATTERN.matcher(text);
        while (alias.find()) {
            String aliasName = alias.group(1);
            String username = alias.group(2);
            // Skips statements that equate a name with itself, such as "Sam is sam".
            if (aliasName.equalsIgnoreCase(username)) {
                continue;
            }
            // Each alias statement yields two references: the alias name at 0.92 and the username
            // at 0.86. Neither is tied to a speaker.
            refs.add(new ConversationEntityReference(
                    aliasName,
                    aliasName,
                    ConversationEntityReference.EntityKind.EXPLICIT_ALIAS,
                    ConversationEntityReference.Provenance.EXPLICIT_ALIAS_STATEMENT,
                    0.92,
                    null,
                    expiry,
                    ConversationEntityReference.AllowedUse.CONFIRMED_IDENTITY_REFERENCE
            ));
            refs.add(new ConversationEntityReference(
                    username,
                    username,
                    ConversationEntityReference.EntityKind.PLAYER_USERNAME,
                    ConversationEntityReference.Provenance.EXPLICIT_ALIAS_STATEMENT,
                    0.86,
                    null,
                    expiry,
                    ConversationEntityReference.AllowedUse.CONFIRMED_IDENTITY_REFERENCE
            ));
        }

        Matcher self = SELF_IDENTIFICATION_PATTERN.matcher(text);
        while (self.find()) {
            String name = self.group(1);
            // Self-identification is the one case that records the turn's speaker id.
            refs.add(new ConversationEntityReference(
                    name,
                    name,
                    ConversationEntityReference.EntityKind.EXPLICIT_ALIAS,
                    ConversationEntityReference.Provenance.EXPLICIT_SELF_IDENTIFICATION,
                    0.88,
                    turn.speakerId(),
                    expiry,
                    ConversationEntityReference.AllowedUse.CONFIRMED_IDENTITY_REFERENCE
            ));
        }

        // Names directly followed by a command are kept at 0.72 even without an event or scene.
        // Looser verb-first mentions need one of them and get 0.62.
        boolean hasLocalAlexContext = event != null || scene != null;
        Matcher addressed = ADDRESSED_HELP_PATTERN.matcher(text);
        while (addressed.find()) {
            String name = addressed.group(1);
            refs.add(localPerson(name, expiry, 0.72));
        }
        if (hasLocalAlexContext) {
            Matcher local = LOCAL_PERSON_REFERENCE_PATTERN.matcher(text);
            while (local.find()) {
                refs.add(localPerson(local.group(2), expiry, 0.62));
            }
        }
        return refs;
    }

    /**
     * Matches hedged phrasing such as "Steve might be Builder42" anywhere in the normalized text.
     * The regex accepts either letter case.
     */
    static boolean looksLikeWeakAliasStatement(String text) {
        String normalized = SignTextQuality.normalizeForQuality(text);
        return normalized.matches(".*\\b[A-Za-z]{3,15}\\s+(might be|could be|maybe is|sounds like)\\s+[A-Za-z0-9_]{3,16}\\b.*");
    }

    /**
     * Mentioned but unconfirmed names become scene-local references from the current turn, with no
     * speaker attached.
     */
    private static ConversationEntityReference localPerson(String name, long expiry, double confidence) {
        return new ConversationEntityReference(
                name,
                name,
                ConversationEntityReference.EntityKind.TURN_INTRODUCED_PERSON,
                ConversationEntityReference.Provenance.CURRENT_TURN,
                confidence,
                null,
                expiry,
                ConversationEntityReference.AllowedUse.LOCAL_SCENE_REFERENCE
        );
    }

    /**
     * Any listed word found as a substring vetoes the turn, e.g. "are you watching me" counts as
     * media talk.
     */
    private static boolean looksLikeMediaReference(String normalized) {
        if (normalized == null || normalized.isBlank()) {
            return false;
        }
        for (String word : MEDIA_CONTEXT_WORDS) {
            if (normalized.contains(word)) {
                return true;
            }
        }
        return false;
    }
}
