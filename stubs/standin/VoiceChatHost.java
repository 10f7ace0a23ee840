// Stand-in for the Simple Voice Chat mod's own part (with -Dstandin.voicechat=on or voicechat in -Dstandin.mods): loads the @ForgeVoicechatPlugin classes, runs its server, connects players and plays WAV files as their microphone.
package standin;

import java.nio.file.Paths;
import java.util.List;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.plugins.impl.VoicechatServerApiImpl;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

public final class VoiceChatHost {
    public static final boolean PRESENT = System.getProperty("standin.voicechat", "off").equals("on")
            || List.of(System.getProperty("standin.mods", "").split(",")).contains("voicechat");
    private static VoicechatServerApiImpl api;

    private VoiceChatHost() {
    }

    /** Declares the mod loaded, as Forge would find its jar. */
    static void declare() {
        if (PRESENT) {
            ModList.get().setLoaded("voicechat", "2.5.0");
        }
    }

    /** The voice server starts with the game server: plugins found among the mod's classes, then the player connects. */
    static void start(List<Class<?>> classes, ServerPlayer player) throws Exception {
        if (!PRESENT) {
            return;
        }
        api = new VoicechatServerApiImpl();
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(ForgeVoicechatPlugin.class)) {
                api.registerPlugin((VoicechatPlugin) type.getConstructor().newInstance());
            }
        }
        api.serverStarted();
        connect(player);
    }

    static void connect(ServerPlayer player) {
        if (api != null) {
            api.connect(player);
        }
    }

    static void stop() {
        if (api != null) {
            api.serverStopped();
        }
    }

    /** `mic FILE.wav`: the player speaks the file (any WAV, read as 48 kHz mono 16-bit) in 20 ms Opus packets, in real time. */
    static void mic(ServerPlayer who, String file) {
        if (api == null) {
            HostLog.print("voice", "microphone ignored: Simple Voice Chat is not present");
            return;
        }
        try {
            api.speak(who.m_20148_(), VoicechatServerApiImpl.readWav(Paths.get(file)), false, true);
        } catch (Exception e) {
            HostLog.print("voice", "microphone failed: " + e.getMessage());
        }
    }
}
