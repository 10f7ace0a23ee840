package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Behind you, right behind you, door knocking: by command, on a second player, and by the game's own timers. */
class BehindYouJobsTest {
    // A level random whose first draws all fall in [0.2, 0.65): the world's first door-knock roll (70%) comes up.
    private static final String LUCKY_SEED = "seed 296869";
    // The behind-you timer looks at every player every 3000 ticks and picks 2% of those alone in a cave.
    private static final int BEHIND_YOU_CHECK_TICKS = 3000;
    private static final int CAVE_CROWD = 350;

    @TempDir
    static Path gameDir;
    static Launcher host;
    static List<String> worldStart;
    // Server ticks run so far in this JVM: where the behind-you timer stands.
    static int ticks;

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.start(gameDir);
        // A house front with a closed door beside Dev when the world starts: the door-knock timer checks on the first tick.
        worldStart = run("fill -3 64 8 3 67 8 minecraft:oak_planks", "fill 0 64 8 0 64 8 minecraft:oak_door[facing=north,half=lower]",
                "fill 0 65 8 0 65 8 minecraft:oak_door[facing=north,half=upper]", LUCKY_SEED, "tick 1",
                "player Steve", "as Steve tp 700.5 64 0.5 0 0");
    }

    private static List<String> run(String... lines) {
        for (String line : lines) {
            if (line.startsWith("tick ")) {
                ticks += Integer.parseInt(line.substring(5));
            }
        }
        return TestHost.run(host, lines);
    }

    private static void assertPrinted(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(TestHost.printed(lines, fragment), fragment + " in:\n" + String.join("\n", lines));
        }
    }

    @Test
    void behindYouStandsBehindThePlayerAndVanishesWhenSeen() {
        assertPrinted(run("tp 100.5 64 0.5 0 0", "/testbehindyou", "tick 2", "look 180 0", "tick 2"),
                "[entity+] alexhorror:alex 100.50 64.00 -", "[sound] alexhorror:alex_behind_you 100.50 64.00 -",
                "Behind You event triggered!", "[entity-] alexhorror:alex 100.50 64.00 -");
        assertPrinted(run("/testbehindyou Steve"), "[entity+] alexhorror:alex 700.50 64.00 -", "Behind You event triggered!");
    }

    @Test
    void resetBehindChanceConfirms() {
        assertPrinted(run("/resetbehindchance"), "Behind You chance reset to base value");
    }

    @Test
    void rightBehindYouShowsAlexWhenThePlayerTurnsAroundAndBack() {
        assertPrinted(run("tp 300.5 64 0.5 0 0", "/testrightbehindyou", "tick 2", "look 180 0", "tick 2", "look 120 0", "tick 2",
                        "look 10 0", "tick 60"),
                "[sound] alexhorror:alex_behind_you 300.50 64.00 0.50", "Right Behind You event triggered!",
                "[entity+] alexhorror:alex 300.50 64.00");
        assertPrinted(run("as Steve tp 700.5 64 0.5 0 0", "/testrightbehindyou Steve", "tick 2", "as Steve look 180 0", "tick 2",
                        "as Steve look 120 0", "tick 2", "as Steve look 10 0", "tick 60"),
                "[sound] alexhorror:alex_behind_you 700.50 64.00 0.50", "[entity+] alexhorror:alex 700.50 64.00");
    }

    @Test
    void rightBehindYouTakesItsAlexAwayWhenThePlayerLeaves() {
        // Seed 1: the event keeps its Alex hidden behind the player rather than bolting at it.
        assertPrinted(run("player Kim", "as Kim tp 900.5 64 0.5 0 0", "seed 1", "/testrightbehindyou Kim", "tick 2", "as Kim look 180 0", "tick 2",
                        "leave Kim", "tick 5"),
                "[entity+] alexhorror:alex 900.50 64.00 1.50", "[entity-] alexhorror:alex 900.50 64.00 1.50");
    }

    @Test
    void doorKnockKnocksAtTheNearestDoorThenPounds() {
        assertPrinted(run("tp 0.5 64 0.5 0 0", "/testdoorknock", "tick 2400"),
                "[sound] alexhorror:alex_knocking 0.50 64.50 8.50", "Door Knocking event triggered!",
                "[sound] alexhorror:alex_pounding_door 0.50 64.50 8.50");
        assertPrinted(run("fill 697 64 8 703 67 8 minecraft:oak_planks", "fill 700 64 8 700 64 8 minecraft:oak_door[facing=north,half=lower]",
                        "fill 700 65 8 700 65 8 minecraft:oak_door[facing=north,half=upper]", "/testdoorknock Steve"),
                "[sound] alexhorror:alex_knocking 700.50 64.50 8.50", "Door Knocking event triggered!");
    }

    @Test
    void resetDoorChanceConfirms() {
        assertPrinted(run("/resetdoorchance"), "Door Knocking chance reset to base value");
    }

    @Test
    void doorKnockTimerKnocksAtTheHouseDoorWhenTheWorldStarts() {
        assertPrinted(worldStart, "[sound] alexhorror:alex_knocking 0.50 64.50 8.50");
    }

    @Test
    void behindYouTimerFindsSomeoneAloneInACave() {
        // Up to the tick before the timer's next look, then a crowd of miners each alone in a tunnel at y=40.
        List<String> crowd = new ArrayList<>();
        crowd.add("tick " + (BEHIND_YOU_CHECK_TICKS - 1 - ticks % BEHIND_YOU_CHECK_TICKS));
        for (int i = 0; i < CAVE_CROWD; i++) {
            int x = 2000 + i % 20 * 40;
            int z = 2000 + i / 20 * 40;
            crowd.add("player Miner" + i);
            crowd.add("fill " + (x - 1) + " 40 " + (z - 10) + " " + (x + 1) + " 41 " + (z + 2) + " minecraft:air");
            crowd.add("as Miner" + i + " tp " + (x + 0.5) + " 40 " + (z + 0.5) + " 0 0");
        }
        run(crowd.toArray(String[]::new));
        List<String> lines = run("tick 1");
        List<String> leave = new ArrayList<>();
        for (int i = 0; i < CAVE_CROWD; i++) {
            leave.add("leave Miner" + i);
        }
        run(leave.toArray(String[]::new));
        assertPrinted(lines, "[entity+] alexhorror:alex", "[sound] alexhorror:alex_behind_you");
        assertTrue(lines.stream().filter(line -> line.startsWith("[sound] alexhorror:alex_behind_you"))
                .allMatch(line -> line.contains(" 40.00 ")), String.join("\n", lines));
    }

    @Test
    void behindYouAndDoorKnockAnswerWhyTheyCannot() {
        assertPrinted(run("tp 400.5 64 400.5 0 0", "/testdoorknock"), "Door Knocking failed: NO_VALID_DOOR");
        assertPrinted(run("fill 394 64 394 406 67 406 minecraft:stone", "fill 400 64 400 400 65 400 minecraft:air", "/testbehindyou"),
                "Behind You failed: INVALID_SPAWN");
        assertPrinted(run("/testbehindyou Nobody", "/testdoorknock Nobody"), "No player was found");
    }
}
