// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: prioritised goals, started, ticked and stopped each tick.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class GoalSelector {
    private final List<Entry> entries = new ArrayList<>();
    private final Map<Goal.Flag, Entry> locked = new EnumMap<>(Goal.Flag.class);

    public void m_25352_(int priority, Goal goal) {
        entries.add(new Entry(priority, goal));
        entries.sort(Comparator.comparingInt(e -> e.priority));
    }

    public void m_25373_() {
        for (Entry entry : new ArrayList<>(entries)) {
            if (entry.running && !entry.goal.m_8045_()) {
                stop(entry);
            }
        }
        for (Entry entry : new ArrayList<>(entries)) {
            if (!entry.running && canReplaceAll(entry) && entry.goal.m_8036_()) {
                for (Goal.Flag flag : entry.goal.m_7684_()) {
                    Entry holder = locked.get(flag);
                    if (holder != null) {
                        stop(holder);
                    }
                    locked.put(flag, entry);
                }
                entry.running = true;
                entry.goal.m_8056_();
            }
        }
        for (Entry entry : new ArrayList<>(entries)) {
            if (entry.running) {
                entry.goal.m_8037_();
            }
        }
    }

    private boolean canReplaceAll(Entry entry) {
        for (Goal.Flag flag : entry.goal.m_7684_()) {
            Entry holder = locked.get(flag);
            if (holder != null && holder != entry && (holder.priority <= entry.priority || !holder.goal.m_6767_())) {
                return false;
            }
        }
        return true;
    }

    private void stop(Entry entry) {
        if (entry.running) {
            entry.running = false;
            entry.goal.m_8041_();
        }
        locked.values().removeIf(e -> e == entry);
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
