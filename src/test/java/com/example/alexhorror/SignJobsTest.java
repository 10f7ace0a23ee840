package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GroqServer;
import standin.HostLog;
import standin.Launcher;

/** Signs and the LLM, with the Groq stand-in server started by the launcher (-Dstandin.groq=on). Each test uses its own player and place. */
class SignJobsTest {
    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        // Set before start so the host starts with the server on; the property is JVM-wide and
        // stays set for later classes.
        System.setProperty("standin.groq", "on");
        host = TestHost.start(gameDir);
    }

    /** A player joins and stands alone at x, facing south (a sign "behind" lands at x 64 -2). */
    private static void join(String name, int x) {
        // Facing yaw 0 is facing +z, so a sign 2 blocks behind the feet at z 0.5 stands at z -2.
        TestHost.run(host, "player " + name, "as " + name + " tp " + x + ".5 64 0.5 0 0");
    }

    /** Runs the lines, then lets real time pass while ticking until the fragment is printed (chat turns settle after 2.5 s). */
    private static List<String> runUntil(String fragment, int seconds, String... lines) throws InterruptedException {
        List<String> out = new ArrayList<>(TestHost.run(host, lines));
        int ran = out.size();
        // The loop stops once the fragment is printed or the deadline passes; on timeout it
        // returns what it has and the assertion fails.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !TestHost.printed(out, fragment) && System.currentTimeMillis() < end; ) {
            // Replies arrive in real time, not game ticks, so the thread sleeps between tick
            // batches.
            Thread.sleep(250);
            List<String> between = HostLog.lines();
            // Lines printed between runs come from the host log, skipping the first `ran`, the
            // count the previous run already returned.
            out.addAll(between.subList(Math.min(ran, between.size()), between.size()));
            List<String> ticked = TestHost.run(host, "tick 5");
            out.addAll(ticked);
            ran = ticked.size();
        }
        return out;
    }

    private static void assertPrinted(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(TestHost.printed(lines, fragment), fragment + " in\n" + String.join("\n", lines));
        }
    }

    @Test
    void chatToAlexAfterAnEventGetsAnLlmSignBehindThePlayer() throws Exception {
        join("Ann", 100);
        // The chat follows a behind-you event, so the request's anchor names that event.
        List<String> lines = runUntil("[sign] 100 64 -2", 10, "/testbehindyou Ann", "tick 5", "as Ann alex was that you?");
        assertPrinted(lines, "[groq] json {\"action\":\"REPLY\",\"anchor\":\"theotheralex:behind_you:", "[block] 100 64 -2 minecraft:oak_sign",
                "[sign] 100 64 -2 front: i was close");
    }

    @Test
    void aCommentOnTheEventWrittenWithAnApostropheGetsItsSign() throws Exception {
        join("Mia", 1800);
        // The apostrophe in "that's" must not stop the comment from getting its sign.
        assertPrinted(runUntil("[sign] 1800 64 -2", 10, "/testbehindyou Mia", "tick 5", "as Mia that's creepy"), "[block] 1800 64 -2 minecraft:oak_sign");
    }

    @Test
    void withoutAKeyTheAuthoredFallbackAnswers() throws Exception {
        join("Bea", 200);
        // clearProperty returns the old key, which the finally block puts back for later tests.
        String key = System.clearProperty("alexhorror.groq.apiKey");
        try {
            List<String> lines = runUntil("[sign] 200 64 -2", 10, "/testbehindyou Bea", "tick 5", "as Bea alex was that you?");
            assertPrinted(lines, "[sign] 200 64 -2 front: you heard me");
            // No request may be sent while no key is set; the sign text comes from the fallback.
            assertFalse(TestHost.printed(lines, "[groq]"));
        } finally {
            System.setProperty("alexhorror.groq.apiKey", key);
        }
    }

    @Test
    void aRejectedKeyOrARateLimitFallsBackAndWarnsPlayersWithAKeyAtLogin() throws Exception {
        join("Jo", 400);
        // The per-player key is rejected, so the fallback answers; the key is cleared right after
        // so other players are unaffected.
        List<String> lines = runUntil("[sign] 400 64 -2", 10, "/alexllm key setplayer Jo not-the-key", "/testbehindyou Jo",
                "as Jo alex was that you?");
        TestHost.run(host, "/alexllm key clearplayer Jo");
        assertPrinted(lines, "[sign] 400 64 -2 front: you heard me");
        // A player joining after the rejection is warned at login.
        assertPrinted(TestHost.run(host, "player Kai"), "[system] to Kai: [Alex Horror] Groq AI responses are unavailable. The configured key was rejected");
        join("Lu", 420);
        // "groq fail 429" makes the server answer with a rate limit, which also falls back and
        // warns on the next login.
        lines = runUntil("[sign] 420 64 -2", 10, "groq fail 429", "/testbehindyou Lu", "as Lu alex was that you?");
        assertPrinted(lines, "[sign] 420 64 -2 front: you heard me");
        assertPrinted(TestHost.run(host, "player Max"), "[system] to Max: [Alex Horror] Groq AI responses are temporarily rate limited.");
    }

    @Test
    void testSignClearChatAndChatInfo() {
        join("Dan", 1000);
        assertPrinted(TestHost.run(host, "/testsign Dan cave_warning", "tick 2"), "[block] 1000 64 -2 minecraft:oak_sign",
                "Test sign placed behind Dan: \"", "[sign] 1000 64 -2 front: ");
        TestHost.run(host, "as Dan hello there");
        // Only "hello there" counts as a chat message; the commands before it do not.
        assertPrinted(TestHost.run(host, "/chatinfo Dan"), "Chat info for Dan: messages=1", "ago: hello there", "Sign listening: ");
        assertPrinted(TestHost.run(host, "/clearchat Dan", "/chatinfo Dan"), "Cleared 1 chat messages and listening state for Dan",
                "Chat info for Dan: messages=0");
        assertPrinted(TestHost.run(host, "/testsign Dan nonsense", "/testsign Nobody"), "Unknown sign type: nonsense", "No player was found");
    }

    @Test
    void alexLlmStatusAndKeysNeverShowTheKey() {
        join("Kit", 1100);
        List<String> lines = TestHost.run(host, "/alexllm status", "/alexllm key set sk-secret-123", "/alexllm",
                "/alexllm key clear", "/alexllm key setplayer Dev sk-player-456", "/alexllm", "/alexllm key clearplayer Dev",
                "/alexllm trace on Kit", "/alexllm trace off Kit", "as Kit /alexllm");
        assertPrinted(lines, "Alex LLM: model=", "keyConfigured=yes", "runtime=no, config=no, property=yes",
                "Groq key set for this server runtime session", "runtime=yes", "Cleared Groq key",
                "Groq key set for Dev for this server session", "playerRuntime=yes", "Cleared Groq key for Dev",
                "Alex LLM trace enabled for Kit", "Alex LLM trace disabled for Kit", "to Kit: Unknown or incomplete command");
        // Input echo lines are skipped because the typed commands themselves contain the keys.
        assertFalse(lines.stream().filter(line -> !line.startsWith("[input]")).anyMatch(line -> line.contains("sk-")), String.join("\n", lines));
    }

    @Test
    void scriptedAndFixedSignsArePlacedBehindThePlayer() throws Exception {
        join("Fin", 1200);
        // The fake Discord notification: from day 3 the director schedules it, pings and then places its sign.
        // The sign follows the ping by 10-20 ticks, so the two may fall in different batches: keep every batch.
        List<String> lines = new ArrayList<>(TestHost.run(host, "time 72000"));
        for (int i = 0; i < 25 && !TestHost.printed(lines, "You thought"); i++) {
            lines.addAll(TestHost.run(host, "tick 1000"));
        }
        assertPrinted(lines, "sound alexhorror:discord_notification", "front: You thought | that was real, | didn't you?");
        // The missing favourite item: the held pickaxe goes, a fixed sign asks after it, then the item drops behind.
        lines = TestHost.run(host, "as Fin give minecraft:iron_pickaxe", "/alex missingitem triggerheld Fin 1", "tick 3700");
        assertPrinted(lines, "Missing Favorite Item started from held item for Fin", "front: Looking for | something?",
                "[entity+] minecraft:item");
    }

    @Test
    void turningToALookBehindSignPlacesTheFollowUp() {
        join("Gil", 1300);
        // Turning to yaw 180 with pitch 25 reads the sign at z -2; the follow-up lands at z 2,
        // behind the turned player.
        List<String> lines = TestHost.run(host, "/testsign Gil look_behind_you", "as Gil look 180 25", "tick 20");
        assertPrinted(lines, "[sign] 1300 64 -2 front: Look behind you", "[sign] 1300 64 2 front: I said look | behind you");
    }

    @Test
    void aSignReadByRightClickGroundsTheNextReply() throws Exception {
        join("Hal", 1400);
        // "use" right-clicks the sign at 1400 64 -2; the reply is placed beside it at 1399 64 -3.
        TestHost.run(host, "/testsign Hal watching", "tick 2", "as Hal use 1400 64 -2");
        List<String> lines = runUntil("[sign] 1399 64 -3", 10, "as Hal alex did you put this sign here?");
        assertPrinted(lines, "\"anchor\":\"theotheralex:sign_read:", "[sign] 1399 64 -3 front: the sign was | for you");
    }

    @Test
    void aSignLookedAtIsReadUnlessABlockStandsBetween() throws Exception {
        join("Joy", 1600);
        // Yaw 180, pitch 29 looks down at the sign at z -2; the reply then lands at z 2, behind
        // the turned player.
        TestHost.run(host, "/testsign Joy watching", "tick 2", "as Joy look 180 29", "tick 10");
        List<String> lines = runUntil("[sign] 1600 64 2", 15, "as Joy alex did you put this sign here?");
        assertPrinted(lines, "\"anchor\":\"theotheralex:sign_read:", "[sign] 1600 64 2 front: the sign was | for you");

        join("Kai", 1700);
        // The stone at z -1 stands between the player and the sign, so the reply comes without a
        // sign-read anchor.
        TestHost.run(host, "/testsign Kai watching", "tick 2", "fill 1700 64 -1 1700 65 -1 minecraft:stone", "as Kai look 180 29", "tick 10");
        lines = runUntil("[sign] 1700 64 2", 15, "as Kai alex did you put this sign here?");
        assertPrinted(lines, "[groq] json", "[sign] 1700 64 2");
        assertFalse(TestHost.printed(lines, "theotheralex:sign_read:"), String.join("\n", lines));
    }

    @Test
    void anUnansweredEventGetsADelayedReminder() throws Exception {
        join("Ivo", 1500);
        TestHost.run(host, "/testbehindyou Ivo", "tick 5");
        // Over 15 real seconds pass with no chat, so the reminder comes; runUntil then waits up to
        // 40 seconds for its sign.
        Thread.sleep(15_500);
        assertPrinted(runUntil("[sign] 1500 64 -2", 40, "tick 1"), "[sign] 1500 64 -2 front: you heard me");
    }
}
