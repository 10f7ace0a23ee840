/*
 * Decides the final text for a conversation sign. Model output must pass grounding validation,
 * then the quality gate, then a check against recent texts. Any failure, or an error, blank text
 * or NO_SIGN, falls back to the candidate's authored lines, and if none of those pass the result
 * is rejected. Each Result carries a status and a reason string that records which step failed.
 */
package com.example.alexhorror.sign;

import java.util.Collection;

final class SignTextResolver {

    private SignTextResolver() {
    }

    static Result resolveConversationText(
        SignCandidate candidate,
        String llmText,
        Throwable error,
        Collection<String> recentTexts
    ) {
        if (candidate == null || candidate.groundingBrief() == null) {
            return Result.rejected("no_candidate");
        }
        SignGroundingBrief brief = candidate.groundingBrief();
        // NO_SIGN matches case-insensitively after trimming. An exception yields a reason such as
        // "llm_error:IOException".
        if (error != null || llmText == null || llmText.isBlank() || "NO_SIGN".equalsIgnoreCase(llmText.trim())) {
            return fallback(candidate, recentTexts, error == null ? "llm_no_sign" : "llm_error:" + error.getClass().getSimpleName());
        }

        SignGroundingValidator.ValidationResult validation = SignGroundingValidator.validate(llmText, brief);
        if (!validation.accepted()) {
            return fallback(candidate, recentTexts, "llm_rejected:" + validation.reason());
        }

        // Later checks use the validated text, not the raw model output.
        AlexResponseQualityGate.Result quality = AlexResponseQualityGate.evaluate(validation.text(), brief);
        if (!quality.accepted()) {
            return fallback(candidate, recentTexts, "quality_rejected:" + quality.reason());
        }

        if (SignTextQuality.isResponseTooCloseToRecent(recentTexts, validation.text())) {
            return fallback(candidate, recentTexts, "recent_repeat");
        }

        return Result.llm(validation.text());
    }

    static Result fallback(SignCandidate candidate, Collection<String> recentTexts, String reason) {
        if (candidate == null || candidate.groundingBrief() == null) {
            return Result.rejected("no_candidate_fallback");
        }
        // Lines are tried in the candidate's order, and the first one that is not near-recent and
        // passes authored validation wins, with no randomness.
        for (String line : candidate.authoredFallbackLines()) {
            if (line == null || line.isBlank()) {
                continue;
            }
            if (SignTextQuality.isResponseTooCloseToRecent(recentTexts, line)) {
                continue;
            }
            SignGroundingValidator.ValidationResult validation =
                SignGroundingValidator.validateAuthoredFallback(line, candidate.groundingBrief());
            if (validation.accepted()) {
                return Result.authored(validation.text(), reason);
            }
        }
        // The upstream reason is kept after the prefix, for example
        // "no_candidate_authored_fallback:recent_repeat".
        return Result.rejected("no_candidate_authored_fallback:" + (reason == null ? "unknown" : reason));
    }

    /**
     * accepted() depends only on non-blank text, so rejected results are never accepted, while
     * authored fallbacks are accepted with fallbackUsed set.
     */
    record Result(String text, String status, boolean fallbackUsed, String reason) {

        static Result llm(String text) {
            return new Result(text, "ACCEPTED", false, "");
        }

        static Result authored(String text, String reason) {
            return new Result(text, "AUTHORED_FALLBACK", true, reason == null ? "" : reason);
        }

        static Result rejected(String reason) {
            return new Result("", "REJECTED", false, reason == null ? "rejected" : reason);
        }

        boolean accepted() {
            return text != null && !text.isBlank();
        }
    }
}
