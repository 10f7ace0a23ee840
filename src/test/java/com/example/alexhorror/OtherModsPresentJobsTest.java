package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Whispering Spirits, the Watching mod's Leafless Grove, End of Herobrine and Entity Model Features present, each job in its own spot. */
class OtherModsPresentJobsTest {
    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        // Set before start so the host loads these mods from boot; a system property is JVM-wide,
        // so it stays set for any class that runs later in the same JVM.
        System.setProperty("standin.mods", "whispering_spirits,watching,endofherobrine,entity_model_features");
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
    void spiritsCircleAnOpenPlayerAndLeaveWhenFarBehind() {
        // At y 40 the player is not in the open, so the circle refuses; at y 64 it succeeds.
        assertPrinted(TestHost.run(host, "tp 1000.5 40 0.5", "/testspirits"), "Spirit circle failed: CONDITIONS_NOT_MET");
        List<String> circle = TestHost.run(host, "tp 1000.5 64 0.5", "/testspirits");
        // Exactly 25 spirits must spawn; one of them stands 16 blocks east of the player.
        assertEquals(25, circle.stream().filter(line -> line.startsWith("[entity+] whispering_spirits:whispering_spirit")).count(), String.join("\n", circle));
        assertPrinted(circle, "[entity+] whispering_spirits:whispering_spirit 1016.50 64.00 0.50", "Spirit circle triggered!");
        // A 300-block move leaves the spirits far behind, and they are removed.
        assertPrinted(TestHost.run(host, "tp 1300.5 64 0.5", "tick 100"), "[entity-] whispering_spirits:whispering_spirit 1016.50 64.00 0.50");
    }

    @Test
    void leaflessGroveLightningStrikesItsTreetopsOnCommandAndAtMidnight() {
        assertPrinted(TestHost.run(host, "tp 2000.5 64 0.5", "/testleaflessgrovelightning"),
                "Leafless Grove lightning failed: Player is not inside a Leafless Grove structure.");
        // Standing at 110.5 64 110.5 puts the player inside the grove; bolts land on the treetops
        // at y 69.
        assertPrinted(TestHost.run(host, "tp 110.5 64 110.5", "/testleaflessgrovelightning", "tick 1"),
                "Leafless Grove lightning triggered!", "[entity+] minecraft:lightning_bolt 100.50 69.00 100.50",
                "[entity+] minecraft:lightning_bolt 122.50 69.00 110.50");
        // Time 18000 is midnight, which fires the strikes again; time goes back to 1000 so later
        // tests run by day.
        assertPrinted(TestHost.run(host, "tick 40", "time 18000", "tick 2", "time 1000"),
                "[entity+] minecraft:lightning_bolt 100.50 69.00 100.50", "[sound] minecraft:entity.lightning_bolt.thunder 122.50 69.00 110.50");
        TestHost.run(host, "tp 2000.5 64 0.5");
    }

    @Test
    void herobrineJoiningTheLevelBringsAlexWithAPoppy() {
        // The fixed seed makes the spawn roll repeat: Alex appears 3 blocks back on both x and z
        // from Herobrine, holding a poppy.
        assertPrinted(TestHost.run(host, "tp 3000.5 64 0.5 0 0", "seed 15000045", "spawn endofherobrine:herobrine 3000.5 64 10.5"),
                "[entity+] alexhorror:alex 2997.50 64.00 7.50", "[equipment] alexhorror:alex mainhand=minecraft:poppy",
                "[entity+] endofherobrine:herobrine 3000.50 64.00 10.50");
    }

    @Test
    void entityModelFeaturesLeavesTheModsEntitiesTheirVanillaModels() throws Exception {
        // The config file is written at boot with the player-model-only option off.
        assertTrue(Files.readString(gameDir.resolve("config").resolve("entity_model_features.json")).contains("\"onlyClientPlayerModel\": false"));
        List<String> lines = TestHost.run(host, "spawn alexhorror:herobree_cow 4000.5 64 5.5", "spawn minecraft:cow 4002.5 64 5.5");
        assertPrinted(lines, "[emf] alexhorror:herobree_cow keeps its vanilla model");
        // Only the mod's own entities get the note; a vanilla cow must not.
        assertFalse(TestHost.printed(lines, "[emf] minecraft:cow"), String.join("\n", lines));
    }
}
