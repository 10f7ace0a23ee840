package com.example.alexhorror.entity;

import com.mojang.authlib.GameProfile;

import org.jetbrains.annotations.Nullable;

public interface FakePlayerSkinProvider {
    @Nullable
    GameProfile getPlayerProfile();

    boolean isSlimModel();
}
