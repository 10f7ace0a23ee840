/*
 * Declares the mod's sound events with a Forge DeferredRegister bound to the sound event registry
 * and the "alexhorror" namespace. Each public constant registers one id and holds a RegistryObject
 * handle. A supplier then builds the SoundEvent later through SoundEvent.m_262824_, using a
 * ResourceLocation with the same namespace and path as the id. The suppliers run, and the handles
 * resolve, only after SOUND_EVENTS has been registered on the mod event bus and the sound event
 * registry event has fired, so calling get() on any constant before that fails.
 */
package com.example.alexhorror.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * All constants are created during static initialization of this class, so the first reference to
 * ModSounds queues every entry on SOUND_EVENTS at once. That must happen before the registry event
 * fires, because a DeferredRegister throws on new entries after that point.
 */
public class ModSounds {

    /**
     * The namespace passed here sets the key of every entry below. Each supplier repeats it by
     * hand in its ResourceLocation, so a change to one must be made to all of them.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "alexhorror");

    /**
     * Trace: register("alex_knocking", ...) fixes the key alexhorror:alex_knocking right away, and
     * the lambda later builds a SoundEvent whose location is the same alexhorror:alex_knocking.
     * Because the lambda is deferred, no SoundEvent exists while the class loads.
     */
    public static final RegistryObject<SoundEvent> ALEX_KNOCKING = SOUND_EVENTS.register("alex_knocking",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "alex_knocking")));
    public static final RegistryObject<SoundEvent> ALEX_POUNDING_DOOR = SOUND_EVENTS.register("alex_pounding_door",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "alex_pounding_door")));
    public static final RegistryObject<SoundEvent> CAVE2_FROM_FOG = SOUND_EVENTS.register("cave2_from_fog",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "cave2_from_fog")));
    /**
     * Each name may appear only once in SOUND_EVENTS. A second register call with a name already
     * used throws during static initialization, which stops the whole class from loading.
     */
    public static final RegistryObject<SoundEvent> ALEX_WATCH_LAUGH = SOUND_EVENTS.register("alex_watch_laugh",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "alex_watch_laugh")));
    public static final RegistryObject<SoundEvent> ALEX_ECHO_LAUGH = SOUND_EVENTS.register("alex_echo_laugh",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "alex_echo_laugh")));
    public static final RegistryObject<SoundEvent> ALEX_BEHIND_YOU = SOUND_EVENTS.register("alex_behind_you",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "alex_behind_you")));
    public static final RegistryObject<SoundEvent> ALEX_WITH_HEROBRINE = SOUND_EVENTS.register("alex_with_herobrine",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "alex_with_herobrine")));
    public static final RegistryObject<SoundEvent> ALEX_WHEN_HIT = SOUND_EVENTS.register("alex_when_hit",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "alex_when_hit")));
    public static final RegistryObject<SoundEvent> ALEX_LAUGH_BURNING_BASE = SOUND_EVENTS.register("alex_laugh_burning_base",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "alex_laugh_burning_base")));
    public static final RegistryObject<SoundEvent> FAKE_PLAYER_STALKER_NOTICED = SOUND_EVENTS.register("fake_player_stalker_noticed",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "fake_player_stalker_noticed")));
    public static final RegistryObject<SoundEvent> ALEX_SNAP_NECK = SOUND_EVENTS.register("alex_snap_neck",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "alex_snap_neck")));
    public static final RegistryObject<SoundEvent> ALEX_BOLTING_AT_YOU = SOUND_EVENTS.register("alex_bolting_at_you",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "alex_bolting_at_you")));
    public static final RegistryObject<SoundEvent> ALEX_THEME_1 = SOUND_EVENTS.register("alex_theme_1",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "alex_theme_1")));
    public static final RegistryObject<SoundEvent> ALEX_CRYING = SOUND_EVENTS.register("alex_crying",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "alex_crying")));
    public static final RegistryObject<SoundEvent> ALEX_REACT_TO_MESSAGES = SOUND_EVENTS.register("alex_react_to_messages",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "alex_react_to_messages")));
    /**
     * The three idle entries and the two hit-or-death entries are independent events. Each needs
     * its own entry under these exact ids in the namespace's sounds.json, and any random choice
     * among them has to be made by the caller, since nothing here groups them.
     */
    public static final RegistryObject<SoundEvent> CHICKEN_IDLE1 = SOUND_EVENTS.register("chicken_idle1",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "chicken_idle1")));
    public static final RegistryObject<SoundEvent> CHICKEN_IDLE2 = SOUND_EVENTS.register("chicken_idle2",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "chicken_idle2")));
    public static final RegistryObject<SoundEvent> CHICKEN_IDLE3 = SOUND_EVENTS.register("chicken_idle3",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "chicken_idle3")));
    public static final RegistryObject<SoundEvent> CHICKEN_WHENHITORDIES1 = SOUND_EVENTS.register("chicken_whenhitordies1",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "chicken_whenhitordies1")));
    public static final RegistryObject<SoundEvent> CHICKEN_WHENHITORDIES2 = SOUND_EVENTS.register("chicken_whenhitordies2",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "chicken_whenhitordies2")));

    /**
     * The private constructor prevents instances; every member is static and is reached through
     * the class name.
     */
    private ModSounds() {
    }

    /**
     * These fields come after the constructor but are still static fields initialized in textual
     * order at class load. Their position only changes the order in which entries are added to
     * SOUND_EVENTS, not when they are queued.
     */
    public static final RegistryObject<SoundEvent> CAVE_AMBIANCE = SOUND_EVENTS.register("cave_ambiance",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "cave_ambiance")));
    public static final RegistryObject<SoundEvent> ALEX_SUDDEN_SUPRISE_BREATH = SOUND_EVENTS.register("alex_sudden_suprise_breath",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "alex_sudden_suprise_breath")));
    public static final RegistryObject<SoundEvent> ALEX_BREATHING = SOUND_EVENTS.register("alex_breathing",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "alex_breathing")));
    public static final RegistryObject<SoundEvent> WHAT_WAS_THAT = SOUND_EVENTS.register("what_was_that",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "what_was_that")));
    public static final RegistryObject<SoundEvent> NULL_MOON = SOUND_EVENTS.register("null_moon",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "null_moon")));
    public static final RegistryObject<SoundEvent> CAVE_DWELLER_CHASE = SOUND_EVENTS.register("cave_dweller_chase",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "cave_dweller_chase")));
    public static final RegistryObject<SoundEvent> NULL_CHASE_JUMPSCARE = SOUND_EVENTS.register("null_chase_jumpscare",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "null_chase_jumpscare")));
    public static final RegistryObject<SoundEvent> MOOGCITY_CURSED = SOUND_EVENTS.register("moogcity_cursed",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "moogcity_cursed")));
    public static final RegistryObject<SoundEvent> GLITCH_EFFECT = SOUND_EVENTS.register("glitch_effect",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "glitch_effect")));
    public static final RegistryObject<SoundEvent> HEARTBEAT = SOUND_EVENTS.register("heartbeat",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "heartbeat")));
    public static final RegistryObject<SoundEvent> ALEX_TELLS_YOU_RUN = SOUND_EVENTS.register("alex_tells_you_run",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "alex_tells_you_run")));
    public static final RegistryObject<SoundEvent> ANOMALY_ALEX_CORRUPTED = SOUND_EVENTS.register("anomaly_alex_corrupted",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "anomaly_alex_corrupted")));
    public static final RegistryObject<SoundEvent> ANOMALIES_WHISPERING = SOUND_EVENTS.register("anomalies_whispering",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "anomalies_whispering")));
    public static final RegistryObject<SoundEvent> BILLY_IS_HERE = SOUND_EVENTS.register("billy_is_here",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "billy_is_here")));
    public static final RegistryObject<SoundEvent> STRIP_MINING_TRAP_APPROACHING = SOUND_EVENTS.register("strip_mining_trap_approaching",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "strip_mining_trap_approaching")));
    public static final RegistryObject<SoundEvent> STRIP_MINING_TRAP_CAVE_DWELLER_SPOTTED = SOUND_EVENTS.register("strip_mining_trap_cave_dweller_spotted",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "strip_mining_trap_cave_dweller_spotted")));
    /**
     * To add a sound, copy this pair of lines and put the new name in both the register call and
     * the ResourceLocation path, keeping the two strings identical.
     */
    public static final RegistryObject<SoundEvent> DISCORD_NOTIFICATION = SOUND_EVENTS.register("discord_notification",
            () -> SoundEvent.m_262824_(new ResourceLocation("alexhorror", "discord_notification")));
}
