/*
 * Tracks, per player, signs that were rendered for them, confirms when the player has read one,
 * and reports it through AlexEventObservationService.recordSignRead. registerRenderedSign creates
 * a ticket that holds the sign's front text. onRightClickBlock checks tickets at the clicked
 * position, and onPlayerTick samples every ticket on the ticks the policy allows. Both validate
 * each ticket against the live world and leave the streak and observed flag to
 * SignObservationPolicy. They split failures into terminal ones, which drop the ticket, and soft
 * ones, which keep it. Tickets and the id counter live in static fields shared by all players.
 */
package com.example.alexhorror.sign;

import com.example.alexhorror.AlexHorrorMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class SignObservationTracker {
    /**
     * Each list keeps registration order; removeEmpty drops a player's key once the list empties,
     * so players with no tickets leave no entry.
     */
    private static final Map<UUID, List<PendingSignObservation>> TICKETS_BY_PLAYER = new HashMap<>();

    /**
     * Increases by one for each ticket, giving every ticket a distinct id for the debug log.
     */
    private static long nextTicketId = 1L;

    private SignObservationTracker() {
    }

    static void registerRenderedSign(
        ServerLevel level,
        ServerPlayer target,
        BlockPos signPos,
        SignController.SignEvent signEvent,
        SignBlockEntity sign
    ) {
        if (level == null || target == null || signPos == null || signEvent == null || sign == null) {
            return;
        }
        // The expected text is the sign's front side as rendered now; a sign whose front has no
        // non-blank line gets no ticket.
        String renderedText = visibleText(sign.m_277157_(true));
        if (renderedText.isBlank()) {
            return;
        }

        // The expiry time is set TICKET_LIFETIME_TICKS after registration; e.g. a ticket
        // registered at 1000 carries 1300.
        PendingSignObservation ticket = new PendingSignObservation(
            nextTicketId++,
            target.m_20148_(),
            level.m_46472_(),
            signPos,
            signEvent.id,
            authoredText(signEvent),
            renderedText,
            level.m_46467_(),
            level.m_46467_() + SignObservationPolicy.TICKET_LIFETIME_TICKS
        );
        // A player may hold several tickets, including several for the same position.
        TICKETS_BY_PLAYER.computeIfAbsent(target.m_20148_(), ignored -> new ArrayList<>()).add(ticket);
        AlexHorrorMod.LOGGER.debug(
            "[SignObservation] ticket_created id={} player={} pos={} event={} expiresAt={} text='{}'",
            ticket.ticketId,
            target.m_36316_().getName(),
            signPos,
            ticket.signEventId,
            ticket.expiryGameTime,
            truncate(ticket.authoredText, 80)
        );
    }

    static void onRightClickBlock(ServerPlayer player, BlockPos clickedPos) {
        if (player == null || clickedPos == null || player.m_9236_().m_5776_()) {
            return;
        }

        List<PendingSignObservation> tickets = TICKETS_BY_PLAYER.get(player.m_20148_());
        if (tickets == null || tickets.isEmpty()) {
            return;
        }

        Iterator<PendingSignObservation> iterator = tickets.iterator();
        while (iterator.hasNext()) {
            PendingSignObservation ticket = iterator.next();
            // Only tickets at the clicked position are checked, and every ticket at that position
            // is handled in the same pass.
            if (!clickedPos.equals(ticket.signPos)) {
                continue;
            }

            // A click skips the range, facing and line-of-sight checks and needs only the common
            // checks plus a text match.
            SignObservationPolicy.CheckFailure failure = validateDirectInteraction(player, ticket);
            if (failure == SignObservationPolicy.CheckFailure.NONE
                && SignObservationPolicy.recordDirectInteraction(ticket)) {
                confirm(player, ticket);
                iterator.remove();
                continue;
            }

            // WRONG_FACE is the only soft failure this path can return; it keeps the ticket, and
            // the log line still reads as a passive check failure.
            if (isTerminalFailure(failure)) {
                debugCancel(ticket, failure);
                iterator.remove();
            } else {
                debugFailedCheck(ticket, failure);
            }
        }
        // Runs after the loop, so a player whose last ticket was confirmed or cancelled loses
        // their map entry.
        removeEmpty(player.m_20148_());
    }

    static void onPlayerTick(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }

        long gameTime = player.m_9236_().m_46467_();
        // Samples are taken only on times SignObservationPolicy allows, so they are spaced
        // PASSIVE_CHECK_INTERVAL_TICKS apart.
        if (!SignObservationPolicy.shouldRunPassiveCheck(gameTime)) {
            return;
        }

        List<PendingSignObservation> tickets = TICKETS_BY_PLAYER.get(player.m_20148_());
        if (tickets == null || tickets.isEmpty()) {
            return;
        }

        Iterator<PendingSignObservation> iterator = tickets.iterator();
        while (iterator.hasNext()) {
            PendingSignObservation ticket = iterator.next();
            SignObservationPolicy.CheckFailure failure = validatePassiveSample(player, ticket);
            if (failure == SignObservationPolicy.CheckFailure.NONE) {
                // A valid sample only raises the streak; the ticket is confirmed and removed once
                // the streak reaches REQUIRED_VALID_SAMPLES, e.g. on the second allowed tick in a
                // row.
                if (SignObservationPolicy.recordPassiveSample(ticket, failure)) {
                    confirm(player, ticket);
                    iterator.remove();
                }
                continue;
            }

            if (isTerminalFailure(failure)) {
                debugCancel(ticket, failure);
                iterator.remove();
            } else {
                // A soft failure keeps the ticket but resets its streak, so confirmation has to
                // start over.
                SignObservationPolicy.recordPassiveSample(ticket, failure);
                debugFailedCheck(ticket, failure);
            }
        }
        removeEmpty(player.m_20148_());
    }

    private static SignObservationPolicy.CheckFailure validateDirectInteraction(
        ServerPlayer player,
        PendingSignObservation ticket
    ) {
        SignObservationPolicy.CheckFailure common = validateCommon(player, ticket);
        if (common != SignObservationPolicy.CheckFailure.NONE) {
            return common;
        }
        return visibleTextMatches(player, ticket);
    }

    private static SignObservationPolicy.CheckFailure validatePassiveSample(
        ServerPlayer player,
        PendingSignObservation ticket
    ) {
        SignObservationPolicy.CheckFailure common = validateCommon(player, ticket);
        if (common != SignObservationPolicy.CheckFailure.NONE) {
            return common;
        }

        // Checks run from cheapest to dearest: distance and look angle first, then the
        // block-entity text lookup, and the ray cast last.
        Vec3 eye = player.m_146892_();
        Vec3 center = Vec3.m_82512_(ticket.signPos);
        double distanceSqr = eye.m_82557_(center);
        if (!SignObservationPolicy.isWithinReadableRange(distanceSqr)) {
            return SignObservationPolicy.CheckFailure.OUT_OF_RANGE;
        }

        // The look vector and the direction from eye to sign centre are combined into lookDot,
        // which isFacingSign compares with MIN_LOOK_DOT.
        Vec3 toSign = center.m_82546_(eye).m_82541_();
        double lookDot = player.m_20154_().m_82541_().m_82526_(toSign);
        if (!SignObservationPolicy.isFacingSign(lookDot)) {
            return SignObservationPolicy.CheckFailure.NOT_LOOKING;
        }

        SignObservationPolicy.CheckFailure textFailure = visibleTextMatches(player, ticket);
        if (textFailure != SignObservationPolicy.CheckFailure.NONE) {
            return textFailure;
        }

        if (!hasLineOfSightToSign(player.m_284548_(), player, eye, center, ticket.signPos)) {
            return SignObservationPolicy.CheckFailure.LINE_OF_SIGHT_BLOCKED;
        }
        return SignObservationPolicy.CheckFailure.NONE;
    }

    private static SignObservationPolicy.CheckFailure validateCommon(
        ServerPlayer player,
        PendingSignObservation ticket
    ) {
        // The player and dimension are checked before expiry, so a ticket checked in another
        // dimension is cancelled as WRONG_DIMENSION rather than logged as expired.
        if (ticket == null || player == null || !player.m_6084_() || player.m_5833_()) {
            return SignObservationPolicy.CheckFailure.INVALID_PLAYER;
        }
        if (!player.m_9236_().m_46472_().equals(ticket.dimension)) {
            return SignObservationPolicy.CheckFailure.WRONG_DIMENSION;
        }
        if (ticket.isExpired(player.m_9236_().m_46467_())) {
            return SignObservationPolicy.CheckFailure.EXPIRED;
        }
        // Gives INVALID_SIGN when m_46749_ fails for the position or no SignBlockEntity stands
        // there; the position check comes first, so the block entity is fetched only after it
        // passes.
        if (!(player.m_9236_() instanceof ServerLevel level) || !level.m_46749_(ticket.signPos)) {
            return SignObservationPolicy.CheckFailure.INVALID_SIGN;
        }
        if (!(player.m_9236_().m_7702_(ticket.signPos) instanceof SignBlockEntity)) {
            return SignObservationPolicy.CheckFailure.INVALID_SIGN;
        }
        return SignObservationPolicy.CheckFailure.NONE;
    }

    private static SignObservationPolicy.CheckFailure visibleTextMatches(
        ServerPlayer player,
        PendingSignObservation ticket
    ) {
        if (!(player.m_9236_().m_7702_(ticket.signPos) instanceof SignBlockEntity sign)) {
            return SignObservationPolicy.CheckFailure.INVALID_SIGN;
        }

        // The side m_277176_ picks for this player is compared first. On a mismatch, both sides
        // are compared to tell WRONG_FACE, where the text is on the other side and the ticket
        // survives, from TEXT_MISMATCH, where neither side matches and the ticket is cancelled.
        SignText visibleSide = sign.m_277176_(player);
        String visibleText = visibleText(visibleSide);
        String expected = normalize(ticket.expectedRenderedText);
        if (normalize(visibleText).equals(expected)) {
            return SignObservationPolicy.CheckFailure.NONE;
        }

        // E.g. with expected text "i see you", a blank visible side and a front reading "I  See
        // you", the front normalizes to "i see you", so the result is WRONG_FACE.
        String front = normalize(visibleText(sign.m_277157_(true)));
        String back = normalize(visibleText(sign.m_277157_(false)));
        if (front.equals(expected) || back.equals(expected)) {
            return SignObservationPolicy.CheckFailure.WRONG_FACE;
        }
        return SignObservationPolicy.CheckFailure.TEXT_MISMATCH;
    }

    private static boolean hasLineOfSightToSign(
        ServerLevel level,
        Player player,
        Vec3 eye,
        Vec3 center,
        BlockPos signPos
    ) {
        // Traces OUTLINE shapes with fluids ignored, from the eye to the sign centre. The sight
        // line counts only if the first block hit is the sign itself, so a block in between or a
        // miss both fail.
        ClipContext context = new ClipContext(
            eye,
            center,
            ClipContext.Block.OUTLINE,
            ClipContext.Fluid.NONE,
            player
        );
        BlockHitResult hit = level.m_45547_(context);
        return hit.m_6662_() == HitResult.Type.BLOCK && hit.m_82425_().equals(signPos);
    }

    private static void confirm(ServerPlayer player, PendingSignObservation ticket) {
        // The read time is passed on in wall-clock milliseconds, not game ticks.
        long observedAtMs = System.currentTimeMillis();
        AlexEventObservationService.recordSignRead(
            player,
            ticket.signEventId,
            ticket.authoredText,
            ticket.signPos,
            ticket.observationMethod,
            observedAtMs
        );
        AlexHorrorMod.LOGGER.debug(
            "[SignObservation] {}_confirmation id={} player={} pos={} event={} text='{}'",
            ticket.observationMethod == SignObservationPolicy.ObservationMethod.DIRECT_INTERACTION
                ? "direct"
                : "passive",
            ticket.ticketId,
            player.m_36316_().getName(),
            ticket.signPos,
            ticket.signEventId,
            truncate(ticket.authoredText, 80)
        );
    }

    /**
     * Terminal failures cancel the ticket; OUT_OF_RANGE, WRONG_FACE, NOT_LOOKING and
     * LINE_OF_SIGHT_BLOCKED are soft and keep it for later checks.
     */
    private static boolean isTerminalFailure(SignObservationPolicy.CheckFailure failure) {
        return failure == SignObservationPolicy.CheckFailure.EXPIRED
            || failure == SignObservationPolicy.CheckFailure.INVALID_PLAYER
            || failure == SignObservationPolicy.CheckFailure.WRONG_DIMENSION
            || failure == SignObservationPolicy.CheckFailure.INVALID_SIGN
            || failure == SignObservationPolicy.CheckFailure.TEXT_MISMATCH;
    }

    private static void debugCancel(PendingSignObservation ticket, SignObservationPolicy.CheckFailure reason) {
        // Expiry gets its own log message; the other terminal reasons share ticket_cancelled with
        // the reason in lowercase.
        if (reason == SignObservationPolicy.CheckFailure.EXPIRED) {
            AlexHorrorMod.LOGGER.debug(
                "[SignObservation] ticket_expiry id={} pos={} event={}",
                ticket.ticketId,
                ticket.signPos,
                ticket.signEventId
            );
            return;
        }
        AlexHorrorMod.LOGGER.debug(
            "[SignObservation] ticket_cancelled id={} reason={} pos={} event={}",
            ticket.ticketId,
            reason.name().toLowerCase(Locale.ROOT),
            ticket.signPos,
            ticket.signEventId
        );
    }

    private static void debugFailedCheck(PendingSignObservation ticket, SignObservationPolicy.CheckFailure reason) {
        AlexHorrorMod.LOGGER.debug(
            "[SignObservation] passive_check_failed id={} reason={} pos={} samples={}",
            ticket.ticketId,
            reason.name().toLowerCase(Locale.ROOT),
            ticket.signPos,
            ticket.consecutiveValidSamples
        );
    }

    private static void removeEmpty(UUID playerId) {
        List<PendingSignObservation> tickets = TICKETS_BY_PLAYER.get(playerId);
        if (tickets != null && tickets.isEmpty()) {
            TICKETS_BY_PLAYER.remove(playerId);
        }
    }

    private static String authoredText(SignController.SignEvent signEvent) {
        String first = signEvent.text1 == null ? "" : signEvent.text1;
        String second = signEvent.text2 == null ? "" : signEvent.text2;
        return (first + second).trim();
    }

    private static String visibleText(SignText text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Component message : text.m_276945_(false)) {
            if (message == null) {
                continue;
            }
            String line = message.getString();
            if (line == null || line.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(line.trim());
        }
        return builder.toString();
    }

    private static String normalize(String text) {
        if (text == null) {
            return "";
        }
        // Lowercases and collapses every whitespace run to one space before trimming, so "I
        // SEE\nyou " becomes "i see you".
        return text.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    private static String truncate(String message, int maxLength) {
        if (message == null || message.length() <= maxLength) {
            return message == null ? "" : message;
        }
        // Keeps the result at maxLength: a 100-character message with maxLength 80 becomes 77
        // characters plus "...", 80 in all.
        return message.substring(0, maxLength - 3) + "...";
    }
}
