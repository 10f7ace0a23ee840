/*
 * Places player-head blocks that show tracked players' skins. playersForHeads lists the
 * candidates, with a live snapshot of the primary player first and then each other stored record
 * once. placePlayerHead builds a GameProfile for a record, preferring the online player's current
 * textures over stored ones, and writes it as the skull owner of a newly set block.
 */
package com.example.alexhorror;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerHeadPlacement {
    private PlayerHeadPlacement() {
    }

    /**
     * Duplicates are skipped by UUID: Set.add returns false for a UUID already seen, so the
     * primary's stored record never follows its live snapshot. Stored records come in the map's
     * iteration order.
     */
    public static List<PlayerDataStorage.PlayerData> playersForHeads(ServerLevel level, @Nullable ServerPlayer primary) {
        List<PlayerDataStorage.PlayerData> players = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();

        if (primary != null) {
            players.add(PlayerDataStorage.PlayerData.fromPlayerSnapshot(primary));
            seen.add(primary.m_20148_());
        }

        for (PlayerDataStorage.PlayerData data : PlayerDataStorage.get(level).getAllPlayers()) {
            if (seen.add(data.uuid)) {
                players.add(data);
            }
        }

        return players;
    }

    public static boolean placePlayerHead(ServerLevel level, BlockPos pos, PlayerDataStorage.PlayerData data, int rotation) {
        GameProfile profile = profileFor(level, data);
        return placePlayerHead(level, pos, profile, rotation);
    }

    /**
     * Sets the skull block with the given rotation value and flag 3, which updates neighbours and
     * clients. Returns false when the block entity at pos is not a skull after placement.
     */
    public static boolean placePlayerHead(ServerLevel level, BlockPos pos, GameProfile profile, int rotation) {
        BlockState skullState = Blocks.f_50316_.m_49966_().m_61124_(SkullBlock.f_56314_, rotation);
        level.m_7731_(pos, skullState, 3);

        if (!(level.m_7702_(pos) instanceof SkullBlockEntity skull)) {
            return false;
        }

        CompoundTag loadTag = new CompoundTag();
        loadTag.m_128365_("SkullOwner", NbtUtils.m_129230_(new CompoundTag(), profile));
        // The owner is loaded through the block entity's tag reader, then the entity is marked
        // changed and a block update is sent so clients render the skin.
        skull.m_142466_(loadTag);
        skull.m_6596_();
        level.m_7260_(pos, skullState, skullState, 3);
        return true;
    }

    private static GameProfile profileFor(ServerLevel level, PlayerDataStorage.PlayerData data) {
        // When the player is offline or the server is absent, onlineProfile is null and the
        // record's stored textures are used through chooseText.
        ServerPlayer online = level.m_7654_() != null ? level.m_7654_().m_6846_().m_11259_(data.uuid) : null;
        GameProfile onlineProfile = online != null ? online.m_36316_() : null;

        String liveTextureValue = PlayerSkinProfile.getTexturesValue(onlineProfile);
        String liveTextureSignature = PlayerSkinProfile.getTexturesSignature(onlineProfile);
        String textureValue = PlayerDataStorage.chooseText(liveTextureValue, data.skinTextureValue);
        String textureSignature = PlayerDataStorage.chooseText(liveTextureSignature, data.skinTextureSignature);

        GameProfile profile = new GameProfile(data.uuid, data.name);
        // A signature is attached only when one is available; with no texture value the profile
        // carries just the UUID and name.
        if (textureValue != null && !textureValue.isEmpty()) {
            if (textureSignature != null && !textureSignature.isEmpty()) {
                profile.getProperties().put(
                        "textures",
                        new com.mojang.authlib.properties.Property("textures", textureValue, textureSignature)
                );
            } else {
                profile.getProperties().put(
                        "textures",
                        new com.mojang.authlib.properties.Property("textures", textureValue)
                );
            }
        }
        return profile;
    }
}
