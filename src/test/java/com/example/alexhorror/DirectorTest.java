package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/**
 * The director paces events by itself: each test builds its own setting far from the others with its own
 * players, then ticks in rounds of 600 (one director roll each) until the event shows up.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DirectorTest {
    @TempDir
    static Path gameDir;
    static Launcher host;
    static final List<String> joined = new ArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        host = TestHost.start(gameDir);
        // The level's random picks each roll's family and the fake Discord target: unseeded, some draws send the
        // notification to Dev parked against a lookout wall (no room for its sign: it retries and holds every roll)
        // or start a Moog City for Dev just before "autonomous off" (its rewind moves Dev); seeded, every run draws the same.
        TestHost.run(host, "seed 1");
    }

    @AfterEach
    void playersLeave() {
        joined.forEach(name -> TestHost.run(host, "leave " + name));
        joined.clear();
    }

    @Test
    void directorTracksPlayersAndItsCommandReportsAndSwitchesIt() {
        List<String> lines = TestHost.run(host, join("Tracker"), join("Digger"), "time 1000",
                "as Tracker tp 7000.5 64 7000.5", "as Digger tp 7001.5 64 7000.5",
                "as Tracker fill ~-4 ~-12 ~-4 ~4 ~-8 ~4 minecraft:air",
                "as Tracker tp ~ ~-12 ~", "as Digger tp ~ ~-12 ~", "tick 40",
                "as Tracker mine ~5 ~ ~", "as Tracker mine ~5 ~1 ~", "as Tracker mine ~-5 ~ ~", "tick 20",
                "/alex director status Tracker");
        assertTrue(TestHost.printed(lines, "[block] 7005 52 7000 minecraft:air"), tail(lines));
        assertTrue(TestHost.printed(lines, "[Director] Tracker: stage=0 focus=mining"), tail(lines));
        assertTrue(TestHost.printed(lines, "mining=true"), tail(lines));

        lines = TestHost.run(host, "tick 1200", "/alex director status Tracker", "/alex director",
                "/alex director autonomous");
        assertTrue(TestHost.printed(lines, "Tracker: stage=0 focus=cave"), tail(lines));
        assertTrue(TestHost.printed(lines, "caveMinutes=1"), tail(lines));
        assertTrue(TestHost.printed(lines, "[Director] Dev: stage="), tail(lines));
        assertTrue(TestHost.printed(lines, "[Director] autonomous controllers on"), tail(lines));

        lines = TestHost.run(host, "/alex director status Nobody", "as Digger /alex director autonomous off",
                "/alex director autonomous");
        assertTrue(TestHost.printed(lines, "No player was found"), tail(lines));
        assertTrue(TestHost.printed(lines, "to Digger: Unknown or incomplete command"), tail(lines));
        assertTrue(TestHost.printed(lines, "[Director] autonomous controllers on"), tail(lines));
    }

    @Test
    void horseFreezeStartsByItselfWithAHorseNearTwoPlayers() {
        // Two players together: footsteps behind needs a lone player, so a horse freeze is the only family left at stage 0
        List<String> lines = TestHost.run(host, join("Rider"), join("Groom"), "time 1000",
                "as Rider tp -6000.5 64 -6000.5", "as Groom tp -5998.5 64 -6000.5", "spawn minecraft:horse -5994 64 -6000",
                "/alex director status Rider");
        assertTrue(TestHost.printed(lines, "Rider: stage=0 focus=surface"), tail(lines));
        assertTrue(TestHost.printed(lines, "lastEvent=none"), tail(lines));

        String frozen = "[entity] minecraft:horse -5994.00 64.00 -6000.00 noAi=true";
        lines = until(all -> TestHost.printed(all, frozen), 40, "time 1000", "tick 600");
        assertTrue(TestHost.printed(lines, frozen), tail(lines));
        lines = TestHost.run(host, "/alex director status Rider", "/alex director status Groom");
        assertTrue(TestHost.printed(lines, "lastEvent=horse_freeze"), tail(lines));
        // Frozen for 90 seconds, then it moves again
        assertTrue(TestHost.printed(TestHost.run(host, "tick 1800"), "minecraft:horse -5994.00 64.00 -6000.00 noAi=false"));
    }

    @Test
    void moonEyesNightStartsByItselfOverTwoLookouts() {
        // Two lookouts 20 blocks apart high above the plain at night (day 8): footsteps behind needs a lone player,
        // a haunted golem needs ground around the player, so from stage 2 on the moon eyes are what the director can start.
        // Watcher and Stargazer stay: from day 3 on a fake Discord notification may be on its way to one of them.
        List<String> setup = new ArrayList<>(List.of("player Watcher", "player Stargazer", "spawn minecraft:cow 3000 64 3400"));
        setup.addAll(lookout("Watcher", 3000, 3000));
        setup.addAll(lookout("Stargazer", 3020, 3000));
        TestHost.run(host, setup.toArray(String[]::new));

        List<String> lines = until(all -> TestHost.printed(all, "MoonEyesFlickerPacket"), 120, "time 206000", "tick 600");
        lines.addAll(TestHost.run(host, "tick 100"));
        assertTrue(TestHost.printed(lines, "alexhorror:main to Watcher: MoonEyesFlickerPacket"), tail(lines));
        assertTrue(TestHost.printed(lines, "alexhorror:main to Stargazer: MoonEyesFlickerPacket"), tail(lines));
        assertTrue(TestHost.printed(lines, "[sound] alexhorror:glitch_effect"), tail(lines));
        assertTrue(TestHost.printed(lines, "alexhorror:main to Watcher: MoonEyesStatePacket"), tail(lines));
        // Under the eyes the mobs stop and stare at the moon
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[entity] minecraft:cow") && line.endsWith("noAi=true")), tail(lines));
        // Dev's sky: the moon's texture swapped for a transparent one, and the eyes drawn at the moon's pose
        assertTrue(lines.stream().anyMatch(line -> line.matches("\\[render] sky: alexhorror:moon_eyes_transparent_moon quad at (.+), "
                + "alexhorror:textures/entity/mooneyes.png quad at \\1")), tail(lines));
        // The next night (day 9) is an ordinary one: the vanilla moon, no eyes
        lines = TestHost.run(host, "time 230000", "tick 20");
        assertTrue(lines.contains("[render] sky: minecraft:textures/environment/moon_phases.png quad at 87 50 0"), tail(lines));
    }

    // Dev is the only player with a client, and the theme comes back for Dev only after an hour (/1.7):
    // run first so that it needs no wait (it holds in any order, only slower)
    @Test
    @Order(1)
    void alexThemeRainStartsByItselfForThePlayerWhoseClientPlaysNoMusic() {
        // Only Dev has a client reporting its music; Dev and Listener in lookouts 20 blocks apart at night (day 0)
        List<String> setup = new ArrayList<>(List.of(join("Listener"), "weather clear"));
        setup.addAll(lookout("Dev", -3000, -3000));
        setup.addAll(lookout("Listener", -3020, -3000));
        TestHost.run(host, setup.toArray(String[]::new));
        try {
            List<String> lines = until(all -> TestHost.printed(all, "sound alexhorror:alex_theme_1"), 150, "time 14000", "tick 600");
            assertTrue(TestHost.printed(lines, "[weather] rain in minecraft:overworld"), tail(lines));
            assertTrue(TestHost.printed(lines, "to Dev: stop_sound * source=MUSIC"), tail(lines));
            assertTrue(TestHost.printed(lines, "to Dev: sound alexhorror:alex_theme_1 source=RECORDS"), tail(lines));
        } finally {
            TestHost.run(host, "weather clear");
        }
    }

    @Test
    void fakeDiscordNotificationStartsByItselfAndLeavesItsSign() {
        // From day 3 on (here day 120, by day) the director schedules the notification and a sign follows it
        List<String> lines = until(all -> TestHost.printed(all, "[sign]"), 40, "time 2881000", "tick 600");
        assertTrue(TestHost.printed(lines, "sound alexhorror:discord_notification source=MASTER"), tail(lines));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[block]") && line.endsWith("minecraft:oak_sign")), tail(lines));
        assertTrue(TestHost.printed(lines, "[sign]"), tail(lines));
    }

    @Test
    void aMajorEventHoldsTheLaneThenASilenceFollows() {
        // Two lone lookouts 200 blocks apart at night (day 0): Moog City, a major event, needs a lone player
        List<String> setup = new ArrayList<>(List.of(join("Hermit"), join("Recluse")));
        setup.addAll(lookout("Hermit", 9000, 9000));
        setup.addAll(lookout("Recluse", 9200, 9000));
        TestHost.run(host, setup.toArray(String[]::new));
        Pattern major = Pattern.compile("\\[Director\\] (Hermit|Recluse): .* majorEvent=([a-z_]+)\\((\\d+)s\\) .*lastEvent=([a-z_]+)");
        Matcher held = null;
        for (int i = 0; i < 150 && held == null; i++) {
            for (String line : TestHost.run(host, "time 14000", "tick 600", "/alex director status Hermit", "/alex director status Recluse")) {
                Matcher m = major.matcher(line);
                if (m.find()) held = m;
            }
        }
        assertTrue(held != null, "no major event started");
        String name = held.group(1);
        String family = held.group(2);
        String other = name.equals("Hermit") ? "Recluse" : "Hermit";
        assertEquals(family, held.group(4));

        // While it is held nothing else starts for that player, and no other major starts anywhere
        List<String> lines = TestHost.run(host, "time 14000", "tick 600", "/alex director status " + name, "/alex director status " + other);
        assertTrue(TestHost.printed(lines, name + ": ") && TestHost.printed(lines, "majorEvent=" + family + "(")
                && TestHost.printed(lines, "lastEvent=" + family), tail(lines));
        assertTrue(lines.stream().anyMatch(line -> line.contains(other + ": ") && line.contains("majorEvent=none")), tail(lines));

        // Then the lane is released into a silence
        lines = TestHost.run(host, "time 14000", "tick " + (Integer.parseInt(held.group(3)) * 20 + 40), "/alex director status " + name);
        assertTrue(TestHost.printed(lines, "majorEvent=none") && TestHost.printed(lines, "silent=true("), tail(lines));
    }

    @Test
    void anEventHoldsThePlayersCooldownAndOthersOnlyTheGlobalOne() {
        // Two lone players on glass (footsteps behind has no sound on glass), a horse only near Keeper
        TestHost.run(host, join("Keeper"), join("Walker"),
                "as Keeper tp -8000.5 64 8000.5", "fill -8001 63 8000 -8001 63 8000 minecraft:glass",
                "as Walker tp -8000.5 64 8500.5", "fill -8001 63 8500 -8001 63 8500 minecraft:glass",
                "spawn minecraft:horse -7995 64 8000");
        until(all -> TestHost.printed(all, "minecraft:horse -7995.00 64.00 8000.00 noAi=true"), 40, "time 1000", "tick 600");
        List<String> lines = TestHost.run(host, "/alex director status Keeper", "/alex director status Walker");
        assertTrue(TestHost.printed(lines, "lastEvent=horse_freeze"), tail(lines));
        // NIGHTMARE: 5 minutes / 1.7 = 176 s for Keeper, one minute / 1.7 = 35 s for everyone
        assertTrue(nextEventIn(lines, "Keeper") > 140 && nextEventIn(lines, "Keeper") <= 176, tail(lines));
        assertTrue(nextEventIn(lines, "Walker") <= 35, tail(lines));

        lines = TestHost.run(host, "time 1000", "tick 2400", "/alex director status Keeper");
        assertTrue(TestHost.printed(lines, "lastEvent=horse_freeze"), tail(lines));
        assertTrue(nextEventIn(lines, "Keeper") > 0, tail(lines));
    }

    @Test
    void autonomousOffStopsTheDirectorAndTheOlderTimerControllers() {
        // Two players at the edge of a pit with a horse near: the director would freeze the horse,
        // the invisible push (an older timer controller) would shove them over the edge
        List<String> lines = TestHost.run(host, join("Edge"), join("Brink"),
                "as Edge tp 5000.5 64 5000.5 0 0", "as Brink tp 5002.5 64 5000.5 0 0",
                "fill 4998 56 5001 5004 63 5004 minecraft:air", "spawn minecraft:horse 5006 64 4996");
        try {
            lines = TestHost.run(host, "/alex director autonomous off", "time 1000", "tick 3000", "time 1000", "tick 3000",
                    "/alex director status Edge");
            assertTrue(TestHost.printed(lines, "[Director] autonomous controllers disabled"), tail(lines));
            assertTrue(TestHost.printed(lines, "autonomous=off"), tail(lines));
            assertTrue(TestHost.printed(lines, "lastEvent=none"), tail(lines));
            assertFalse(TestHost.printed(lines, "noAi=true"), tail(lines));
            assertFalse(TestHost.printed(lines, ": motion"), tail(lines));
        } finally {
            lines = TestHost.run(host, "/alex director autonomous on");
        }
        assertTrue(TestHost.printed(lines, "[Director] autonomous controllers enabled"), tail(lines));
        lines = until(all -> TestHost.printed(all, "minecraft:horse 5006.00 64.00 4996.00 noAi=true")
                && TestHost.printed(all, ": motion"), 30, "time 1000", "tick 600");
        assertTrue(TestHost.printed(lines, "minecraft:horse 5006.00 64.00 4996.00 noAi=true"), tail(lines));
        assertTrue(TestHost.printed(lines, "to Edge: motion") || TestHost.printed(lines, "to Brink: motion"), tail(lines));
    }

    @Test
    void intensityFromTheConfigPacesTheDirector() throws Exception {
        Path file = gameDir.resolve("config").resolve(AlexHorrorMod.CONFIG_FILE_NAME);
        String config = Files.readString(file);
        assertTrue(config.contains("preset = \"NIGHTMARE\""));
        List<String> lines;
        try {
            Files.writeString(file, config.replace("preset = \"NIGHTMARE\"", "preset = \"CALM\""));
            lines = TestHost.run(host, "config", join("Sleepy"), "/alex director status Sleepy");
        } finally {
            Files.writeString(file, config);
            TestHost.run(host, "config");
        }
        // The two minutes of grace after login: 120 s / 0.6 when calm, 120 s / 1.7 in a nightmare
        assertTrue(TestHost.printed(lines, "intensity=CALM"), tail(lines));
        assertEquals(200, nextEventIn(lines, "Sleepy"), tail(lines));
        lines = TestHost.run(host, join("Eager"), "/alex director status Eager");
        assertTrue(TestHost.printed(lines, "intensity=NIGHTMARE"), tail(lines));
        assertEquals(70, nextEventIn(lines, "Eager"), tail(lines));
    }

    /** A player joins (and leaves after the test). */
    private static String join(String name) {
        joined.add(name);
        return "player " + name;
    }

    /** A stone lookout high above the plain: a cobblestone floor and walls around one 3x3 room open to the sky. */
    private static List<String> lookout(String name, int x, int z) {
        return List.of(String.format(Locale.ROOT, "fill %d 99 %d %d 103 %d minecraft:cobblestone", x - 2, z - 2, x + 2, z + 2),
                String.format(Locale.ROOT, "fill %d 100 %d %d 103 %d minecraft:air", x - 1, z - 1, x + 1, z + 1),
                String.format(Locale.ROOT, "as %s tp %.1f 100 %.1f 0 0", name, x + 0.5, z + 0.5));
    }

    private static int nextEventIn(List<String> lines, String name) {
        for (String line : lines) {
            Matcher m = Pattern.compile("\\[Director\\] " + name + ": .* nextEventIn=(\\d+)s").matcher(line);
            if (m.find()) return Integer.parseInt(m.group(1));
        }
        return -1;
    }

    /** Runs the lines again and again until the check holds (at most max times); returns all printed lines. */
    private static List<String> until(Predicate<List<String>> check, int max, String... lines) {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < max && !check.test(all); i++) {
            all.addAll(TestHost.run(host, lines));
        }
        return all;
    }

    private static String tail(List<String> lines) {
        List<String> shown = lines.stream().filter(line -> !line.startsWith("[block]") && !line.contains("Client")).toList();
        return String.join("\n", shown.subList(Math.max(0, shown.size() - 60), shown.size()));
    }
}
