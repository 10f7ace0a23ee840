package com.example.alexhorror.entity;

public interface FakePlayerAnimationState {
    boolean isMiningActive();

    boolean isFleeingActive();

    int getMiningTicks();

    MiningAnimationStyle getMiningAnimationStyle();

    default boolean isPlacingBlocksActive() {
        return false;
    }

    enum MiningAnimationStyle {
        VANILLA_SWING,
        KEYFRAME
    }
}
