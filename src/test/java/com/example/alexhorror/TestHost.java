package com.example.alexhorror;

import java.nio.file.Path;
import java.util.List;

import standin.HostLog;
import standin.Launcher;

/** Starts the launcher's host once per test class (one JVM each) and drives it by console lines. */
final class TestHost {
    private TestHost() {
    }

    static Launcher start(Path gameDir) throws Exception {
        // Set before the start, so the host's own boot output is not echoed either.
        HostLog.echo = false;
        return Launcher.start(gameDir, "Dev");
    }

    /** Runs the lines and returns what the host printed for them. */
    static List<String> run(Launcher host, String... lines) {
        // Cleared first so the result holds only what these lines printed, not the output of
        // earlier runs.
        HostLog.clear();
        for (String line : lines) {
            host.line(line);
        }
        return HostLog.lines();
    }

    static boolean printed(List<String> lines, String fragment) {
        // Substring match: a fragment may hit any part of any line.
        return lines.stream().anyMatch(line -> line.contains(fragment));
    }
}
