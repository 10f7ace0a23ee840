/*
 * Holds the thresholds used to decide that a player has read a sign, and updates a
 * PendingSignObservation's sample streak and observed flag. A ticket is confirmed either at once
 * by direct interaction or after REQUIRED_VALID_SAMPLES consecutive passive samples with no
 * failure.
 */
package com.example.alexhorror.sign;

final class SignObservationPolicy {
    /**
     * 20 * 15 = 300 ticks.
     */
    static final int TICKET_LIFETIME_TICKS = 20 * 15;
    static final int PASSIVE_CHECK_INTERVAL_TICKS = 2;
    static final int REQUIRED_VALID_SAMPLES = 2;
    static final double READABLE_DISTANCE = 7.0D;
    /**
     * Squared so that callers can compare squared distances directly: 7 * 7 = 49.
     */
    static final double READABLE_DISTANCE_SQ = READABLE_DISTANCE * READABLE_DISTANCE;
    /**
     * Smallest lookDot that isFacingSign accepts; the comparison is inclusive, so exactly 0.92
     * passes.
     */
    static final double MIN_LOOK_DOT = 0.92D;

    private SignObservationPolicy() {}

    static boolean isWithinReadableRange(double distanceSqr) {
        return distanceSqr <= READABLE_DISTANCE_SQ;
    }

    static boolean isFacingSign(double lookDot) {
        return lookDot >= MIN_LOOK_DOT;
    }

    /**
     * With an interval of 2, only even times pass; e.g. 100 runs and 101 is skipped.
     */
    static boolean shouldRunPassiveCheck(long gameTime) {
        return gameTime % PASSIVE_CHECK_INTERVAL_TICKS == 0L;
    }

    static boolean recordPassiveSample(PendingSignObservation ticket, CheckFailure failure) {
        if (ticket == null || ticket.observed) {
            return false;
        }
        // Any failure breaks the streak: with two samples needed, the sequence valid, failed,
        // valid leaves the count at 1.
        if (failure != CheckFailure.NONE) {
            ticket.consecutiveValidSamples = 0;
            return false;
        }
        ticket.consecutiveValidSamples++;
        if (ticket.consecutiveValidSamples >= REQUIRED_VALID_SAMPLES) {
            ticket.observed = true;
            ticket.observationMethod = ObservationMethod.PASSIVE_LINE_OF_SIGHT;
            return true;
        }
        return false;
    }

    /**
     * Both record methods return false for a null or already observed ticket, so neither can
     * confirm a ticket twice.
     */
    static boolean recordDirectInteraction(PendingSignObservation ticket) {
        if (ticket == null || ticket.observed) {
            return false;
        }
        ticket.observed = true;
        ticket.observationMethod = ObservationMethod.DIRECT_INTERACTION;
        return true;
    }

    enum CheckFailure {
        NONE,
        EXPIRED,
        INVALID_PLAYER,
        WRONG_DIMENSION,
        INVALID_SIGN,
        TEXT_MISMATCH,
        OUT_OF_RANGE,
        WRONG_FACE,
        NOT_LOOKING,
        LINE_OF_SIGHT_BLOCKED,
    }

    enum ObservationMethod {
        DIRECT_INTERACTION,
        PASSIVE_LINE_OF_SIGHT,
    }
}
