/*
 * Plays a one-off sound to a player a short time after they say something that seems to be about
 * Alex, and caps how many such sounds each world plays. Chat messages and finalized conversation
 * turns both lead into the private onPlayerMessage. That method filters the player and text, rolls
 * a chance, checks a per-player cooldown and queues a PendingReaction, and the server tick handler
 * plays each queued reaction once it is due. The queue and the cooldown map are static and kept in
 * memory only, while the per-world play count is stored in SavedData.
 */
package com.example.alexhorror;

import com.example.alexhorror.registry.ModSounds;
import com.example.alexhorror.sign.AlexConversationIntentPolicy;
import com.example.alexhorror.sign.FinalizedConversationTurn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = AlexHorrorMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AlexMessageReactionController {

    /**
     * 3600 ticks is three minutes at 20 ticks per second. Once a player has a reaction queued,
     * they cannot queue another until this much time has passed.
     */
    private static final long COOLDOWN_TICKS = 3600L;
    private static final long REACTION_DELAY_TICKS = 10L;
    /**
     * Counts sounds actually played per level, not messages queued.
     */
    private static final int MAX_REACTIONS_PER_WORLD = 2;
    private static final float REACTION_CHANCE = 0.5f;

    private static final String SAVE_DATA_NAME = "alexhorror_message_reactions";
    /**
     * Both patterns run on lowercased text whose punctuation has been turned into spaces, so the
     * word boundaries fall on spaces; "Alex?" is matched as "alex".
     */
    private static final Pattern DIRECT_ALEX_PATTERN = Pattern.compile("\\b(alex|herobree)\\b");
    /**
     * Matches she or her with one of the context words, in either order and with anything between
     * them; for example, "i heard her behind me" matches.
     */
    private static final Pattern PRONOUN_CONTEXT_PATTERN = Pattern.compile(
            "\\b(she|her)\\b.*\\b(watch|watching|watched|behind|here|near|voice|sound|sign|scary|creepy|heard|saw|follow|following)\\b|"
            + "\\b(watch|watching|watched|behind|here|near|voice|sound|sign|scary|creepy|heard|saw|follow|following)\\b.*\\b(she|her)\\b");

    /**
     * Keyed by player UUID and not saved, so cooldowns reset when the server restarts.
     */
    private static final Map<UUID, Long> NEXT_ALLOWED_TICK = new HashMap<>();
    /**
     * onServerTick removes each entry once it is due, whether or not the sound then plays.
     */
    private static final List<PendingReaction> PENDING_REACTIONS = new ArrayList<>();

    private AlexMessageReactionController() {
    }

    /**
     * Entry point for plain chat; the message is tagged with the CHAT source.
     */
    public static void onPlayerMessage(ServerPlayer player, String message) {
        onPlayerMessage(player, message, FinalizedConversationTurn.Source.CHAT);
    }

    private static void onPlayerMessage(ServerPlayer player,
                                        String message,
                                        FinalizedConversationTurn.Source source) {
        // The same player checks (m_6084_, m_7500_, m_5833_) are repeated at play time because the
        // player's state can change during the delay.
        if (player == null || message == null || !player.m_6084_()) return;
        if (player.m_7500_() || player.m_5833_()) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (!isAboutAlex(message)) return;

        State state = getState(level);
        // The cap and the 50% roll come before the cooldown, and the cooldown is set only when a
        // reaction is queued, so a failed roll leaves the player free to trigger again on their
        // next message.
        if (state.reactionsPlayed >= MAX_REACTIONS_PER_WORLD) return;
        if (level.f_46441_.m_188501_() >= REACTION_CHANCE) return;

        // For example, a message at tick 1000 queues a sound for tick 1010 and blocks this player
        // until tick 4600.
        long now = player.m_9236_().m_46467_();
        long nextAllowed = NEXT_ALLOWED_TICK.getOrDefault(player.m_20148_(), 0L);
        if (now < nextAllowed) return;

        // A null source falls back to CHAT.
        PENDING_REACTIONS.add(new PendingReaction(
                player.m_20148_(),
                now + REACTION_DELAY_TICKS,
                source == null ? FinalizedConversationTurn.Source.CHAT : source));
        NEXT_ALLOWED_TICK.put(player.m_20148_(), now + COOLDOWN_TICKS);
    }

    public static void onFinalizedTurn(ServerPlayer player,
                                       FinalizedConversationTurn turn,
                                       AlexConversationIntentPolicy.Decision decision) {
        if (turn == null || decision == null) return;
        // Only these four classifications continue; the turn's combined text must still pass
        // isAboutAlex and every other check in onPlayerMessage.
        if (decision.classification() != AlexConversationIntentPolicy.Classification.DIRECT_ALEX_NAME_MENTION
                && decision.classification() != AlexConversationIntentPolicy.Classification.DIRECT_ADDRESS
                && decision.classification() != AlexConversationIntentPolicy.Classification.CLEAR_ALEX_DISCUSSION
                && decision.classification() != AlexConversationIntentPolicy.Classification.AMBIGUOUS_LOCAL_REFERENCE) {
            return;
        }
        onPlayerMessage(player, turn.combinedText(), decision.source());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Handles only the END phase, so each tick is processed once.
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = event.getServer();
        if (server == null || PENDING_REACTIONS.isEmpty()) return;

        long now = server.m_129783_().m_46467_();
        Iterator<PendingReaction> it = PENDING_REACTIONS.iterator();
        while (it.hasNext()) {
            PendingReaction pending = it.next();
            // Entries not yet due stay queued. Due entries are removed before any check, so a
            // reaction whose player has left or fails the checks is dropped rather than retried.
            if (now < pending.playAtTick) continue;
            it.remove();

            ServerPlayer player = server.m_6846_().m_11259_(pending.playerId);
            if (player == null || !(player.m_9236_() instanceof ServerLevel level)) continue;
            if (!player.m_6084_() || player.m_7500_() || player.m_5833_()) continue;

            State state = getState(level);
            // Checked again because several reactions can come due in the same world; with one
            // slot left and two queued, only the first in list order plays.
            if (state.reactionsPlayed >= MAX_REACTIONS_PER_WORLD) continue;

            player.m_6330_(ModSounds.ALEX_REACT_TO_MESSAGES.get(), SoundSource.HOSTILE, 1.0f, 1.0f);
            state.reactionsPlayed++;
            state.m_77762_();
        }
    }

    /**
     * Package-private. It lowercases the text, turns anything other than a-z, digits and spaces
     * into spaces, and collapses runs of whitespace. For example, "Is HEROBREE-near?" becomes "is
     * herobree near", which the direct pattern matches, and a message made only of symbols becomes
     * blank and returns false.
     */
    static boolean isAboutAlex(String message) {
        if (message == null) return false;
        String normalized = message.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9 ]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        if (normalized.isBlank()) return false;
        return DIRECT_ALEX_PATTERN.matcher(normalized).find()
                || PRONOUN_CONTEXT_PATTERN.matcher(normalized).find();
    }

    private static State getState(ServerLevel level) {
        // Looked up in the level's storage under SAVE_DATA_NAME, using State::load when saved data
        // exists and State::new otherwise.
        return level.m_8895_().m_164861_(State::load, State::new, SAVE_DATA_NAME);
    }

    private record PendingReaction(UUID playerId,
                                   long playAtTick,
                                   FinalizedConversationTurn.Source source) {
    }

    private static final class State extends SavedData {
        private int reactionsPlayed;

        /**
         * Only the play count is stored and restored.
         */
        private static State load(CompoundTag tag) {
            State state = new State();
            state.reactionsPlayed = tag.m_128451_("reactionsPlayed");
            return state;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("reactionsPlayed", reactionsPlayed);
            return tag;
        }
    }
}
