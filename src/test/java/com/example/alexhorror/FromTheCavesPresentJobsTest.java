package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** From The Caves present (world in phase 2): Billy at the bed, and the pet, purified and tunnel scenes, each in its own spot. */
class FromTheCavesPresentJobsTest {
    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty("standin.mods", "from_the_caves");
        // Set before start with the mods property. The scenes below need the world in phase 2.
        System.setProperty("standin.from_the_caves.phase", "2");
        host = TestHost.start(gameDir);
        // The director's own rolls stay out of the way.
        TestHost.run(host, "/alex director autonomous off");
    }

    private static void assertPrinted(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(TestHost.printed(lines, fragment), fragment + " in:\n" + String.join("\n", lines));
        }
    }

    @Test
    void billySleepArmedStartsInBedAndHandsTheWakingPlayerToTheBedScare() {
        // The head is at z 3 and the foot at z 2, facing south; `use` below targets the head
        // block.
        TestHost.run(host, "tp 1000.5 64 0.5 0 0", "fill 1000 64 3 1000 64 3 minecraft:red_bed[facing=south,part=head]",
                "fill 1000 64 2 1000 64 2 minecraft:red_bed[facing=south,part=foot]");
        // Arming only counts the event: it is armed once and nothing runs yet.
        assertPrinted(TestHost.run(host, "/testfromthecavesbillysleep", "/testfromthecavesbillysleep status"),
                "From the Caves Billy sleep event armed for Dev.", "loaded=true active=0 armed=1");
        // Time 18000 is night, so the bed can be used. The 60 ticks let the scene start and play
        // its sound.
        assertPrinted(TestHost.run(host, "time 18000", "use 1000 64 3", "tick 60"),
                "[entity+] alexhorror:alex 1000.50 64.00 -1.50", "[From the Caves Billy] Scene started.", "[sound] alexhorror:billy_is_here");
        // Morning wakes Dev. The bed scare appears at the head block's centre (z 3.5) as Alex
        // leaves.
        assertPrinted(TestHost.run(host, "time 1000", "tick 21"),
                "[sleep] Dev wakes up", "[entity-] alexhorror:alex", "[entity+] from_the_caves:fromthecavesbed 1000.50 64.00 3.50");
    }

    @Test
    void billySleepStartsByItselfOnSomeNightsInBed() {
        TestHost.run(host, "player Bea", "as Bea tp 2000.5 64 0.5 0 0", "fill 2000 64 3 2000 64 3 minecraft:red_bed[facing=south,part=head]",
                "fill 2000 64 2 2000 64 2 minecraft:red_bed[facing=south,part=foot]");
        boolean started = false;
        // The start is random per night. Eighty nights bound the loop, and each night ends in a
        // morning so the next `use` is a fresh sleep.
        for (int night = 0; night < 80 && !started; night++) {
            started = TestHost.printed(TestHost.run(host, "time 18000", "as Bea use 2000 64 3", "tick 21"), "[entity+] alexhorror:alex 2000.50");
            TestHost.run(host, "time 1000", "tick 21");
        }
        assertTrue(started, "Billy never came in 80 nights");
    }

    @Test
    void petOmenAppearsWhereTwoTamedWolvesStareAndAgainOnTheNaturalScan() {
        // No tamed wolves exist yet, so the natural trigger must refuse.
        assertPrinted(TestHost.run(host, "tp 3000.5 64 0.5 0 0", "/testfromthecavesintegrations pet natural"),
                "From The Caves integration failed: NO_CONVERGING_TAMED_PETS");
        // The wolves stand 2 blocks apart at z 2.5. Alex appears at their middle x (3001.5), 7
        // blocks further south. A second trigger while one runs gives ALREADY_ACTIVE.
        assertPrinted(TestHost.run(host, "give minecraft:bone 2", "spawn minecraft:wolf 3000.5 64 2.5", "spawn minecraft:wolf 3002.5 64 2.5",
                        "look 0 30", "useitem", "tp 3002.5 64 0.5 0 30", "useitem", "/testfromthecavesintegrations pet natural",
                        "/testfromthecavesintegrations pet natural"),
                "[tame] minecraft:wolf 3000.50 64.00 2.50 by Dev", "[tame] minecraft:wolf 3002.50 64.00 2.50 by Dev",
                "[entity+] alexhorror:alex 3001.50 64.00 9.50", "debug mode started: pet_natural", "From The Caves integration failed: ALREADY_ACTIVE");
        // After the stop, the server's own scan starts the pet scene again within 10 ticks: Alex
        // comes back and status shows pet=1.
        assertPrinted(TestHost.run(host, "/testfromthecavesintegrations stop", "tick 10", "/testfromthecavesintegrations status"),
                "[entity-] alexhorror:alex 3001.50", "All active From The Caves Alex integration scenes stopped.",
                "[entity+] alexhorror:alex 3001.50 64.00 9.50", "loaded=true active=1 pet=1");
        // Stopped and moved off so the pet scan does not keep firing here during later tests.
        TestHost.run(host, "/testfromthecavesintegrations stop", "tp 3000.5 64 -100");
    }

    @Test
    void petFixtureShowsAlexAheadUntilThePlayerSpotsHer() {
        // Yaw 0 faces south, so Alex stands 8 blocks ahead and is gone once seen, within 12 ticks.
        assertPrinted(TestHost.run(host, "tp 4000.5 64 0.5 0 0", "/testfromthecavesintegrations pet fixture", "tick 12"),
                "[entity+] alexhorror:alex 4000.50 64.00 8.50", "debug mode started: pet_fixture", "[entity-] alexhorror:alex 4000.50");
    }

    @Test
    void purifiedScenePutsAlexBesideAPurifiedAnimal() {
        // No purified animal exists yet.
        assertPrinted(TestHost.run(host, "tp 5000.5 64 0.5 0 0", "/testfromthecavesintegrations purified natural"),
                "From The Caves integration failed: NO_PURIFIED_ENTITY");
        // The fixture brings its own sheep 3 blocks east and Alex 5 blocks past it. 141 ticks lets
        // the scene end and both be removed.
        assertPrinted(TestHost.run(host, "/testfromthecavesintegrations purified fixture", "tick 141"),
                "[entity+] minecraft:sheep 5003.50 64.00 0.50", "[entity+] alexhorror:alex 5003.50 64.00 5.50",
                "debug mode started: purified_fixture", "[entity-] alexhorror:alex", "[entity-] minecraft:sheep 5003.50");
        // Tagging the sheep is enough for the natural trigger to find it; Alex again stands 5
        // blocks south of it (6.5 to 11.5).
        assertPrinted(TestHost.run(host, "spawn minecraft:sheep 5006.5 64 6.5", "tag minecraft:sheep from_the_caves:purified",
                        "/testfromthecavesintegrations purified natural", "/testfromthecavesintegrations stop"),
                "[entity+] alexhorror:alex 5006.50 64.00 11.50", "debug mode started: purified_natural", "[entity-] alexhorror:alex 5006.50");
        TestHost.run(host, "tp 5000.5 64 -100");
    }

    @Test
    void tunnelSceneFacesAWallDiggerUnderground() {
        // Clears a pocket from y 38 to 44 so the player can stand below y 50 later in this test.
        TestHost.run(host, "fill 5996 38 -4 6004 44 14 minecraft:air", "tp 6000.5 64 0.5 0 0");
        // At y 64 the natural tunnel trigger refuses.
        assertPrinted(TestHost.run(host, "/testfromthecavesintegrations tunnel natural"), "From The Caves integration failed: NOT_BELOW_Y_50");
        assertPrinted(TestHost.run(host, "/testfromthecavesintegrations tunnel fixture", "tick 151"),
                "[entity+] from_the_caves:fromthecaveswallfull 6000.50 64.00 8.50", "[entity+] alexhorror:alex 6000.50 64.00 6.50",
                "debug mode started: tunnel_fixture", "[entity-] alexhorror:alex", "[entity-] from_the_caves:fromthecaveswallfull");
        // The digger is at z 10.5, and Alex is placed 2 blocks nearer the player, at z 8.5.
        assertPrinted(TestHost.run(host, "tp 6000.5 38 0.5 0 0", "spawn from_the_caves:fromthecaveswallfull 6000.5 38 10.5",
                        "/testfromthecavesintegrations tunnel natural", "/testfromthecavesintegrations stop"),
                "[entity+] alexhorror:alex 6000.50 38.00 8.50", "debug mode started: tunnel_natural", "[entity-] alexhorror:alex 6000.50");
        // the server's own scan finds the digger too
        assertPrinted(TestHost.run(host, "tick 10", "/testfromthecavesintegrations status"), "[entity+] alexhorror:alex 6000.50 38.00", "tunnel=1");
        // Leaves no tunnel scene running and moves the player away for later tests.
        TestHost.run(host, "/testfromthecavesintegrations stop", "tp 6000.5 64 -100");
    }
}
