package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Herobrine cow, fake player, stalker, abandoned base (command and natural), haunted golem: each in its own spot of the world. */
class MimicJobsTest {
    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.start(gameDir);
        // Steve, a second player, is needed for the two-owner skulls and for moving someone
        // besides Dev.
        TestHost.run(host, "player Steve", "tick 2");
    }

    private static void assertPrinted(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(TestHost.printed(lines, fragment), fragment + " in:\n" + String.join("\n", lines));
        }
    }

    /** X Y Z of the last printed line of that kind and type within 100 blocks of (x, z), the test's own spot; null if none. */
    private static double[] where(List<String> lines, String kind, String type, double x, double z) {
        // Scans from the end so that the latest matching line wins.
        for (int i = lines.size() - 1; i >= 0; i--) {
            String[] w = lines.get(i).split(" ");
            // Lines read "[kind] type X Y Z". Test spots are 1000 or more blocks apart, so the
            // 100-block radius keeps other tests' entities out.
            if (w.length >= 5 && w[0].equals(kind) && w[1].equals(type)
                    && Math.hypot(Double.parseDouble(w[2]) - x, Double.parseDouble(w[4]) - z) <= 100.0D) {
                return new double[] {Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])};
            }
        }
        return null;
    }

    private static double[] spawned(List<String> lines, String type, double x, double z) {
        double[] at = where(lines, "[entity+]", type, x, z);
        assertTrue(at != null, "[entity+] " + type + " in:\n" + String.join("\n", lines));
        return at;
    }

    /** The `look` line that turns Dev standing at feet (x, y, z) to an entity standing at target. */
    private static String lookAt(double x, double y, double z, double[] target) {
        double dx = target[0] - x;
        // Aims from eye height (feet + 1.62) at one block above the target's feet.
        double dy = target[1] + 1.0D - (y + 1.62D);
        double dz = target[2] - z;
        // Yaw 0 faces +z. A target 10 blocks east (dx 10, dz 0) gives yaw -90.0.
        return String.format(Locale.ROOT, "look %.1f %.1f", Math.toDegrees(Math.atan2(-dx, dz)),
                -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz))));
    }

    /** A `[block] X Y Z block` line within 12 blocks of (x, z). */
    private static boolean placedNear(List<String> lines, String block, int x, int z) {
        // Only exact five-field block lines count, matched within a 12-block square around (x, z).
        return lines.stream().map(line -> line.split(" ")).anyMatch(w -> w.length == 5 && w[0].equals("[block]") && w[4].equals(block)
                && Math.abs(Integer.parseInt(w[1]) - x) <= 12 && Math.abs(Integer.parseInt(w[3]) - z) <= 12);
    }

    /** Ten cows penned together around (x, z). */
    private static List<String> cowFarm(int x, int z) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Four cows per row: i % 4 gives x to x+3 and i / 4 gives rows z to z+2, so ten cows
            // fill rows of 4, 4 and 2.
            lines.add("spawn minecraft:cow " + (x + i % 4) + ".5 64 " + (z + i / 4) + ".5");
        }
        return lines;
    }

    /** Cover to the south of a player at (x + 0.5, 64, 0.5) facing north: a low block with a two-high wall and a step beside it. */
    private static List<String> cover(int x) {
        // The low block is at z 15, with the wall and step one block west of it. The stalker is
        // expected just behind, at z 16.5.
        return List.of("fill " + x + " 64 15 " + x + " 64 15 minecraft:stone", "fill " + (x - 1) + " 64 15 " + (x - 1) + " 65 15 minecraft:stone",
                "fill " + (x - 1) + " 64 16 " + (x - 1) + " 64 16 minecraft:stone");
    }

    @Test
    void herobrineCowStandsInACowFarmUntilSeen() {
        List<String> setup = new ArrayList<>(cowFarm(1010, 10));
        setup.addAll(List.of("tp 1000.5 64 0.5 0 0", "/testherobrecow"));
        List<String> lines = TestHost.run(host, setup.toArray(String[]::new));
        assertPrinted(lines, "Spawned Herobrine Cow in nearby cow farm!");
        double[] cow = spawned(lines, "alexhorror:herobree_cow", 1010.5D, 10.5D);
        // The cow must stand within 10 blocks of about the pen's middle, at (1012, 11).
        assertTrue(Math.hypot(cow[0] - 1012.0D, cow[2] - 11.0D) <= 10.0D, String.join("\n", lines));
        // Looking at the cow and waiting 1260 ticks must see it removed.
        assertPrinted(TestHost.run(host, lookAt(1000.5D, 64.0D, 0.5D, cow), "tick 1260"), "[entity-] alexhorror:herobree_cow");
    }

    @Test
    void fakePlayerStaresBackAndFleesOnceSeen() {
        List<String> lines = TestHost.run(host, "tp 2000.5 64 0.5 0 0", "/testfakeplayer");
        assertPrinted(lines, "Spawned Fake Player! Check around you...");
        double[] fake = spawned(lines, "alexhorror:fake_player", 2000.5D, 0.5D);
        // A non-null result means a removal was printed for the fake player at this spot.
        assertTrue(where(TestHost.run(host, lookAt(2000.5D, 64.0D, 0.5D, fake), "tick 500"), "[entity-]", "alexhorror:fake_player",
                2000.5D, 0.5D) != null, "fake player still there");
    }

    @Test
    void stalkerPeeksFromCoverAndSlidesAwayWhenNoticed() {
        List<String> setup = new ArrayList<>(cover(3000));
        // Yaw 180 faces north, leaving the cover behind the player; `look 0 0` then turns to face
        // it.
        setup.addAll(List.of("tp 3000.5 64 0.5 180 0", "/teststalker"));
        assertPrinted(TestHost.run(host, setup.toArray(String[]::new)),
                "[entity+] alexhorror:fake_player_stalker 3000.50 64.00 16.50", "Spawned Stalker Entity! Look around - it's hiding near cover...");
        assertPrinted(TestHost.run(host, "look 0 0", "tick 100"),
                "[packet] to Dev: sound alexhorror:fake_player_stalker_noticed", "[entity-] alexhorror:fake_player_stalker");
    }

    @Test
    void stalkerFindsCoverThatFacesThePlayerFromTheNorth() {
        // The same cover mirrored to the north, with the player facing south, so the stalker hides
        // at z -16.5.
        assertPrinted(TestHost.run(host, "fill 9000 64 -16 9000 64 -16 minecraft:stone", "fill 8999 64 -16 8999 65 -16 minecraft:stone",
                        "fill 8999 64 -17 8999 64 -17 minecraft:stone", "tp 9000.5 64 0.5 0 0", "/teststalker"),
                "[entity+] alexhorror:fake_player_stalker 9000.50 64.00 -16.50");
        // Turning toward it makes it leave, so it does not linger into later tests.
        TestHost.run(host, "look 180 0", "tick 100");
    }

    @Test
    void abandonedBaseHauntingLightsSoulFiresAndLeavesASignAndSkulls() {
        // The sign goes on the player's own block, and skulls are left for both Dev and Steve.
        assertPrinted(TestHost.run(host, "tp 4000.5 64 0.5 0 0", "/testabandonedbase", "tick 2"),
                "minecraft:soul_fire", "[block] 4000 64 0 minecraft:oak_sign", "minecraft:player_head", "owner Dev", "owner Steve",
                "Abandoned base haunting triggered around you!", "[sign] 4000 64 0 front: LEAVE | NOW");
    }

    @Test
    void abandonedBaseIsHauntedTwentyDaysAfterTheLastSleep() {
        // Time 500000 is about 20.8 days of 24000 ticks after the sleep. Both players move 300
        // blocks off so no one is near the bed.
        List<String> lines = TestHost.run(host, "fill 5003 64 3 5003 64 3 minecraft:red_bed", "tp 5000.5 64 0.5 0 0", "time 14000",
                "use 5003 64 3", "tick 20", "time 500000", "tp 5300.5 64 0.5", "as Steve tp 5300.5 64 10.5", "tick 250");
        assertPrinted(lines, "[sleep] Dev sleeps at 5003 64 3");
        assertTrue(placedNear(lines, "minecraft:soul_fire", 5003, 3) && placedNear(lines, "minecraft:oak_sign", 5003, 3), String.join("\n", lines));
        // Back to morning so later tests that use beds or time start alike.
        TestHost.run(host, "time 1000");
    }

    @Test
    void aBedBesideAVillageBellIsNotTakenForABase() {
        // The same run as the test above, with only a bell added beside the bed.
        List<String> lines = TestHost.run(host, "fill 10003 64 3 10003 64 3 minecraft:red_bed", "fill 10004 64 3 10004 64 3 minecraft:bell",
                "tp 10000.5 64 0.5 0 0", "time 14000", "use 10003 64 3", "tick 20", "time 500000", "tp 10300.5 64 0.5", "as Steve tp 10300.5 64 10.5",
                "tick 250");
        assertPrinted(lines, "[sleep] Dev sleeps at 10003 64 3");
        assertTrue(!placedNear(lines, "minecraft:soul_fire", 10003, 3), String.join("\n", lines));
        TestHost.run(host, "time 1000");
    }

    @Test
    void hauntedGolemAppearsBesideThePlayerAndGlidesAfterIt() {
        List<String> lines = TestHost.run(host, "tp 6000.5 64 0.5 0 0", "/testhauntedgolem");
        assertPrinted(lines, "Haunted iron golem spawned.");
        double[] golem = spawned(lines, "minecraft:iron_golem", 6000.5D, 0.5D);
        assertTrue(Math.hypot(golem[0] - 6000.5D, golem[2] - 0.5D) <= 12.0D, String.join("\n", lines));
        // Dev moves 12 blocks east of the golem, and within 120 ticks the golem must move after
        // him.
        assertPrinted(TestHost.run(host, String.format(Locale.ROOT, "tp %.1f 64 %.1f", golem[0] + 12.0D, golem[2]), "tick 120"),
                "[move] minecraft:iron_golem");
    }

    @Test
    void mimicsRefuseWhatTheyCannotDo() {
        // Nothing is set up at x 8000, so there is no cow farm and no cover. A missing player name
        // and Steve's use of the base command are refused by the dispatcher.
        assertPrinted(TestHost.run(host, "tp 8000.5 64 0.5 0 0", "/testherobrecow", "/teststalker", "/teststalker Nobody", "as Steve /testabandonedbase"),
                "Herobrine cow failed: NO_COW_FARM", "Could not spawn Stalker: NO_VALID_SPAWN", "No player was found",
                "to Steve: Unknown or incomplete command");
        // The second call comes while the first fake player is still active.
        assertPrinted(TestHost.run(host, "player Lone", "as Lone tp 8100.5 64 0.5 0 0", "/testfakeplayer Lone", "/testfakeplayer Lone"),
                "Could not spawn Fake Player: ALREADY_ACTIVE");
        // Only a one-wide, two-high air space is cleared at the player's feet, leaving the golem
        // no valid place.
        assertPrinted(TestHost.run(host, "fill 8200 40 0 8200 41 0 minecraft:air", "tp 8200.5 40 0.5 0 0", "/testhauntedgolem"),
                "Failed to spawn haunted golem: NO_VALID_SPAWN_POS");
    }
}
