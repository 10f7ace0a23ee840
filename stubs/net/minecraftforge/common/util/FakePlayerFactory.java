// Stand-in for Forge's net.minecraftforge.common.util.FakePlayerFactory: one cached fake player per level and profile.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

public class FakePlayerFactory {
    private static final Map<Key, FakePlayer> PLAYERS = new ConcurrentHashMap<>();

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new Key(level, profile), key -> new FakePlayer(level, profile));
    }

    private record Key(ServerLevel level, GameProfile profile) {
    }
}
