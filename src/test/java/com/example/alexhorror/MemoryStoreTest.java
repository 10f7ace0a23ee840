package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MemoryStoreTest {
    @TempDir
    Path world;

    @Test
    void chatMemoryKeepsMeaningfulLinesInItsJsonlFile() throws Exception {
        // No host here; the server is built directly on the temporary world directory.
        MinecraftServer server = new MinecraftServer(world);
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), new GameProfile(UUID.randomUUID(), "Steve"));
        PlayerMemoryStore.appendChat(player, "I built my house by the lake");
        // "lol" is dropped, so the file holds only the two other lines. Lines are kept in lower
        // case, and Alex's reply does not go into this file.
        PlayerMemoryStore.appendChat(player, "lol");
        PlayerMemoryStore.appendChat(player, "Where did the diamonds go?");
        PlayerMemoryStore.appendAlexResponse(player, "you heard me");

        Path file = world.resolve("alexhorror_memory/players/" + player.m_20148_() + ".jsonl");
        assertEquals(2, Files.readAllLines(file).size());
        assertEquals(List.of("i built my house by the lake", "where did the diamonds go?"),
                PlayerMemoryStore.getRecentMessages(server, player.m_20148_(), 5));
        // A snippet of size 1 gives the newest kept line.
        assertEquals("where did the diamonds go?", PlayerMemoryStore.getRecentMemorySnippet(player, 1));
        assertEquals("you heard me", PlayerMemoryStore.getAlexResponseContext(player, 3));
    }

    @Test
    void voiceMemoryKeepsContextEligibleTranscriptsApart() {
        MinecraftServer server = new MinecraftServer(world);
        // Set because the append calls below get only a UUID and no server. It is cleared at the
        // end.
        ServerLifecycleHooks.setCurrentServer(server);
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), new GameProfile(UUID.randomUUID(), "Alex"));
        VoiceTranscriptMemoryStore.appendApprovedTranscript(player.m_20148_(), "hh hh h", 0.9D);
        VoiceTranscriptMemoryStore.appendApprovedTranscript(player.m_20148_(), "there is something in the cave", 0.9D);
        VoiceTranscriptMemoryStore.appendApprovedTranscript(player.m_20148_(), "maybe it was nothing at all", 0.4D);

        // The snippet joins every approved transcript, eligible or not.
        assertEquals("hh hh h | there is something in the cave | maybe it was nothing at all",
                VoiceTranscriptMemoryStore.getRecentVoiceSnippet(player, 5));
        // Only the cave line counts as context: "hh hh h" is noise, and the last line has a
        // confidence of only 0.4.
        assertEquals(List.of("there is something in the cave"),
                VoiceTranscriptMemoryStore.getRecentContextEligibleTranscripts(server, player.m_20148_(), 5));
        assertTrue(VoiceTranscriptMemoryStore.isContextEligibleTranscript("help me", 0.8D));
        // One repeated word is refused even at a confidence of 0.95.
        assertFalse(VoiceTranscriptMemoryStore.isContextEligibleTranscript("ok ok ok ok ok", 0.95D));
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
