package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Exposure present: camera Alex, latent Alex in captured frames and the haunted photograph drawn in hand; one player each. */
class ExposurePresentJobsTest {
    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        // Set before the host starts. The property is JVM-wide, and the other test classes set or
        // clear it the same way before their own start.
        System.setProperty("standin.mods", "exposure");
        host = TestHost.start(gameDir);
        // The director's own rolls stay out of the way.
        TestHost.run(host, "/alex director autonomous off");
    }

    private static void assertPrinted(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(TestHost.printed(lines, fragment), fragment + " in:\n" + String.join("\n", lines));
        }
    }

    /**
     * Tests share one world, so each one works at its own x (1000, 2000, 3000) and, apart from
     * this one, with its own player.
     */
    @Test
    void cameraUseBringsAlexIntoFrameAndTheHeldPhotographIsDrawnHaunted() {
        // Five ticks give the raise time to bring Alex into frame and print it.
        assertPrinted(TestHost.run(host, "tp 1000.5 64 0.5 0 0", "give exposure:camera", "useitem", "tick 5"),
                "[entity+] alexhorror:alex", "[exposure] Dev raises the camera");
        // the first frame carries latent Alex; holding the photograph (hotbar slot 1) lowers the camera
        assertPrinted(TestHost.run(host, "useitem", "useitem 1", "tick 2"),
                "captured, extra_data={alexhorror_latent_alex:1", "[entity-] alexhorror:alex",
                "[render] in hand: photograph exposure_", "with {entity_translucent[alexhorror:textures/entity/alex.png] vertices=32}");
        // the next frame comes within the cooldown, plain; marked while held, it is drawn haunted
        List<String> plain = TestHost.run(host, "useitem 0", "useitem 2", "tick 1");
        // An empty extra_data map means this frame has no latent Alex key.
        assertPrinted(plain, "captured, extra_data={}");
        // The plain frame must be drawn in hand without the Alex texture; the next command is what
        // adds it.
        assertTrue(plain.stream().anyMatch(line -> line.startsWith("[render] in hand: photograph exposure_") && !line.contains("alex.png")),
                String.join("\n", plain));
        assertPrinted(TestHost.run(host, "/testexposurephotoalex held", "tick 1"),
                "[Exposure debug] Held photograph marked with latent Alex data.", "with {entity_translucent[alexhorror:textures/entity/alex.png]");
    }

    @Test
    void cameraAlexCommandArmsTheNextCameraUseOrSpawnsHerNow() {
        // Cam raises the camera once and lowers it by switching to slot 1, so the armed use below
        // is a fresh raise.
        TestHost.run(host, "player Cam", "as Cam tp 2000.5 64 0.5 0 0", "as Cam give exposure:camera", "as Cam useitem", "as Cam useitem 1", "tick 1");
        assertPrinted(TestHost.run(host, "/testexposurecameraalex next Cam", "as Cam useitem 0", "as Cam useitem 1", "tick 1"),
                "[Exposure debug] Next camera use by Cam will spawn Alex in frame.", "[Exposure debug] Camera Alex spawned from the next camera use.",
                "[entity+] alexhorror:alex", "[entity-] alexhorror:alex");
        assertPrinted(TestHost.run(host, "/testexposurecameraalex spawn Cam", "tick 1"),
                "[Exposure debug] Camera Alex spawned for Cam.", "[entity+] alexhorror:alex", "[entity-] alexhorror:alex");
    }

    @Test
    void photoAlexCommandMarksTheNextFrameOrTheHeldPhotograph() {
        TestHost.run(host, "player Pia", "as Pia tp 3000.5 64 0.5 0 0", "as Pia give exposure:camera", "as Pia useitem", "as Pia useitem",
                "as Pia useitem 1", "tick 1");
        assertPrinted(TestHost.run(host, "/testexposurephotoalex next Pia", "as Pia useitem 0"),
                "[Exposure debug] Next frame captured by Pia will carry latent Alex data.",
                "[Exposure debug] Next captured frame was marked with latent Alex data.", "extra_data={alexhorror_latent_alex:1");
        assertPrinted(TestHost.run(host, "as Pia useitem 2", "/testexposurephotoalex held Pia"), "[Exposure debug] Held photograph marked with latent Alex data.");
        // Slot 5 holds no photograph, which gives the first failure. The given photograph,
        // expected in slot 3, has no frame, which gives the second.
        assertPrinted(TestHost.run(host, "as Pia useitem 5", "/testexposurephotoalex held Pia", "as Pia give exposure:photograph", "as Pia useitem 3",
                        "/testexposurephotoalex held Pia"),
                "Exposure photo Alex failed: HOLD_EXPOSURE_PHOTOGRAPH", "Exposure photo Alex failed: PHOTOGRAPH_HAS_NO_FRAME");
    }
}
