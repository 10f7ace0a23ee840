package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** The client's screens: the config screen from the mods list, the startup setup warning and the update checker on the title screen. */
class ClientJobsTest {
    private static final String UPDATE_SCREEN = "HerobreeUpdateScreen";
    private static final String WARNING_SCREEN = "StartupSetupWarningScreen";

    @TempDir
    static Path gameDir;
    static Launcher host;

    @BeforeAll
    static void boot() throws Exception {
        // The CurseForge widget stand-in lists a newer release than the mod's 1.0.0.
        System.setProperty("standin.cfwidget", "on");
        System.setProperty("standin.cfwidget.files", "1.0.0,1.1.0");
        host = TestHost.start(gameDir);
    }

    private static void assertPrinted(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(TestHost.printed(lines, fragment), fragment + " not in:\n" + String.join("\n", lines));
        }
    }

    /** The game started again on the same game folder (a new JVM, as a new launch), with the widget API listing these files. */
    private static List<String> relaunch(Path dir, String files, String... lines) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dstandin.gameDir=" + dir, "-Dstandin.cfwidget=on",
                "-Dstandin.cfwidget.files=" + files, "standin.Launcher").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                in.write(line + "\n");
            }
            in.write("stop\n");
        }
        List<String> printed;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            printed = new ArrayList<>(out.lines().toList());
        }
        process.waitFor();
        return printed;
    }

    @Test
    void configScreenOpensTheConfigFileAndDoneGoesBack() {
        List<String> lines = TestHost.run(host, "screen config", "press Open Config File", "press Done");
        assertPrinted(lines, "[screen] com.example.alexhorror.client.AlexConfigScreen \"Herobree(TheOtherAlex) Config\" | Button \"Open Config File\" | Button \"Done\"",
                "[open] " + gameDir.resolve("config").resolve("Herobree (The other Alex)-common.toml"));
        assertFalse(lines.get(lines.size() - 1).contains("AlexConfigScreen"), String.join("\n", lines));
    }

    @Test
    void titleScreenShowsTheSetupWarningThenTheUpdateUntilItIsSkipped() throws Exception {
        List<String> lines = TestHost.run(host, "screen title", "tick 1", "press Open Mod Page", "press Do not show this pop up again", "press Continue");
        assertPrinted(lines, WARNING_SCREEN + " \"Important Setup Required\" | Checkbox \"Do not show this pop up again\" [ ] | Button \"Open Mod Page\" | Button \"Continue\"",
                "[open] https://www.curseforge.com/minecraft/mc-mods/the-other-alex", "[screen] net.minecraft.client.gui.screens.TitleScreen");
        assertTrue(Files.readString(gameDir.resolve("config/alexhorror-startup-warning.properties")).contains("doNotShowAgain=true"));

        for (int i = 0; i < 50 && !TestHost.printed(lines, UPDATE_SCREEN); i++) {
            lines = TestHost.run(host, "wait 0.1", "tick 1");
        }
        assertPrinted(lines, UPDATE_SCREEN + " \"Herobree update available\" | Button \"Install\" | Button \"Skip\" | Button \"Later\"");
        assertPrinted(TestHost.run(host, "press Later"), "[screen] net.minecraft.client.gui.screens.TitleScreen");

        // Later skipped nothing: the next launch shows it again (and not the warning); Skip keeps it from the launch after.
        lines = relaunch(gameDir, "1.0.0,1.1.0", "screen title", "tick 1", "wait 1", "tick 1", "press Skip");
        assertPrinted(lines, "[http] cfwidget GET /1500035?version=1.20.1&loader=forge -> 200 Herobree(TheOtherAlex)-1.1.0.jar", UPDATE_SCREEN);
        assertFalse(TestHost.printed(lines, WARNING_SCREEN), String.join("\n", lines));
        assertTrue(Files.readString(gameDir.resolve("config/alexhorror-update-checker.properties")).contains("skippedVersion=1.1.0"));
        lines = relaunch(gameDir, "1.0.0,1.1.0", "screen title", "tick 1", "wait 1", "tick 1");
        assertPrinted(lines, "-> 200 Herobree(TheOtherAlex)-1.1.0.jar");
        assertFalse(TestHost.printed(lines, UPDATE_SCREEN), String.join("\n", lines));

        // A release newer than the skipped one is shown; Install opens its page.
        lines = relaunch(gameDir, "1.0.0,1.1.0,1.2.0", "screen title", "tick 1", "wait 1", "tick 1", "press Install");
        assertPrinted(lines, UPDATE_SCREEN, "[open] https://www.curseforge.com/minecraft/mc-mods/the-other-alex/files/5000003");
    }

    @Test
    void updateCheckShowsNothingForTheSameVersionOrAFailedRequest() throws Exception {
        // Another game folder, where the warning was dismissed for good, so only the update check acts on the title screen.
        Path dir = Files.createDirectories(gameDir.resolve("plain/config")).getParent();
        Files.writeString(dir.resolve("config/alexhorror-startup-warning.properties"), "doNotShowAgain=true\n");
        for (String[] run : new String[][] {{"1.0.0", "-> 200 Herobree(TheOtherAlex)-1.0.0.jar"}, {"", "-> 404"}}) {
            List<String> lines = relaunch(dir, run[0], "screen title", "tick 1", "wait 1", "tick 1");
            assertPrinted(lines, run[1]);
            assertFalse(TestHost.printed(lines, UPDATE_SCREEN), String.join("\n", lines));
        }
        assertPrinted(TestHost.run(host, "press Nothing"), "[screen] no widget \"Nothing\"");
    }
}
