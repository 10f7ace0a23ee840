/*
 * Lets an entity report whether its white eyes are shown; overlay mode defaults to AUTO.
 */
package com.example.alexhorror.entity;

public interface WhiteEyesRevealState {
    boolean hasWhiteEyesRevealed();

    default WhiteEyesOverlayMode whiteEyesOverlayMode() {
        return WhiteEyesOverlayMode.AUTO;
    }
}
