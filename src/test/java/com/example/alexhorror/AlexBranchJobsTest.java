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

/** The /alex branches: bedoccupied, missingitem and moogcity (with its grayscale packet). */
class AlexBranchJobsTest {
    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.start(gameDir);
        // The director's own rolls stay out of the way; a test that needs them switches them on.
        TestHost.run(host, "/alex director autonomous off");
    }

    private static void assertPrinted(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(TestHost.printed(lines, fragment), fragment + " not in:\n" + String.join("\n", lines));
        }
    }

    /** A bed: foot at (x 64 2), head at (x 64 3). */
    private static String bedFoot(int x) {
        // Foot at z 2 and head at z 3 facing south. Each half is a separate one-block fill.
        return "fill " + x + " 64 2 " + x + " 64 2 minecraft:red_bed[part=foot,facing=south]";
    }

    private static String bedHead(int x) {
        return "fill " + x + " 64 3 " + x + " 64 3 minecraft:red_bed[part=head,facing=south]";
    }

    @Test
    void bedOccupiedCommandDeniesTheBedAtNightUntilCleared() {
        // Time 18000 is night, so the trigger is allowed; at 6000 it fails with NOT_NIGHT.
        List<String> lines = TestHost.run(host, bedFoot(10), bedHead(10), "player Steve", "as Steve tp 10.5 64 5.5",
                "time 18000", "/alex bedoccupied trigger Steve", "as Steve use 10 64 3", "/alex bedoccupied status Steve");
        assertPrinted(lines, "Bed Occupied active for Steve", "[actionbar] to Steve: This bed is occupied", "active=true");

        // After clearing, the same bed lets Steve sleep, and moving to day time 6000 plus one tick
        // wakes him.
        lines = TestHost.run(host, "/alex bedoccupied clear Steve", "as Steve use 10 64 3", "time 6000", "tick 1");
        assertPrinted(lines, "Bed Occupied cleared for Steve", "[sleep] Steve sleeps at 10 64 3", "[sleep] Steve wakes up");
    }

    @Test
    void bedOccupiedRollsNaturallyWhenTheSleepPressureIsHigh() {
        List<String> lines = new ArrayList<>(List.of(bedFoot(2), bedHead(2), "/alex director autonomous on",
                "/alex bedoccupied pressure set 10"));
        // One roll a night (16% at full pressure): sixty nights make a denial all but certain.
        for (int night = 1; night <= 60; night++) {
            // Each night is one full day of 24000 ticks later, at time 18000 again. At 16% a
            // night, sixty nights miss with a chance of about 0.84^60, some 3 in 100,000.
            lines.add("time " + (18000 + 24000L * night));
            lines.add("use 2 64 3");
        }
        lines.addAll(List.of("/alex director autonomous off", "time 6000", "tick 1"));
        List<String> printed = TestHost.run(host, lines.toArray(String[]::new));
        assertPrinted(printed, "[sleep] Dev sleeps at 2 64 3", "[actionbar] to Dev: This bed is occupied");
    }

    @Test
    void missingItemTakesTheFavoriteAndLeavesItBehindThePlayerWithASign() {
        // The 400 ticks let the held pickaxe become the favorite before the status is read.
        List<String> lines = TestHost.run(host, "give minecraft:iron_pickaxe", "tick 400",
                "/alex missingitem status", "/alex missingitem trigger Dev 1", "/alex missingitem status");
        assertPrinted(lines, "favorite=Iron Pickaxe", "Missing Favorite Item started for Dev", "active=true item=Iron Pickaxe");

        lines = TestHost.run(host, "tick 3661");
        assertPrinted(lines, "minecraft:oak_sign", "front: Looking for | something?", "[entity+] minecraft:item");
        // Groups 1 to 3 are the drop's x, y and z. The player is moved onto its x and z at y 64.
        Matcher drop = Pattern.compile("\\[entity\\+] minecraft:item (\\S+) (\\S+) (\\S+)")
                .matcher(lines.stream().filter(l -> l.startsWith("[entity+] minecraft:item")).findFirst().orElseThrow());
        assertTrue(drop.find());

        lines = TestHost.run(host, "tp " + drop.group(1) + " 64 " + drop.group(3), "tick 40", "/alex missingitem status");
        assertPrinted(lines, "[entity-] minecraft:item", "active=false");
    }

    @Test
    void moogCityPlaysTheTrackAndTurnsTheScreenGrayDuringTheRewind() {
        List<String> lines = TestHost.run(host, "/alex moogcity trigger");
        assertPrinted(lines, "[packet] to Dev: sound alexhorror:moogcity_cursed source=RECORDS", "Moog City started for Dev.");

        lines = TestHost.run(host, "tick 1500", "/alex moogcity status");
        assertPrinted(lines, "[packet] alexhorror:main to Dev: MoogCityEffectPacket",
                "[effect] post chain loaded alexhorror:shaders/post/moog_city_grayscale.json", "rewind=true");

        lines = TestHost.run(host, "tick 60", "/alex moogcity stop", "/alex moogcity status");
        assertPrinted(lines, "[effect] post chain closed alexhorror:shaders/post/moog_city_grayscale.json",
                "stop_sound alexhorror:moogcity_cursed source=RECORDS", "Moog City stopped for Dev.", "Moog City Dev: inactive");
    }

    @Test
    void alexBranchesAnswerTheirFailureCodes() {
        // Zed is new and it is day, so each branch fails. The second Moog City trigger hits
        // ALREADY_ACTIVE.
        List<String> lines = TestHost.run(host, "player Zed", "time 6000",
                "/alex bedoccupied trigger Zed",
                "/alex missingitem trigger Zed", "/alex missingitem triggerheld Zed", "/alex missingitem return Zed",
                "/alex moogcity trigger Zed", "/alex moogcity trigger Zed", "/alex moogcity stop Zed");
        assertPrinted(lines, "Bed Occupied failed: NOT_NIGHT",
                "Missing Favorite Item failed: NO_ELIGIBLE_FAVORITE_ITEM", "Missing held item failed: NO_ELIGIBLE_HELD_ITEM",
                "Missing item return failed: NO_ACTIVE_ESCROW", "Moog City rejected: ALREADY_ACTIVE");
    }
}
