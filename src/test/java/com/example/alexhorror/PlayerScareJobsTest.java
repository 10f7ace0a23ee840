package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Lightning, they are watching, bolt, climb bolt, neck snap, invisible push, footsteps behind, mob alert: each in its own spot of the world. */
class PlayerScareJobsTest {
    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.start(gameDir);
        // Steve joins once and is the target for tests that run scares through "as Steve".
        TestHost.run(host, "player Steve", "tick 2");
    }

    private static void assertPrinted(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(TestHost.printed(lines, fragment), fragment + " in:\n" + String.join("\n", lines));
        }
    }

    @Test
    void lightningStrikesNearThePlayerAndOnlyThundersInACave() {
        assertPrinted(TestHost.run(host, "tp 0.5 64 0.5 0 0", "/testlightning", "tick 5"),
                "[entity+] minecraft:lightning_bolt", "Lightning event triggered!", "[sound] minecraft:entity.lightning_bolt.thunder");
        List<String> cave = TestHost.run(host, "as Steve tp 0.5 40 0.5", "/testlightning Steve", "tick 5");
        // In the cave at y 40 the thunder is played at surface height, y 64.5, and no bolt entity
        // spawns.
        assertPrinted(cave, "[sound] minecraft:entity.lightning_bolt.thunder 0.50 64.50 0.50");
        assertTrue(!TestHost.printed(cave, "[entity+] minecraft:lightning_bolt"), String.join("\n", cave));
    }

    @Test
    void theyAreWatchingTurnsNearbyAnimalsToThePlayer() {
        // Cow at (205, 5), player at (200.5, 0.5): the cow turns by dx -4.5, dz -4.5 toward him,
        // atan2(4.5, -4.5) = yaw 135.
        assertPrinted(TestHost.run(host, "tp 200.5 64 0.5 0 0", "spawn minecraft:cow 205 64 5", "/testtheyarewatching", "tick 5"),
                "They're All Watching (tier 2) triggered!", "[look] minecraft:cow 205.00 64.00 5.00 yaw=135.0");
        // Tier 3 needs night, so time is set to 18000 for the trigger and back to 1000 after it.
        assertPrinted(TestHost.run(host, "time 18000", "/testtheyarewatching tier3", "time 1000"), "(tier 3) triggered!");
    }

    @Test
    void boltSpawnsAlexBehindThePlayerAfterTheTurn() {
        // Facing yaw 0 is facing +z, so Alex at z -6.5 is 7 blocks behind; "look 180" turns the
        // player around to it.
        assertPrinted(TestHost.run(host, "tp 300.5 64 0.5 0 0", "/testbolt", "tick 5", "look 180 0", "tick 200"),
                "OK Test mode enabled!", "[entity+] alexhorror:alex 300.50 64.00 -6.50", "Alex spawned behind you!",
                "[sound] alexhorror:alex_bolting_at_you", "[entity-] alexhorror:alex");
    }

    @Test
    void climbBoltWaitsAtTheLandingAndBoltsWhenThePlayerClimbsOut() {
        // A ladder column from y 55 to 62 with air up to y 63; the player starts at its foot,
        // facing north.
        List<String> lines = new ArrayList<>(List.of("fill 400 55 0 400 63 0 minecraft:air",
                "fill 400 55 0 400 62 0 minecraft:ladder[facing=south]", "tp 400.5 55 0.6 180 0", "tick 2", "/testclimbbolt", "/testclimbbolt status"));
        // 30 steps of 0.3 raise the player 9 blocks, from y 55 out of the shaft at y 64, where
        // Alex waits at z -4.5.
        for (int i = 0; i < 30; i++) {
            lines.add("tp ~ ~0.3 ~");
            lines.add("tick 1");
        }
        lines.add("tick 60");
        assertPrinted(TestHost.run(host, lines.toArray(String[]::new)), "OK Climb bolt armed.", "forceArmed=true",
                "[entity+] alexhorror:alex 400.50 64.00 -4.50", "[sound] alexhorror:alex_bolting_at_you");
    }

    @Test
    void neckSnapTurnsTheTargetToAlexBehindIt() {
        // Alex spawns 1.1 blocks behind the player, and the teleport line turns him to yaw 180,
        // facing it.
        assertPrinted(TestHost.run(host, "as Steve tp 500.5 64 0.5 0 0", "/testnecksnap Steve", "tick 60"),
                "[sound] alexhorror:alex_snap_neck", "[entity+] alexhorror:alex 500.50 64.00 -0.60", "Neck Snap event triggered!",
                "to Steve: teleport 500.50 64.00 0.50 yaw=180.0", "[entity-] alexhorror:alex");
    }

    @Test
    void neckSnapTwiceWithinTheStunStillGivesTheSpeedsBack() {
        // The second snap lands during the first stun; afterward the last abilities packet must
        // still restore fly speed 0.05 and walk speed 0.1.
        List<String> lines = TestHost.run(host, "as Steve tp 520.5 64 0.5 0 0", "/testnecksnap Steve", "tick 10", "/testnecksnap Steve", "tick 60");
        // reduce keeps the last matching line; with none it yields "", which fails the endsWith
        // check.
        String last = lines.stream().filter(line -> line.startsWith("[packet] to Steve: abilities")).reduce((first, second) -> second).orElse("");
        assertTrue(last.endsWith("flySpeed=0.050 walkSpeed=0.100"), String.join("\n", lines));
    }

    @Test
    void invisiblePushShovesThePlayerTowardTheDrop() {
        // The air column beneath z 1, from y 52 to 63, is a 12-block drop south of the player; the
        // push is 0.4 along +z toward it.
        assertPrinted(TestHost.run(host, "tp 600.5 64 0.5 0 0", "fill 600 52 1 600 63 1 minecraft:air", "/testinvisiblepush", "tick 1",
                "tp 600.5 64 -3.5"), "Invisible Push event triggered!", "[packet] to Dev: motion 0.00 0.40 0.40");
    }

    @Test
    void footstepsBehindComeCloserBehindThePlayer() {
        // The steps move from z -2.5 to -0.5, closing in behind a player facing +z.
        assertPrinted(TestHost.run(host, "tp 700.5 64 0.5 0 0", "/testfootstepsbehind", "tick 15"),
                "Footsteps Behind event triggered!", "sound minecraft:block.grass.step source=HOSTILE at 700.5 64.0 -2.5",
                "sound minecraft:block.grass.step source=HOSTILE at 700.5 64.0 -0.5");
    }

    @Test
    void mobAlertSendsAFarZombieAtThePlayer() {
        // The zombie starts 50 blocks away; the move line's z starting with 4 shows it sent close
        // to the player.
        assertPrinted(TestHost.run(host, "tp 800.5 64 0.5 0 0", "spawn minecraft:zombie 800.5 64 50.5", "/testmobalert", "tick 40"),
                "Mob Alert event triggered!", "[move] minecraft:zombie 800.50 64.00 4");
    }

    @Test
    void scaresAnswerWithTheirFailureWhenTheSettingIsWrong() {
        // In the open at y 64 by day, with no animals, drop or mobs nearby, each scare refuses
        // with its own message.
        assertPrinted(TestHost.run(host, "tp 900.5 64 0.5 0 0", "/testtheyarewatching", "/testtheyarewatching tier3",
                        "/testinvisiblepush", "/testmobalert", "/testclimbbolt cancel", "/testlightning Nobody"),
                "They're All Watching failed: NO_ELIGIBLE_ENTITIES", "They're All Watching failed: NOT_NIGHT",
                "Failed to trigger Invisible Push: CONDITIONS_NOT_MET", "Failed to trigger Mob Alert: NO_ELIGIBLE_MOBS",
                "Failed to cancel climb bolt scene: NO_ACTIVE_SCENE", "No player was found");
        // At y 330 there is no valid spawn spot; a glass floor yields no step sound; two zombies
        // about 4 blocks away mean the player is already in danger.
        assertPrinted(TestHost.run(host, "tp 900.5 330 0.5 0 0", "/testnecksnap", "tp 900.5 64 0.5 0 0",
                        "fill 900 63 0 900 63 0 minecraft:glass", "/testfootstepsbehind",
                        "spawn minecraft:zombie 903 64 3", "spawn minecraft:zombie 897 64 3", "/testmobalert"),
                "Failed to trigger Neck Snap: INVALID_SPAWN", "Failed to trigger Footsteps Behind: UNSUPPORTED_FLOOR",
                "Failed to trigger Mob Alert: PLAYER_ALREADY_IN_DANGER");
    }
}
