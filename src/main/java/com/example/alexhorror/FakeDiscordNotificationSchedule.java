/*
 * Tracks progress through five fixed messages, each unlocked from a given Minecraft day. Callers
 * check day eligibility, schedule a delivery tick, poll readiness, read the message and then
 * complete it, which moves to the next one and clears the schedule. A scheduledTick of 0 means
 * nothing is pending. Saved progress is clamped to the range 0 to 5, and the tick to non-negative.
 */
package com.example.alexhorror;

import java.util.List;

final class FakeDiscordNotificationSchedule {
    private static final List<Occurrence> OCCURRENCES = List.of(
            new Occurrence(3, "You thought that was real, didn't you?"),
            new Occurrence(15, "That wasn't Discord."),
            new Occurrence(35, "I sent that."),
            new Occurrence(70, "I'm everywhere."),
            new Occurrence(120, "I'm getting better at this."));

    private int completedOccurrences;
    private long scheduledTick;

    FakeDiscordNotificationSchedule() { this(0, 0L); }

    FakeDiscordNotificationSchedule(int completedOccurrences, long scheduledTick) {
        this.completedOccurrences = Math.max(0, Math.min(OCCURRENCES.size(), completedOccurrences));
        this.scheduledTick = Math.max(0L, scheduledTick);
    }

    boolean isDayEligible(long minecraftDay) {
        // Compares the day with the next uncompleted entry; with 1 completed, the day must be at
        // least 15.
        return !isExhausted() && minecraftDay >= OCCURRENCES.get(completedOccurrences).day();
    }

    void scheduleAt(long now, long delayTicks) {
        if (!isExhausted() && scheduledTick == 0L) {
            // The delay is at least 1, so a scheduled tick is never 0 and a pending schedule is
            // never overwritten.
            scheduledTick = now + Math.max(1L, delayTicks);
        }
    }

    boolean isReady(long now) { return scheduledTick > 0L && now >= scheduledTick; }
    String currentMessage() { return isExhausted() ? "" : OCCURRENCES.get(completedOccurrences).message(); }
    void completeCurrentOccurrence() {
        if (!isExhausted()) completedOccurrences++;
        scheduledTick = 0L;
    }
    boolean isExhausted() { return completedOccurrences >= OCCURRENCES.size(); }
    int completedOccurrences() { return completedOccurrences; }
    long scheduledTick() { return scheduledTick; }

    private record Occurrence(long day, String message) {}
}
