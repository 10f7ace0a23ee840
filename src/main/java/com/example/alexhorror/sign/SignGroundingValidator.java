/*
 * Decides whether a candidate line of sign text may be used for a given grounding brief and
 * returns either the sanitized text or a short reason code. validate runs a fixed chain of checks,
 * and the first one that fails sets the reason. The chain covers a missing grounding, blank input,
 * the NO_SIGN sentinel, sanitizing, generic wording with no observed event, personal or forbidden
 * facts, voice and chat provenance claims, capitalized names, the threat ceiling and finally
 * concept drift. validateAuthoredFallback runs a shorter chain for pre-written lines, and
 * rejectionDetails recomputes the vocabulary comparison for diagnostics. The only shared state is
 * immutable static patterns and tables; entity references are checked against the current clock.
 */
package com.example.alexhorror.sign;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SignGroundingValidator {
    /**
     * validate compares the trimmed candidate with this value ignoring case and rejects a match
     * with "model_no_sign".
     */
    static final String NO_SIGN = "NO_SIGN";

    /**
     * Matched against the normalized text without a case-insensitive flag, so only the lowercase
     * spellings present in that text are caught.
     */
    private static final Pattern UNSUPPORTED_PRODUCT_PATTERN =
            Pattern.compile("\\b(firefox|chrome|safari|edge|iphone|android|discord|youtube|tiktok)\\b");
    /**
     * A capital letter followed by at least two word characters, so any capitalized word of three
     * or more characters matches, including a sentence-initial "Then". Each match must then pass
     * one of the three checks in hasUnsupportedNamedEntity.
     */
    private static final Pattern NAMED_ENTITY_PATTERN =
            Pattern.compile("\\b[A-Z][a-zA-Z0-9_]{2,}\\b");
    /**
     * Applied to the cleaned text, where case is kept, so any two capitalized words in a row, such
     * as "Dark Cave", count as a forbidden full name.
     */
    private static final Pattern FULL_NAME_PATTERN =
            Pattern.compile("\\b[A-Z][a-z]{2,15}\\s+[A-Z][a-z]{2,20}\\b");
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Needs a digit, at least seven digits or separators, then a digit, so the shortest match is
     * nine characters, for example 123-456-789.
     */
    private static final Pattern PHONE_PATTERN =
            Pattern.compile("\\b(?:\\+?\\d[\\d .()\\-]{7,}\\d)\\b");
    private static final Pattern REAL_WORLD_SENSITIVE_PATTERN =
            Pattern.compile("\\b(address|street|avenue|city|country|school|college|university|work|job|phone|email|gmail|discord)\\b");
    /**
     * Phrases claiming the player was heard, used by violatesSourceProvenance against the
     * normalized text.
     */
    private static final Pattern VOICE_ONLY_CLAIM_PATTERN =
            Pattern.compile("\\b(i heard you|heard you say|you sounded|you said|say it again)\\b");
    /**
     * Phrases claiming the player's written text was read, counterpart to the voice pattern above.
     */
    private static final Pattern CHAT_ONLY_CLAIM_PATTERN =
            Pattern.compile("\\b(read what you wrote|you typed|you wrote|your message|in chat)\\b");
    /**
     * Exact-case names that hasUnsupportedNamedEntity accepts without any brief support.
     */
    private static final Set<String> ALLOWED_NAMES = Set.of("Alex", "Herobree");
    /**
     * Function words that fitsGrounding and rejectionDetails skip, so they never cause concept
     * drift or appear among rejected tokens.
     */
    private static final Set<String> STRUCTURAL_RESPONSE_WORDS = Set.of(
            "can", "could", "would", "should", "will", "wont", "cant", "cannot", "won", "still", "again",
            "there", "here", "too", "late", "back", "now", "anyway", "first", "already");
    /**
     * Directed entries, but isAllowedConceptOrSynonym looks them up in both directions, so
     * "placed" allows "put" and "put" allows "placed". The relation is not transitive: with only
     * "hear" allowed, "listened" fails, because neither "hear" nor "listened" is a key here.
     */
    private static final Map<String, Set<String>> APPROVED_SYNONYMS = Map.ofEntries(
            Map.entry("heard", Set.of("hear", "listened", "listening")),
            Map.entry("sound", Set.of("noise", "noises")),
            Map.entry("saw", Set.of("seen", "looked", "looking")),
            Map.entry("seen", Set.of("saw", "looked", "looking")),
            Map.entry("turned", Set.of("turn", "turning")),
            Map.entry("knock", Set.of("knocking", "knocked")),
            Map.entry("knocking", Set.of("knock", "knocked")),
            Map.entry("pound", Set.of("pounding", "pounded")),
            Map.entry("pounding", Set.of("pound", "pounded")),
            Map.entry("opened", Set.of("open")),
            Map.entry("open", Set.of("opened")),
            Map.entry("sign", Set.of("message")),
            Map.entry("read", Set.of("found")),
            Map.entry("found", Set.of("read")),
            Map.entry("placed", Set.of("put")),
            Map.entry("crying", Set.of("cry")),
            Map.entry("mining", Set.of("mine")),
            Map.entry("called", Set.of("calling", "call")),
            Map.entry("calling", Set.of("called", "call")),
            Map.entry("asked", Set.of("asking", "ask", "question")),
            Map.entry("asking", Set.of("asked", "ask", "question")),
            Map.entry("answer", Set.of("answered", "reply", "replied", "respond", "responded")),
            Map.entry("reply", Set.of("answer", "answered", "replied", "respond", "responded")),
            Map.entry("wanted", Set.of("want")),
            Map.entry("want", Set.of("wanted")));

    private SignGroundingValidator() {
    }

    /**
     * The returned text is the sanitized form, never the raw candidate, and the order of checks
     * fixes which reason is reported when several would fail.
     */
    static ValidationResult validate(String candidate, SignGroundingBrief brief) {
        if (brief == null || brief.responseMode() == SignResponseMode.NONE) {
            return ValidationResult.reject("no_grounding");
        }
        if (candidate == null || candidate.isBlank()) {
            return ValidationResult.reject("blank");
        }
        String rawCleaned = candidate.trim();
        // Checked before sanitizing, so the sentinel is recognized in its trimmed raw form and
        // reported separately from sanitize failures.
        if (NO_SIGN.equalsIgnoreCase(rawCleaned)) {
            return ValidationResult.reject("model_no_sign");
        }
        // The sanitizer may return null or blank, which is rejected as "sanitize" rather than as
        // "blank".
        String cleaned = SignTextQuality.sanitizeLlmResponse(rawCleaned);
        if (cleaned == null || cleaned.isBlank()) {
            return ValidationResult.reject("sanitize");
        }
        String normalized = SignTextQuality.normalizeForQuality(cleaned);
        // A generic line is allowed only when the brief has a selected observed event, and it
        // still has to pass every later check.
        if (SignTextQuality.isVeryGenericResponse(cleaned)) {
            if (brief.selectedObservedEvent() == null) {
                return ValidationResult.reject("generic_without_event");
            }
        }
        if (containsForbidden(cleaned, normalized, brief)) {
            return ValidationResult.reject("forbidden_fact");
        }
        if (violatesSourceProvenance(normalized, brief)) {
            return ValidationResult.reject("source_provenance");
        }
        if (hasUnsupportedNamedEntity(cleaned, brief)) {
            return ValidationResult.reject("unsupported_named_entity");
        }
        // The threat level is estimated from the cleaned text and must not exceed the brief's
        // ceiling.
        SignThreatIntensityPolicy.ThreatLevel lineThreat = SignThreatIntensityPolicy.estimateLineThreat(cleaned);
        if (!brief.threatCeiling().allows(lineThreat)) {
            return ValidationResult.reject("threat_above_ceiling");
        }
        // Run last, so a line reaching this step is rejected as drift only after every safety
        // check has passed.
        if (!fitsGrounding(normalized, brief)) {
            return ValidationResult.reject("concept_drift");
        }
        return ValidationResult.accept(cleaned);
    }

    /**
     * Same chain as validate without the NO_SIGN sentinel, the generic-wording rule and the
     * concept drift check, so authored lines may use words outside the brief's vocabulary while
     * still meeting the safety and threat rules.
     */
    static ValidationResult validateAuthoredFallback(String candidate, SignGroundingBrief brief) {
        if (brief == null || brief.responseMode() == SignResponseMode.NONE) {
            return ValidationResult.reject("no_grounding");
        }
        if (candidate == null || candidate.isBlank()) {
            return ValidationResult.reject("blank");
        }
        String cleaned = SignTextQuality.sanitizeLlmResponse(candidate.trim());
        if (cleaned == null || cleaned.isBlank()) {
            return ValidationResult.reject("sanitize");
        }
        String normalized = SignTextQuality.normalizeForQuality(cleaned);
        if (containsForbidden(cleaned, normalized, brief)) {
            return ValidationResult.reject("forbidden_fact");
        }
        if (violatesSourceProvenance(normalized, brief)) {
            return ValidationResult.reject("source_provenance");
        }
        if (hasUnsupportedNamedEntity(cleaned, brief)) {
            return ValidationResult.reject("unsupported_named_entity");
        }
        SignThreatIntensityPolicy.ThreatLevel lineThreat = SignThreatIntensityPolicy.estimateLineThreat(cleaned);
        if (!brief.threatCeiling().allows(lineThreat)) {
            return ValidationResult.reject("threat_above_ceiling");
        }
        return ValidationResult.accept(cleaned);
    }

    /**
     * Accepts a null brief or candidate: the allowed set becomes empty, provenance is reported as
     * "rejected" and validate supplies the reason "no_grounding". The token loop mirrors
     * fitsGrounding but skips its grounded-fallback shortcut, so a line accepted by matching the
     * fallback can still list rejected tokens.
     */
    static RejectionDetails rejectionDetails(String candidate, SignGroundingBrief brief) {
        // Unlike validate, the candidate is sanitized without trimming first.
        String cleaned = candidate == null ? "" : SignTextQuality.sanitizeLlmResponse(candidate);
        String normalized = SignTextQuality.normalizeForQuality(cleaned == null ? "" : cleaned);
        Set<String> responseKeys = new TreeSet<>(SignTextQuality.extractKeywords(normalized));
        Set<String> allowedConcepts = effectiveAllowedConcepts(brief);
        Set<String> rejectedTokens = new TreeSet<>();
        for (String token : responseKeys) {
            if (STRUCTURAL_RESPONSE_WORDS.contains(token)
                    || isAllowedConceptOrSynonym(token, allowedConcepts)) {
                continue;
            }
            rejectedTokens.add(token);
        }
        boolean sourceProvenanceAccepted = brief != null && !violatesSourceProvenance(normalized, brief);
        // finalReason comes from a full validate run, so it matches what the live path decides for
        // the same input.
        ValidationResult result = validate(candidate, brief);
        return new RejectionDetails(
                normalized,
                responseKeys,
                allowedConcepts,
                approvedSynonymsFor(allowedConcepts),
                rejectedTokens,
                sourceProvenanceAccepted ? "accepted" : "rejected",
                result.reason());
    }

    /**
     * Name, email and phone patterns run on the cleaned text, where case matters; the word lists
     * and forbidden facts run on the normalized text. The brief must be non-null; both callers
     * check that first.
     */
    private static boolean containsForbidden(String cleaned, String normalized, SignGroundingBrief brief) {
        String raw = cleaned == null ? "" : cleaned;
        if (FULL_NAME_PATTERN.matcher(raw).find()
                || EMAIL_PATTERN.matcher(raw).find()
                || PHONE_PATTERN.matcher(raw).find()
                || REAL_WORLD_SENSITIVE_PATTERN.matcher(normalized).find()
                || UNSUPPORTED_PRODUCT_PATTERN.matcher(normalized).find()) {
            return true;
        }
        for (String forbidden : brief.forbiddenFacts()) {
            // A fact such as "OLD_HOUSE" becomes "old house" and is matched as a substring, so
            // "the old houses" is also rejected; null or blank facts are skipped.
            String marker = forbidden == null ? "" : forbidden.toLowerCase(Locale.ROOT).replace('_', ' ');
            if (!marker.isBlank() && normalized.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * CHAT source plus a voice claim, or VOICE source plus a chat claim, is rejected. A voice
     * claim also fails under any source other than VOICE, and under VOICE when the brief has no
     * independent response context. Chat claims on a CHAT source pass.
     */
    private static boolean violatesSourceProvenance(String normalized, SignGroundingBrief brief) {
        boolean voiceOnlyClaim = VOICE_ONLY_CLAIM_PATTERN.matcher(normalized).find();
        boolean chatOnlyClaim = CHAT_ONLY_CLAIM_PATTERN.matcher(normalized).find();
        if (brief.source() == FinalizedConversationTurn.Source.CHAT && voiceOnlyClaim) {
            return true;
        }
        if (brief.source() == FinalizedConversationTurn.Source.VOICE && chatOnlyClaim) {
            return true;
        }
        return voiceOnlyClaim && (brief.source() != FinalizedConversationTurn.Source.VOICE || !brief.hasIndependentResponseContext());
    }

    /**
     * Returns true on the first capitalized token that is not an allowed name, not in the brief's
     * allowedConcepts after lowercasing, and not backed by an entity reference.
     * sourceAllowedConcepts and context vocabulary are not consulted here.
     */
    private static boolean hasUnsupportedNamedEntity(String candidate, SignGroundingBrief brief) {
        Matcher matcher = NAMED_ENTITY_PATTERN.matcher(candidate);
        while (matcher.find()) {
            String token = matcher.group();
            if (!ALLOWED_NAMES.contains(token)
                    && !brief.allowedConcepts().contains(token.toLowerCase(Locale.ROOT))
                    && !hasEntityProvenance(token, brief)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A reference counts only if it authorizes the name at the current time and its use is not
     * MENTION_ONLY. The clock is read once for all references.
     */
    private static boolean hasEntityProvenance(String token, SignGroundingBrief brief) {
        if (brief == null || brief.entityReferences().isEmpty()) {
            return false;
        }
        long now = System.currentTimeMillis();
        for (ConversationEntityReference reference : brief.entityReferences()) {
            if (reference.authorizesName(token, now)
                    && reference.allowedUse() != ConversationEntityReference.AllowedUse.MENTION_ONLY) {
                return true;
            }
        }
        return false;
    }

    /**
     * A response equal to the normalized grounded fallback passes at once. Otherwise an empty
     * allowed set or an empty keyword set fails, and every keyword must be structural, allowed or
     * an approved synonym. For example, for DOOR_KNOCKING, if extractKeywords yields "heard",
     * "knocked" and "door", then "knocked" passes as a synonym of "knock" and the line fits.
     */
    private static boolean fitsGrounding(String normalizedResponse, SignGroundingBrief brief) {
        if (brief.groundedFallback() != null
                && normalizedResponse.equals(SignTextQuality.normalizeForQuality(brief.groundedFallback()))) {
            return true;
        }
        Set<String> allowed = effectiveAllowedConcepts(brief);
        if (allowed.isEmpty()) {
            return false;
        }
        Set<String> responseKeywords = SignTextQuality.extractKeywords(normalizedResponse);
        if (responseKeywords.isEmpty()) {
            return false;
        }
        for (String keyword : responseKeywords) {
            if (STRUCTURAL_RESPONSE_WORDS.contains(keyword) || isAllowedConceptOrSynonym(keyword, allowed)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Union of the brief's two concept sets, the mode and event vocabulary, and the normalized
     * text of each entity reference active at the moment it is checked. A null brief yields an
     * empty set.
     */
    private static Set<String> effectiveAllowedConcepts(SignGroundingBrief brief) {
        if (brief == null) {
            return Set.of();
        }
        Set<String> allowed = new TreeSet<>();
        allowed.addAll(brief.allowedConcepts());
        allowed.addAll(brief.sourceAllowedConcepts());
        allowed.addAll(contextAuthorizedVocabulary(brief));
        for (ConversationEntityReference reference : brief.entityReferences()) {
            if (reference.activeAt(System.currentTimeMillis())) {
                allowed.add(reference.normalizedText());
            }
        }
        return allowed;
    }

    /**
     * DIRECT_INVOCATION adds words about being called or asked, and the selected event type adds
     * its own words. Event types without a case add nothing, leaving only the invocation words if
     * any.
     */
    private static Set<String> contextAuthorizedVocabulary(SignGroundingBrief brief) {
        Set<String> allowed = new TreeSet<>();
        if (brief.responseMode() == SignResponseMode.DIRECT_INVOCATION) {
            allowed.addAll(Set.of(
                    "called", "calling", "asked", "asking", "looking", "looked", "here",
                    "answer", "reply", "waiting", "again", "wanted", "want", "first"));
        }
        ObservedAlexEventContext event = brief.selectedObservedEvent();
        if (event == null) {
            return allowed;
        }
        switch (event.eventType()) {
            case CAVE_CRYING -> allowed.addAll(Set.of(
                    "heard", "hear", "listening", "sound", "crying", "cry", "below",
                    "deeper", "outside", "left", "followed", "following", "enough",
                    "dark", "cave", "kept", "never"));
            case BEHIND_YOU, RIGHT_BEHIND_YOU -> allowed.addAll(Set.of(
                    "behind", "close", "heard", "hear", "turned", "turning", "nearby", "still", "there", "me"));
            case DOOR_KNOCKING -> allowed.addAll(Set.of(
                    "door", "knock", "knocking", "heard", "hear", "open", "opened", "left"));
            case GHOST_MINING -> allowed.addAll(Set.of(
                    "heard", "hear", "mining", "mine", "sound", "blocks", "below", "cave"));
            case SIGN_READ, DIRECT_REPLY -> allowed.addAll(Set.of(
                    "sign", "read", "found", "placed", "message", "came", "back", "looked", "looking"));
            default -> {
            }
        }
        return allowed;
    }

    /**
     * Tries an exact match first, then each allowed concept's synonyms and the keyword's own
     * synonyms, covering both directions of the table. Blank concepts are ignored.
     */
    private static boolean isAllowedConceptOrSynonym(String keyword, Set<String> allowed) {
        if (allowed.contains(keyword)) {
            return true;
        }
        for (String concept : allowed) {
            if (concept == null || concept.isBlank()) {
                continue;
            }
            Set<String> synonyms = APPROVED_SYNONYMS.get(concept);
            if (synonyms != null && synonyms.contains(keyword)) {
                return true;
            }
            Set<String> reverse = APPROVED_SYNONYMS.get(keyword);
            if (reverse != null && reverse.contains(concept)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAllowedConceptOrSynonym(String keyword, SignGroundingBrief brief) {
        return isAllowedConceptOrSynonym(keyword, brief.allowedConcepts())
                || isAllowedConceptOrSynonym(keyword, brief.sourceAllowedConcepts());
    }

    /**
     * Keeps only concepts that have synonym entries and copies each set into a sorted set for
     * stable output.
     */
    private static Map<String, Set<String>> approvedSynonymsFor(Set<String> allowed) {
        Map<String, Set<String>> out = new TreeMap<>();
        for (String concept : allowed) {
            Set<String> synonyms = APPROVED_SYNONYMS.get(concept);
            if (synonyms == null || synonyms.isEmpty()) {
                continue;
            }
            out.put(concept, new TreeSet<>(synonyms));
        }
        return out;
    }

    /**
     * An accepted result carries the text and the reason "accepted"; a rejection carries empty
     * text and the reason code.
     */
    record ValidationResult(boolean accepted, String text, String reason) {
        static ValidationResult accept(String text) {
            return new ValidationResult(true, text, "accepted");
        }

        static ValidationResult reject(String reason) {
            return new ValidationResult(false, "", reason);
        }
    }

    /**
     * Diagnostic snapshot built by rejectionDetails: the normalized candidate, its keywords, the
     * effective allowed set, the synonyms that set brings in, uncovered tokens, the provenance
     * verdict and validate's reason.
     */
    record RejectionDetails(
            String normalizedCandidate,
            Set<String> normalizedCandidateTokens,
            Set<String> allowedConcepts,
            Map<String, Set<String>> approvedSynonyms,
            Set<String> rejectedTokens,
            String sourceProvenance,
            String finalReason) {
    }
}
