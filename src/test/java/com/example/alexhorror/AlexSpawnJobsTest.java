package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** /spawnalex and the burning base (a bed against a wall), the horror summon, Alex beside End of Herobrine's Herobrine, the dark Alex checks: each in its own spot. */
class AlexSpawnJobsTest {
    // A level random whose first draws all fall in [0.2, 0.65): a Herobrine joining does not bring an Alex of its own.
    private static final String QUIET_SEED = "seed 296869";
    // Alex stands alone in the world or not at all: with the game's own events paused, every Alex there is outlives her 2400 ticks.
    private static final String AUTONOMOUS_OFF = "/alex director autonomous off";
    private static final String AUTONOMOUS_ON = "/alex director autonomous on";

    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        // End of Herobrine is among the loaded mods of this run.
        System.setProperty("standin.mods", "endofherobrine");
        host = TestHost.start(gameDir);
        TestHost.run(host, "player Steve");
    }

    private static void assertPrinted(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(TestHost.printed(lines, fragment), fragment + " in:\n" + String.join("\n", lines));
        }
    }

    @Test
    void spawnAlexStandsAtThePlayerHoldingTheChosenItemAndLaughs() {
        // /spawnalex with no item, then flint, then egg, at the player's feet. Two ticks let the
        // laugh play.
        assertPrinted(TestHost.run(host, "tp 500.5 64 0.5 0 0", "/spawnalex", "/spawnalex flint", "/spawnalex egg", "tick 2"),
                "[entity+] alexhorror:alex 500.50 64.00 0.50", "[equipment] alexhorror:alex mainhand=minecraft:flint_and_steel",
                "[equipment] alexhorror:alex mainhand=minecraft:egg", "[sound] alexhorror:alex_laugh_burning_base 500.50 64.00 0.50");
    }

    @Test
    void burningBaseDropsFlintTheDayBeforeThenSetsTheBedOnFireWithAlexBeside() {
        // The plank wall at z 12 stands behind the bed head.
        assertPrinted(TestHost.run(host, "fill 1000 64 10 1000 64 10 minecraft:red_bed[facing=south,part=foot]",
                        "fill 1000 64 11 1000 64 11 minecraft:red_bed[facing=south,part=head]",
                        "fill 997 64 12 1003 66 12 minecraft:oak_planks",
                        "tp 1000.5 64 8.5 0 0", "time 1000", "use 1000 64 10", "tp 1200.5 64 0.5", "time 696000", "tick 2400"),
                "[system] to Dev: block.minecraft.set_spawn", "[equipment] minecraft:item item=minecraft:flint_and_steel x1");
        // The flint came on day 29 (696000 / 24000). Time 720000 starts day 30, the next day, when
        // the fire comes.
        List<String> lines = TestHost.run(host, "time 720000", "tick 250");
        assertPrinted(lines, "[block] 1000 65 10 minecraft:fire", "[entity+] alexhorror:alex 1000.50 69.00 10.50",
                "[equipment] alexhorror:alex mainhand=minecraft:flint_and_steel", "[sound] alexhorror:alex_laugh_burning_base 1000.50 69.00");
        // She hovers where she was placed until she goes, unhurt
        lines.addAll(TestHost.run(host, "tick 2400"));
        // The extra 2400 ticks reach the end of her lifetime. No hit sound means nothing hurt her.
        assertPrinted(lines, "[entity-] alexhorror:alex 1000.50 69.00 10.50");
        assertFalse(TestHost.printed(lines, "alex_when_hit"), String.join("\n", lines));
    }

    @Test
    void summonHorrorShowsAlexFarAheadWithAMonsterNearbyAndALaugh() {
        // Facing yaw 0 points to +z, so she stands 32 blocks ahead.
        assertPrinted(TestHost.run(host, "tp -2000.5 64 0.5 0 0", "/alexsummonhorror", "tick 2"),
                "[entity+] alexhorror:alex -2000.50 64.00 32.50", "[entity+] minecraft:zombie",
                "[equipment] alexhorror:alex mainhand=minecraft:zombie_spawn_egg", "[packet] to Dev: sound alexhorror:alex_watch_laugh");
        assertPrinted(TestHost.run(host, "as Steve tp -3000.5 64 0.5 0 0", "/alexsummonhorror Steve", "tick 2"),
                "[entity+] alexhorror:alex -3000.50 64.00 32.50", "[packet] to Steve: sound alexhorror:alex_watch_laugh");
    }

    @Test
    void poppyAlexAppearsBesideHerobrineHoldingAPoppy() {
        // The 2401 ticks outlast any Alex already there. The seed keeps the Herobrine join from
        // bringing its own Alex, and autonomous rolls are switched back on at the end for later
        // tests.
        assertPrinted(TestHost.run(host, "tp 4000.5 64 0.5 0 0", AUTONOMOUS_OFF, "tick 2401", QUIET_SEED,
                        "spawn endofherobrine:herobrine 4005.5 64 0.5", "/alexpoppy", AUTONOMOUS_ON),
                "[entity+] alexhorror:alex", "[equipment] alexhorror:alex mainhand=minecraft:poppy");
    }

    @Test
    void stalkerAlexAppearsBesideHerobrineWatchingThePlayer() {
        assertPrinted(TestHost.run(host, "tp 5000.5 64 0.5 0 0", AUTONOMOUS_OFF, "tick 2401", QUIET_SEED,
                        "spawn endofherobrine:herobrine 5005.5 64 0.5", "/alexstalker 16", AUTONOMOUS_ON),
                "[entity+] alexhorror:alex", "Stalker Alex spawned! She's watching you...");
    }

    @Test
    void darkAlexStandsInFrontOfThePlayer() {
        // She stands 2.5 blocks ahead, from z 0.5 to 3.00.
        assertPrinted(TestHost.run(host, "tp 6000.5 64 0.5 0 0", "/testdarkalex"),
                "[entity+] alexhorror:alex 6000.50 64.00 3.00", "Spawned static Dark Alex for texture verification.");
    }

    @Test
    void alexCompareStandsNormalAndDarkAlexSideBySide() {
        // Two blocks either side of the player's x and 3 blocks ahead.
        assertPrinted(TestHost.run(host, "tp 6100.5 64 0.5 0 0", "/testalexcompare"),
                "[entity+] alexhorror:alex 6098.50 64.00 3.50", "[entity+] alexhorror:alex 6102.50 64.00 3.50",
                "Spawned NORMAL and DARK Alex side-by-side.");
    }

    @Test
    void alexSpawnCommandsAnswerWhyTheyCannot() {
        assertPrinted(TestHost.run(host, "tp 7000.5 64 0.5 0 0", "/alexpoppy 8", "/alexstalker 8"),
                "No Herobrine nearby");
        // A stone box with only a two-high air gap at the player leaves no spot for Alex.
        assertPrinted(TestHost.run(host, "fill 6994 64 -6 7006 67 6 minecraft:stone", "fill 7000 64 0 7000 65 0 minecraft:air",
                        "/alexsummonhorror"),
                "Horror Summon failed: ALEX_SPAWN_POSITION_NOT_FOUND");
    }
}
