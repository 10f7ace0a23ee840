package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/**
 * The One Who Stayed with the Groq stand-in (-Dstandin.groq=on): Steve chats beside Dev and leaves, then a copy of him
 * answers in his style. Also Alex's sound reaction to messages about her, kept here because a world allows only two
 * and the sign tests talk to Alex throughout.
 */
class TheOneWhoStayedJobsTest {
    /**
     * Captures the x, y and z the copy was spawned at, as printed.
     */
    private static final Pattern MIMIC = Pattern.compile("\\[entity\\+\\] alexhorror:fake_player (\\S+) (\\S+) (\\S+)");

    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        // Set before the host starts, so it is already on at boot.
        System.setProperty("standin.groq", "on");
        host = TestHost.start(gameDir);
        List<String> lines = new ArrayList<>(List.of("player Steve"));
        // Sixteen lines from Steve; the first test expects "eligible samples=16/20" from them.
        for (String said : new String[] {"yo whats up lol", "im mining rn", "found iron lol", "brb getting food", "ok back lol",
                "where is the base", "this cave is huge lol", "need more torches", "got diamonds lol", "wanna build a farm",
                "sure thing", "my pick broke lol", "crafting a new one", "lets go to the village", "night is coming lol", "ill make beds"}) {
            lines.add("as Steve " + said);
        }
        // Steve must have left for a copy of him to be used.
        lines.addAll(List.of("tick 60", "leave Steve"));
        TestHost.run(host, lines.toArray(String[]::new));
    }

    private static void assertPrinted(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(TestHost.printed(lines, fragment), fragment + " in\n" + String.join("\n", lines));
        }
    }

    /** Ticks until the fragment is printed (the reply comes back from the stand-in on another thread). */
    private static List<String> tickUntil(String fragment) throws InterruptedException {
        List<String> out = new ArrayList<>();
        // Runs at most 60 rounds of 50 ms plus 10 ticks (about 3 s and 600 ticks). If the fragment
        // never shows, it returns what it has, so the caller's assertion prints it.
        for (int i = 0; i < 60 && !TestHost.printed(out, fragment); i++) {
            Thread.sleep(50);
            out.addAll(TestHost.run(host, "tick 10"));
        }
        return out;
    }

    @Test
    void theCopyOfAnAbsentPlayerAnswersInHisStyle() throws Exception {
        // Dev stands in a walled yard, so the copy can arrive unseen; then he walks up to it.
        List<String> lines = TestHost.run(host, "tp 1000.5 64 0.5 0 0", "fill ~-4 ~ ~-4 ~4 ~1 ~4 minecraft:stone",
                "fill ~-3 ~ ~-3 ~3 ~1 ~3 minecraft:air", "/theonewhostayed candidates Dev", "/theonewhostayed start Dev");
        assertPrinted(lines, "Steve: eligible samples=16/20", "[system] to Dev: Steve joined the game", "The One Who Stayed started");
        Matcher at = MIMIC.matcher(String.join("\n", lines));
        assertTrue(at.find(), String.join("\n", lines));
        try {
            // Dev stands 2 blocks south of the copy facing yaw 180, which is north, so he looks
            // straight at it.
            TestHost.run(host, "tp " + at.group(1) + " 64 " + (Double.parseDouble(at.group(3)) + 2) + " 180 0");
            assertPrinted(TestHost.run(host, "/theonewhostayed status"), "active copied=Steve");
            TestHost.run(host, "steve where did you go?");
            assertPrinted(tickUntil("<Steve>"), "to Dev: <Steve> where did i go lol");
        } finally {
            // Stopped in finally, so a failed assertion does not leave a scene active for the
            // other tests on this host.
            assertPrinted(TestHost.run(host, "/theonewhostayed stop"), "[entity-] alexhorror:fake_player", "The One Who Stayed stopped");
        }
    }

    @Test
    void selfTestAnswersSpokenLinesAndPreviewsReplies() throws Exception {
        List<String> lines = TestHost.run(host, "tp 2000.5 64 0.5 0 0", "/theonewhostayed selftest", "/theonewhostayed data Dev",
                "/theonewhostayed voice Dev dev can you hear me");
        try {
            assertPrinted(lines, "[entity+] alexhorror:fake_player 2000.50 64.00 3.50", "The One Who Stayed self-test started",
                    "Dev samples=", "Live voice simulation: accepted_name");
            assertPrinted(tickUntil("whispers to you"), "to Dev: Dev whispers to you: can i hear you");
            assertPrinted(TestHost.run(host, "/theonewhostayed testreply Dev are you still there"), "Preview: am i still there");
        } finally {
            TestHost.run(host, "/theonewhostayed stop");
        }
    }

    @Test
    void eyesAndVanishEndTheScene() {
        List<String> lines = TestHost.run(host, "tp 3000.5 64 0.5 0 0", "/theonewhostayed eyes", "/theonewhostayed vanish", "tick 100",
                "/theonewhostayed status");
        assertPrinted(lines, "[entity+] alexhorror:fake_player 3000.50 64.00 3.50", "white eyes overlay is visible on the active copy",
                "[sound] alexhorror:glitch_effect", "The One Who Stayed vanish started", "to Dev: Dev left the game",
                "[entity-] alexhorror:fake_player", "to Dev: inactive");
    }

    @Test
    void withoutAKeyTheCopyFallsBackToItsOwnLines() throws Exception {
        // Keeps the previous key to put back in finally.
        String key = System.clearProperty("alexhorror.groq.apiKey");
        try {
            assertPrinted(TestHost.run(host, "tp 4000.5 64 0.5 0 0", "/theonewhostayed start Dev", "/theonewhostayed testreply Dev where are you"),
                    "The One Who Stayed failed: GROQ_KEY_MISSING", "Preview: near you");
            TestHost.run(host, "/theonewhostayed selftest", "dev where are you?");
            assertPrinted(tickUntil("whispers to you"), "to Dev: Dev whispers to you: near you");
        } finally {
            TestHost.run(host, "/theonewhostayed stop");
            System.setProperty("alexhorror.groq.apiKey", key);
        }
    }

    @Test
    void harmlessMistakesAnswerWithTheirFailure() {
        // Order matters. Stop and vanish come before any scene, so they give NO_ACTIVE_SCENE. A
        // start in open ground finds no hidden spawn. The second selftest meets the first one's
        // scene, and the last stop ends it.
        List<String> lines = TestHost.run(host, "/theonewhostayed stop", "/theonewhostayed vanish", "tp 5000.5 64 0.5 0 0",
                "/theonewhostayed start Dev", "/theonewhostayed selftest", "/theonewhostayed selftest", "/theonewhostayed stop");
        assertPrinted(lines, "The One Who Stayed stop failed: NO_ACTIVE_SCENE", "The One Who Stayed vanish failed: NO_ACTIVE_SCENE",
                "The One Who Stayed failed: NO_HIDDEN_SPAWN", "The One Who Stayed self-test failed: ALREADY_ACTIVE");
    }

    @Test
    void alexReactsWithASoundToMessagesAboutHer() throws Exception {
        // Each message about Alex has an even chance of a reaction; eight players make one all but certain.
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Each player stands 100 blocks further along x. With an even chance per message, all
            // eight stay silent only 1 time in 256.
            lines.addAll(List.of("player Ava" + i, "as Ava" + i + " tp " + (6000 + 100 * i) + ".5 64 0.5", "as Ava" + i + " is alex watching us"));
        }
        TestHost.run(host, lines.toArray(String[]::new));
        // Wall-clock wait before the tick that is expected to carry the sound.
        Thread.sleep(3000);
        assertPrinted(TestHost.run(host, "tick 20"), "sound alexhorror:alex_react_to_messages");
    }
}
