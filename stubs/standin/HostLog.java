// Stand-in host's screen: what a player would see or hear is printed here and kept for tests.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class HostLog {
    private static final List<String> LINES = new ArrayList<>();
    public static boolean echo = true;

    private HostLog() {
    }

    public static synchronized void print(String kind, String text) {
        String line = "[" + kind + "] " + text;
        LINES.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }
}
