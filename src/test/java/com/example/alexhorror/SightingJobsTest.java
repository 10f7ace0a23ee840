package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Standalone Alex spotting (commands and natural roll), massive Null, staring cat and chicken: each in its own spot of the world. */
class SightingJobsTest {
    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.start(gameDir);
        // Natural spotting rolls stay off but in their own test, so that they never meet a test's own trigger.
        TestHost.run(host, "player Steve", "/alexspot enabled off", "tick 2");
    }

    private static void assertPrinted(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(TestHost.printed(lines, fragment), fragment + " in:\n" + String.join("\n", lines));
        }
    }

    /** X Y Z of the last printed `[entity+]`/`[entity-]` line of that type within 100 blocks of (x, z), the test's own spot. */
    private static double[] where(List<String> lines, String kind, String type, double x, double z) {
        // Scanning from the end makes the latest matching line win; the 100-block radius shuts out
        // entities from other tests, which sit at least 1000 blocks apart.
        for (int i = lines.size() - 1; i >= 0; i--) {
            String[] w = lines.get(i).split(" ");
            if (w[0].equals(kind) && w[1].equals(type)) {
                double[] at = {Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])};
                if (flatDistance(at, x, z) <= 100.0D) {
                    return at;
                }
            }
        }
        // No matching line in range fails the test and shows all printed lines.
        throw new AssertionError(kind + " " + type + " in:\n" + String.join("\n", lines));
    }

    /** The `look` line that turns a player standing at feet (x, y, z) to an entity standing at target. */
    private static String lookAt(double x, double y, double z, double[] target) {
        double dx = target[0] - x;
        // Aims from the player's eye, 1.62 above the feet, to a point 1.5 above the target's feet.
        double dy = target[1] + 1.5D - (y + 1.62D);
        double dz = target[2] - z;
        // Yaw is 0 toward +z and -90 toward +x; pitch is negative looking up. A target 10 blocks
        // south at the same y gives "look 0.0 0.7", since dy = -0.12.
        return String.format(Locale.ROOT, "look %.1f %.1f", Math.toDegrees(Math.atan2(-dx, dz)),
                -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz))));
    }

    private static double flatDistance(double[] a, double x, double z) {
        // Horizontal distance only; the y coordinate is ignored.
        return Math.hypot(a[0] - x, a[2] - z);
    }

    @Test
    void alexSpotReportsAndSwitchesItsStateAndRarity() {
        // Rarity "rare" sets the day chance to 0.0100% and night to 0.0300%; status must echo
        // both.
        assertPrinted(TestHost.run(host, "/alexspot enabled on", "/alexspot", "/alexspot rarity rare", "/alexspot rarity",
                        "/alexspot enabled off", "/alexspot status"),
                "Standalone Alex spotting enabled", "Standalone Alex spotting: ON, rarity=",
                "Standalone Alex spotting rarity set to rare (day=0.0100%, night=0.0300%)",
                "Standalone Alex spotting: ON, rarity=rare, day=0.0100%, night=0.0300%", "Standalone Alex spotting disabled",
                "Standalone Alex spotting: OFF, rarity=rare");
    }

    @Test
    void lurkingAlexVanishesOnceLookedAt() {
        List<String> lines = TestHost.run(host, "tp 0.5 64 0.5 0 0", "/alexspot trigger lurking", "tick 5");
        assertPrinted(lines, "[entity+] alexhorror:alex", "Standalone Alex spotting triggered (lurking)");
        double[] alex = where(lines, "[entity+]", "alexhorror:alex", 0.5D, 0.5D);
        // A lurking Alex spawns at least 30 blocks away, and looking straight at it removes it.
        assertTrue(flatDistance(alex, 0.5D, 0.5D) >= 30.0D, String.join("\n", lines));
        where(TestHost.run(host, lookAt(0.5D, 64.0D, 0.5D, alex), "tick 5"), "[entity-]", "alexhorror:alex", 0.5D, 0.5D);
    }

    @Test
    void creepingAlexClosesInOnTheTargetPlayer() {
        // After 700 ticks Alex must vanish nearer to the player than where it appeared.
        List<String> lines = TestHost.run(host, "as Steve tp 1000.5 64 0.5 0 0", "/alexspot trigger creeping Steve", "tick 700");
        assertPrinted(lines, "Standalone Alex spotting triggered (creeping)");
        assertTrue(flatDistance(where(lines, "[entity-]", "alexhorror:alex", 1000.5D, 0.5D), 1000.5D, 0.5D)
                < flatDistance(where(lines, "[entity+]", "alexhorror:alex", 1000.5D, 0.5D), 1000.5D, 0.5D), String.join("\n", lines));
    }

    @Test
    void stalkingAlexPeeksFromBehindATreeUntilSeen() {
        // The leaves and the log at (2000, 12) make a tree 12 blocks south; Alex must peek within
        // 2 blocks of the trunk.
        List<String> lines = TestHost.run(host, "fill 1998 67 10 2002 69 14 minecraft:oak_leaves", "fill 2000 64 12 2000 68 12 minecraft:oak_log",
                "tp 2000.5 64 0.5 0 0", "/alexspot trigger stalking");
        assertPrinted(lines, "Standalone Alex spotting triggered (stalking)");
        double[] alex = where(lines, "[entity+]", "alexhorror:alex", 2000.5D, 0.5D);
        assertTrue(Math.abs(alex[0] - 2000.5D) <= 2.0D && Math.abs(alex[2] - 12.5D) <= 2.0D, String.join("\n", lines));
        where(TestHost.run(host, lookAt(2000.5D, 64.0D, 0.5D, alex), "tick 30"), "[entity-]", "alexhorror:alex", 2000.5D, 0.5D);
    }

    @Test
    void naturalRollSpotsAlexAroundAPlayerAtNight() {
        // Dev and Steve wait in a cave, where no spotting rolls; Spot rejoins every cycle, so the director's login grace keeps its events away.
        TestHost.run(host, "fill 9496 30 -4 9504 33 4 minecraft:air", "tp 9500.5 30 0.5", "as Steve tp 9500.5 30 2.5",
                "/alexspot enabled on", "/alexspot rarity common", "player Spot");
        // Up to 80 night cycles of 1400 ticks each; a spawn counts only 20 to 50 blocks from
        // Spot's spot.
        boolean spotted = false;
        for (int cycle = 0; cycle < 80 && !spotted; cycle++) {
            List<String> lines = TestHost.run(host, "as Spot tp 9000.5 64 0.5 0 0", "time 14000", "tick 1400", "leave Spot", "player Spot");
            spotted = lines.stream().map(line -> line.split(" ")).filter(w -> w[0].equals("[entity+]") && w[1].equals("alexhorror:alex"))
                    .mapToDouble(w -> Math.hypot(Double.parseDouble(w[2]) - 9000.5D, Double.parseDouble(w[4]) - 0.5D))
                    .anyMatch(distance -> distance >= 20.0D && distance <= 50.0D);
        }
        // Spotting, Spot and the time are reset before the assertion, so they are restored even
        // when nothing was spotted.
        TestHost.run(host, "/alexspot enabled off", "leave Spot", "time 1000");
        assertTrue(spotted, "no spotting around Spot");
    }

    @Test
    void massiveNullFollowsBehindAndRushesWhenSeen() {
        // The null follows; looking at it plays the jumpscare to the player and removes it, and
        // status turns inactive.
        List<String> lines = TestHost.run(host, "tp 3000.5 64 0.5 0 0", "/testmassivenull", "/testmassivenull status", "tick 20");
        assertPrinted(lines, "[entity+] alexhorror:null", "Massive null event triggered. Keep walking, then turn around.",
                "Massive null status: phase=FOLLOWING");
        assertPrinted(TestHost.run(host, lookAt(3000.5D, 64.0D, 0.5D, where(lines, "[entity+]", "alexhorror:null", 3000.5D, 0.5D)), "tick 60",
                        "/testmassivenull status"),
                "[packet] to Dev: sound alexhorror:null_chase_jumpscare", "[entity-] alexhorror:null", "Massive null status: inactive");
        // Stopping the event on a named player removes that player's null.
        assertPrinted(TestHost.run(host, "as Steve tp 3100.5 64 0.5 0 0", "/testmassivenull Steve", "/testmassivenull stop Steve"),
                "[entity+] alexhorror:null", "[entity-] alexhorror:null", "Massive null event stopped.");
    }

    @Test
    void staringCatWatchesFromBehindUntilThePlayerWalksAway() {
        List<String> lines = TestHost.run(host, "as Steve tp 4000.5 64 0.5 0 0", "/teststaringcat Steve", "tick 20");
        assertPrinted(lines, "White-eyed cat spawned outside your FOV!");
        // The player faces +z, so a cat with z below 0.5 spawned behind him.
        assertTrue(where(lines, "[entity+]", "alexhorror:white_eye_cat", 4000.5D, 0.5D)[2] < 0.5D, String.join("\n", lines));
        // Moving 100 blocks away removes the cat.
        assertPrinted(TestHost.run(host, "as Steve tp 4100.5 64 0.5", "tick 2"), "[entity-] alexhorror:white_eye_cat");
    }

    @Test
    void staringChickenIsMarkedOnTheClientByItsPacket() {
        List<String> lines = TestHost.run(host, "tp 5000.5 64 0.5 0 0", "/teststaringchicken", "tick 2");
        assertPrinted(lines, "[entity+] alexhorror:staring_chicken", "[packet] alexhorror:main to Dev: StaringChickenPacket",
                "Staring chicken spawned outside your FOV!");
        double[] chicken = where(lines, "[entity+]", "alexhorror:staring_chicken", 5000.5D, 0.5D);
        // Teleporting 2 blocks past the chicken in z walks up to it, which removes it and sends
        // its packet again.
        assertPrinted(TestHost.run(host, String.format(Locale.ROOT, "tp %.2f 64 %.2f", chicken[0], chicken[2] + 2.0D), "tick 2"),
                "[entity-] alexhorror:staring_chicken", "[packet] alexhorror:main to Dev: StaringChickenPacket");
    }

    @Test
    void staringPicksACatOrAChicken() {
        List<String> lines = TestHost.run(host, "tp 6000.5 64 0.5 0 0", "/teststaring", "tick 2");
        assertPrinted(lines, "Staring entity (random) spawned outside your FOV!");
        assertTrue(TestHost.printed(lines, "[entity+] alexhorror:white_eye_cat") || TestHost.printed(lines, "[entity+] alexhorror:staring_chicken"),
                String.join("\n", lines));
        // Moves 100 blocks off so that whichever entity spawned here is removed.
        TestHost.run(host, "tp 6100.5 64 0.5", "tick 2");
    }

    @Test
    void sightingsRefuseWhatTheyCannotDo() {
        // Here there is no tree, no active null and no player named Nobody; Steve gets the
        // unknown-command reply for /alexspot.
        assertPrinted(TestHost.run(host, "tp 7000.5 64 0.5 0 0", "/alexspot trigger stalking", "/testmassivenull stop",
                        "/teststaring Nobody", "as Steve /alexspot"),
                "Standalone Alex spotting trigger failed: NO_TREE_COVER", "Massive null stop failed: NO_ACTIVE_EVENT",
                "No player was found", "to Steve: Unknown or incomplete command");
        // The 3x3x3 air pocket at y 30 leaves no room to spawn any of the three.
        assertPrinted(TestHost.run(host, "fill 7099 30 -1 7101 32 1 minecraft:air", "tp 7100.5 30 0.5 0 0", "/alexspot trigger lurking",
                        "/testmassivenull", "/teststaringcat"),
                "Standalone Alex spotting trigger failed: NO_SPAWN_POSITION", "Massive null event failed: NO_SPAWN_POSITION",
                "Staring cat failed: NO_SPAWN_POSITION");
        // A second chicken on the same player is refused, and so is creeping while the lurking
        // Alex is still active.
        assertPrinted(TestHost.run(host, "player Idle", "as Idle tp 7200.5 64 0.5 0 0", "/teststaringchicken Idle", "/teststaringchicken Idle",
                        "/alexspot trigger lurking Idle", "/alexspot trigger creeping Idle"),
                "Staring chicken failed: ALREADY_ACTIVE", "Standalone Alex spotting trigger failed: ALREADY_ACTIVE");
    }
}
