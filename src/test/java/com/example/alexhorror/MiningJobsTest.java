package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Ghost mining, mirrored mining, strip-mining trap, crawling tunnel, cave find: each underground in its own spot. */
class MiningJobsTest {
    /**
     * The game directory and host are static and started once, so every test in this class runs in
     * one shared world; each test works at its own x so their fills and entities stay apart.
     */
    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.start(gameDir);
    }

    private static void assertPrinted(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            // The message carries every printed line, so a missing fragment shows the whole output
            // it was looked for in.
            assertTrue(TestHost.printed(lines, fragment), fragment + " in:\n" + String.join("\n", lines));
        }
    }

    @Test
    void ghostMiningOnAnotherPlayerDigsThroughTheFarCaveWall() {
        // The air fill opens a cave around Steve so he counts as underground; the command names
        // him as the target instead of the player who runs it.
        TestHost.run(host, "fill -304 40 -4 -296 44 4 minecraft:air", "player Steve", "as Steve tp -299.5 40 0.5 0 0");
        assertPrinted(TestHost.run(host, "/testghostmining Steve", "tick 400"),
                "Ghost mining triggered!", "[sound] minecraft:block.stone.hit", "[sound] minecraft:block.stone.break",
                "minecraft:air");
    }

    @Test
    void mirroredMiningEchoesThePlayersOwnMiningAtTheMinedBlock() {
        // The three mined blocks are a few ticks apart; the sound fragments end at "301." so any
        // fractional x inside block 301 matches.
        assertPrinted(TestHost.run(host, "fill 300 30 -10 300 31 10 minecraft:air", "tp 300.5 30 0.5 0 0",
                        "/testmirroredmining", "mine 301 30 0", "tick 3", "mine 301 31 0", "tick 3", "mine 301 30 1", "tick 60"),
                "Mirrored mining debug armed", "[block] 301 30 0 minecraft:air",
                "[sound] minecraft:block.stone.hit 301.", "[sound] minecraft:block.stone.break 301.");
    }

    @Test
    void stripMiningTrapSoloNeedsARoadblockModAndStatusSaysSo() {
        // No roadblock mod is loaded in this class, so solo refuses and status reports both mods
        // as not loaded.
        assertPrinted(TestHost.run(host, "fill 600 30 -20 600 31 20 minecraft:air", "tp 600.5 30 0.5 0 0",
                        "/teststripminingtrap solo", "/teststripminingtrap status"),
                "Strip-Mining Trap failed: NO_ROADBLOCK_MOD",
                "[StripMiningTrap] active=0", "caveDwellerLoaded=false anomalyLoaded=false");
    }

    @Test
    void crawlingAlexComesThroughTheLowTunnelAndBlindsThePlayer() {
        assertPrinted(TestHost.run(host, "fill 900 40 -14 900 40 2 minecraft:air", "tp 900.5 40 0.5 0 0",
                        "/testcrawlingtunnel", "tick 200"),
                "[entity+] alexhorror:alex 900.50 40.50 -10.50", "Crawling Tunnel event triggered!",
                "[effect] Dev effect.minecraft.blindness", "[entity-] alexhorror:alex 900.50 40.00");
    }

    @Test
    void caveFindAlexStandsUpAndLeavesWhenFoundWithNoCaveDwellerWithoutItsMod() {
        // Alex appears 5 blocks south of the player; stepping 3 blocks toward it, to z 3.5, counts
        // as finding it.
        assertPrinted(TestHost.run(host, "fill 1196 40 -8 1204 43 8 minecraft:air", "tp 1200.5 40 0.5 0 0", "/testcavefind"),
                "[entity+] alexhorror:cave_find_alex 1200.50 40.00 5.50", "Cave Find event triggered!");
        List<String> found = TestHost.run(host, "tp 1200.5 40 3.5", "tick 100");
        assertPrinted(found, "[entity-] alexhorror:cave_find_alex 1200.50 40.00 8.");
        // No cave dweller may be spawned in its place while its mod is absent.
        assertFalse(TestHost.printed(found, "cave_dweller"), String.join("\n", found));
    }

    @Test
    void miningScaresAnswerTheirChecksWithTheFailureCode() {
        // Standing in the open at y 64 makes each mining scare refuse with its own failure code.
        assertPrinted(TestHost.run(host, "tp 1500.5 64 0.5 0 0", "/testghostmining", "/testmirroredmining",
                        "/teststripminingtrap", "/testcrawlingtunnel"),
                "Ghost mining failed: NOT_UNDERGROUND", "Mirrored mining failed: NOT_IN_CAVE",
                "Strip-Mining Trap failed: TOO_HIGH", "Crawling Tunnel failed: NO_ONE_BLOCK_TUNNEL");
        // The second trigger comes while the first is still running, so it is refused as already
        // active.
        assertPrinted(TestHost.run(host, "fill 1796 40 -4 1804 44 4 minecraft:air", "tp 1800.5 40 0.5 0 0",
                        "/testghostmining", "/testghostmining", "tick 400"),
                "Ghost mining failed: ALREADY_ACTIVE");
    }
}
