/*
 * Scans every level of the server for an AlexEntity that passes m_6084_ and fails m_213877_,
 * stopping at the first match.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.AlexEntity;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class AlexEntityPresence {

    private AlexEntityPresence() {
    }

    /** True if any live Alex exists on this server (any dimension). */
    public static boolean hasAnyLiveAlex(@Nullable MinecraftServer server) {
        // A null server yields false instead of throwing.
        if (server == null) {
            return false;
        }
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                // Entities that fail either check are skipped, so a scan with no match returns
                // false.
                if (entity instanceof AlexEntity alex && alex.m_6084_() && !alex.m_213877_()) {
                    return true;
                }
            }
        }
        return false;
    }
}
