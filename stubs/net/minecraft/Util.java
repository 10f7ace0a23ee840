// Stand-in for Minecraft's net.minecraft.Util: the OS opener, which records what would be opened instead of launching anything.
package net.minecraft;

import standin.HostLog;

import java.io.File;
import java.net.URI;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {
    }

    // getPlatform
    public static OS m_137581_() {
        return PLATFORM;
    }

    public static class OS {
        // openUri(URI)
        public void m_137648_(URI uri) {
            HostLog.print("open", uri.toString());
        }

        // openFile(File)
        public void m_137644_(File file) {
            HostLog.print("open", file.getAbsolutePath());
        }
    }
}
