package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** The invitation trail and the home replica, with the replica's silence on the client and its restore. */
class TrailAndHomeJobsTest {
    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.start(gameDir);
        // The director's own rolls stay out of the way.
        TestHost.run(host, "/alex director autonomous off");
    }

    private static void assertPrinted(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(TestHost.printed(lines, fragment), fragment + " not in:\n" + String.join("\n", lines));
        }
    }

    /** The integer groups of the first match of the pattern in the printed lines. */
    private static int[] numbers(List<String> lines, String regex) {
        // Only the first match over all printed lines is used.
        Matcher matcher = Pattern.compile(regex).matcher(String.join("\n", lines));
        assertTrue(matcher.find(), regex + " not in:\n" + String.join("\n", lines));
        // One value per capture group; every group must be a plain integer, or parseInt throws.
        int[] values = new int[matcher.groupCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(matcher.group(i + 1));
        }
        return values;
    }

    @Test
    void invitationTrailLeadsThePlayerSignBySignToTheShaftAndThePush() {
        List<String> lines = TestHost.run(host, "player Alice", "/alexinvitationtrail start Alice", "/alexinvitationtrail status Alice");
        assertPrinted(lines, "Invitation Trail started for Alice.", "phase=0 sign1=false");
        // Nine integers: the x, y, z of three points, in trail order.
        int[] route = numbers(lines, "route=\\((-?\\d+),(-?\\d+),(-?\\d+)\\) -> \\((-?\\d+),(-?\\d+),(-?\\d+)\\) -> \\((-?\\d+),(-?\\d+),(-?\\d+)\\)");

        // Block centre of the first point; the following 41 ticks let the next sign be shown.
        lines = TestHost.run(host, "as Alice tp " + route[0] + ".5 " + route[1] + " " + route[2] + ".5", "tick 41");
        // Each sign's front gives the coordinates of the next point.
        assertPrinted(lines, "front: Good job. | X " + route[3] + " | Y " + route[4] + " | Z " + route[5]);
        lines = TestHost.run(host, "as Alice tp " + route[3] + ".5 " + route[4] + " " + route[5] + ".5", "tick 41");
        assertPrinted(lines, "front: Almost there. | X " + route[6]);

        // At the last point, facing the spot where the shaft opens: it opens, Alex crouches at its edge, the push follows.
        lines = TestHost.run(host, "as Alice tp " + route[6] + ".5 " + route[7] + " " + (route[8] + 3) + ".5 180 0", "tick 21");
        assertPrinted(lines, "minecraft:redstone_wire", "[entity+] alexhorror:alex", "[packet] to Alice: motion");

        // Down the shaft, with no deep void the End catches the fall; the trail completes.
        lines = TestHost.run(host, "tick 100", "/alexinvitationtrail status Alice");
        // The fall ends on the obsidian at 100 50 0, with the player set one block above it at y
        // 51.
        assertPrinted(lines, "100 50 0 minecraft:obsidian", "to Alice: teleport 100.50 51.00 0.50", "no active trail cooldownTicks=");
    }

    @Test
    void invitationTrailRevealPayoffAndExpireByCommand() {
        List<String> lines = TestHost.run(host, "player Bob", "/alexinvitationtrail start Bob",
                "/alexinvitationtrail reveal Bob", "tick 2");
        // The two ticks after reveal place the sign for the current phase.
        assertPrinted(lines, "minecraft:oak_sign", "Invitation Trail current phase revealed.", "front: Good job.");

        lines = TestHost.run(host, "/alexinvitationtrail payoff Bob", "/alexinvitationtrail status Bob",
                "/alexinvitationtrail expire Bob", "/alexinvitationtrail status Bob");
        assertPrinted(lines, "minecraft:redstone_wire", "Invitation Trail payoff forced.", "hole=true pushed=true",
                "Invitation Trail expired.", "no active trail cooldownTicks=");
    }

    @Test
    void homeReplicaCopiesTheHouseIntoTheSkyAndSilencesWhoEntersIt() throws Exception {
        // A plank house with a floor, a door, a window and a chest; the player stands inside and claims it.
        List<String> lines = TestHost.run(host, "fill 4 63 4 8 67 8 minecraft:oak_planks", "fill 5 64 5 7 66 7 minecraft:air",
                "fill 6 64 4 6 64 4 minecraft:oak_door[half=lower,facing=north]",
                "fill 6 65 4 6 65 4 minecraft:oak_door[half=upper,facing=north]",
                "fill 8 65 6 8 65 6 minecraft:glass", "fill 5 64 7 5 64 7 minecraft:chest", "tp 6.5 64 6.5",
                "/alexhomereplica claim", "/alexhomereplica start", "/alexhomereplica start", "/alexhomereplica status");
        // The replica is built of crimson blocks with a skull. A second start for the same player
        // fails, and only the one claim is kept.
        assertPrinted(lines, "Home Claim recorded at Dev's position.", "minecraft:crimson_planks", "minecraft:crimson_door",
                "[skull]", "Home Replica started for Dev.", "Home Replica start failed: ALREADY_ACTIVE", "claims=1 activeTotal=1");
        // Six integers: the two corners of the replica in the sky, each as x y z.
        int[] sky = numbers(lines, "sky=(-?\\d+) (-?\\d+) (-?\\d+)->(-?\\d+) (-?\\d+) (-?\\d+)");

        // Middle of the replica on x and z (integer halves, e.g. 10 and 14 give 12), two blocks
        // above its lower corner.
        lines = TestHost.run(host, "tp " + (sky[0] + sky[3]) / 2 + ".5 " + (sky[1] + 2) + " " + (sky[2] + sky[5]) / 2 + ".5", "tick 20");
        // Wall-clock time of entry; the wait below is 700 ticks at 20 per second, 35 000 ms, plus
        // 100 ms of margin.
        long entered = System.currentTimeMillis();
        assertPrinted(lines, "[packet] alexhorror:main to Dev: HomeReplicaSilencePacket", "[option] soundCategory.ambient=0.0",
                "[option] soundCategory.blocks=0.0", "[entity+] alexhorror:alex");

        // The client restores the volumes 700 ticks (35 s) later, on its own tick.
        Thread.sleep(Math.max(0L, entered + 35_100L - System.currentTimeMillis()));
        // The restore happens on a client tick, so one tick follows the wait before the volumes
        // are checked.
        lines = TestHost.run(host, "tick 1", "/alexhomereplica cleanup", "/alexhomereplica status");
        assertPrinted(lines, "[option] soundCategory.ambient=1.0", "[option] soundCategory.neutral=1.0",
                "[entity-] alexhorror:alex", "Home Replica cleaned up.", "activeForPlayer=none");
    }

    @Test
    void trailAndReplicaAnswerTheirFailureCodes() {
        // Carl stands at 500 with no house around him, so capture fails. Reveal, payoff and expire
        // come before any trail, so they find none.
        List<String> lines = TestHost.run(host, "player Carl", "as Carl tp 500.5 64 500.5",
                "/alexinvitationtrail reveal Carl", "/alexinvitationtrail payoff Carl", "/alexinvitationtrail expire Carl",
                "/alexinvitationtrail start Carl", "/alexinvitationtrail start Carl", "/alexinvitationtrail expire Carl",
                "/alexhomereplica cleanup Carl", "/alexhomereplica start Carl");
        assertPrinted(lines, "Invitation Trail reveal failed: NO_ACTIVE_TRAIL", "Invitation Trail payoff failed: NO_ACTIVE_TRAIL",
                "Invitation Trail expire failed: NO_ACTIVE_TRAIL", "Invitation Trail start failed: ALREADY_ACTIVE",
                "Home Replica cleanup failed: NO_ACTIVE_REPLICA", "Home Replica start failed: CAPTURE_FAILED");
    }
}
