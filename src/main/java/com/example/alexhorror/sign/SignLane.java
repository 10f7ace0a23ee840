/*
 * Three kinds of sign output, named by what prompts them.
 */
package com.example.alexhorror.sign;

enum SignLane {
    EVENT_REACTION,
    CONVERSATION_OBSERVATION,
    AMBIENT_WORLD_AWARENESS
}
