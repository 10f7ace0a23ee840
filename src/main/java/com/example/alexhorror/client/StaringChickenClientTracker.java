package com.example.alexhorror.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Kliendi pool: kanad, mille server on märkinud "staring"-uks.
 * Hoitud ConcurrentHashMap võtmehulgas, et oleks lõimekindel.
 */
public class StaringChickenClientTracker {
    private static final Set<UUID> STARING_CHICKENS = ConcurrentHashMap.newKeySet();

    private StaringChickenClientTracker() {}

    public static void add(UUID uuid) {
        if (uuid != null) STARING_CHICKENS.add(uuid);
    }

    public static void remove(UUID uuid) {
        if (uuid != null) STARING_CHICKENS.remove(uuid);
    }

    public static boolean isStaring(UUID uuid) {
        return uuid != null && STARING_CHICKENS.contains(uuid);
    }
}
