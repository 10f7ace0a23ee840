/*
 * Ties each sign origin to the SignLane it belongs to and a fixed priority from 0 to 3; the two
 * event origins share EVENT_REACTION and differ only in priority.
 */
package com.example.alexhorror.sign;

enum SignOrigin {
    EVENT_IMMEDIATE(SignLane.EVENT_REACTION, 0),
    EVENT_DELAYED(SignLane.EVENT_REACTION, 1),
    CONVERSATION_OBSERVATION(SignLane.CONVERSATION_OBSERVATION, 2),
    AMBIENT_CONTEXT(SignLane.AMBIENT_WORLD_AWARENESS, 3);

    private final SignLane lane;
    private final int priority;

    SignOrigin(SignLane lane, int priority) {
        this.lane = lane;
        this.priority = priority;
    }

    SignLane lane() {
        return lane;
    }

    int priority() {
        return priority;
    }
}
