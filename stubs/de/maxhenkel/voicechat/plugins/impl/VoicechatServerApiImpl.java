// Stand-in for Simple Voice Chat's server: holds plugins, their event handlers and player connections, and feeds microphone audio in.
package de.maxhenkel.voicechat.plugins.impl;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import standin.HostLog;

public class VoicechatServerApiImpl implements VoicechatServerApi {
    public static final int SAMPLE_RATE = 48000;
    public static final int FRAME_SIZE = 960;
    public static final int FRAME_MS = 20;

    private final Map<Class<?>, List<Consumer<Object>>> handlers = new LinkedHashMap<>();
    private final Map<UUID, Connection> connections = new LinkedHashMap<>();
    private final List<VoicechatPlugin> plugins = new ArrayList<>();

    // ---- host hooks ----

    public void registerPlugin(VoicechatPlugin plugin) {
        plugins.add(plugin);
        plugin.initialize(this);
        plugin.registerEvents(new EventRegistration() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
                synchronized (handlers) {
                    handlers.computeIfAbsent(eventClass, k -> new ArrayList<>()).add(e -> onEvent.accept((T) e));
                }
            }
        });
    }

    public void serverStarted() {
        VoicechatServerStartedEvent event = () -> this;
        fire(VoicechatServerStartedEvent.class, event);
    }

    public void serverStopped() {
        VoicechatServerStoppedEvent event = () -> this;
        fire(VoicechatServerStoppedEvent.class, event);
        synchronized (connections) {
            connections.clear();
        }
    }

    public VoicechatConnection connect(net.minecraft.server.level.ServerPlayer player) {
        Connection connection = new Connection(new PlayerImpl(player.m_20148_(), player), player.m_6302_());
        synchronized (connections) {
            connections.put(player.m_20148_(), connection);
        }
        HostLog.print("voice", "connected " + connection.name());
        return connection;
    }

    public void disconnect(UUID playerUuid) {
        synchronized (connections) {
            connections.remove(playerUuid);
        }
    }

    /** Delivers one microphone packet from a connected player to the plugins. */
    public boolean sendMicrophonePacket(UUID sender, byte[] opusData, boolean whispering) {
        Connection connection = getConnectionOf(sender);
        if (connection == null) {
            return false;
        }
        MicrophonePacket packet = new PacketImpl(opusData.clone(), whispering);
        MicrophonePacketEvent event = new MicrophonePacketEvent() {
            @Override
            public VoicechatConnection getSenderConnection() {
                return connection;
            }

            @Override
            public MicrophonePacket getPacket() {
                return packet;
            }

            @Override
            public de.maxhenkel.voicechat.api.VoicechatServerApi getVoicechat() {
                return VoicechatServerApiImpl.this;
            }
        };
        fire(MicrophonePacketEvent.class, event);
        return true;
    }

    /** Encodes 48 kHz mono PCM into 20 ms frames and sends them as the player's microphone, paced in real time if asked. */
    public int speak(UUID sender, short[] pcm, boolean whispering, boolean realTime) throws InterruptedException {
        Connection connection = getConnectionOf(sender);
        if (connection == null) {
            HostLog.print("voice", "microphone ignored: " + sender + " is not connected");
            return 0;
        }
        OpusEncoder encoder = createEncoder();
        int frames = 0;
        long start = System.nanoTime();
        for (int offset = 0; offset < pcm.length; offset += FRAME_SIZE) {
            short[] frame = new short[FRAME_SIZE];
            System.arraycopy(pcm, offset, frame, 0, Math.min(FRAME_SIZE, pcm.length - offset));
            if (realTime) {
                long due = start + frames * FRAME_MS * 1_000_000L;
                long wait = due - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                }
            }
            sendMicrophonePacket(sender, encoder.encode(frame), whispering);
            frames++;
        }
        encoder.close();
        HostLog.print("voice", "microphone " + connection.name() + " frames=" + frames + (whispering ? " whisper" : ""));
        return frames;
    }

    /** Reads a WAV file as 48 kHz mono 16-bit PCM. */
    public static short[] readWav(Path file) throws IOException {
        try (AudioInputStream source = AudioSystem.getAudioInputStream(file.toFile())) {
            AudioFormat in = source.getFormat();
            AudioFormat pcmFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, in.getSampleRate(), 16,
                    in.getChannels(), in.getChannels() * 2, in.getSampleRate(), false);
            try (AudioInputStream pcmStream = AudioSystem.getAudioInputStream(pcmFormat, source)) {
                byte[] bytes = readAll(pcmStream);
                int channels = Math.max(1, in.getChannels());
                int count = bytes.length / (2 * channels);
                short[] mono = new short[count];
                for (int i = 0; i < count; i++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) {
                        int at = (i * channels + c) * 2;
                        sum += (short) ((bytes[at] & 0xFF) | (bytes[at + 1] << 8));
                    }
                    mono[i] = (short) (sum / channels);
                }
                return resample(mono, in.getSampleRate());
            }
        } catch (UnsupportedAudioFileException e) {
            throw new IOException("Unsupported audio file " + file, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static short[] resample(short[] pcm, float rate) {
        if (Math.abs(rate - SAMPLE_RATE) < 1.0F || pcm.length == 0) {
            return pcm;
        }
        int length = (int) ((long) pcm.length * SAMPLE_RATE / rate);
        short[] out = new short[length];
        double step = rate / SAMPLE_RATE;
        for (int i = 0; i < length; i++) {
            double at = i * step;
            int lo = Math.min((int) at, pcm.length - 1);
            int hi = Math.min(lo + 1, pcm.length - 1);
            double frac = at - lo;
            out[i] = (short) Math.round(pcm[lo] * (1.0D - frac) + pcm[hi] * frac);
        }
        return out;
    }

    List<Connection> connections() {
        synchronized (connections) {
            return new ArrayList<>(connections.values());
        }
    }

    private void fire(Class<?> type, Object event) {
        List<Consumer<Object>> list;
        synchronized (handlers) {
            list = new ArrayList<>(handlers.getOrDefault(type, List.of()));
        }
        for (Consumer<Object> handler : list) {
            handler.accept(event);
        }
    }

    // ---- API ----

    @Override
    public OpusDecoder createDecoder() {
        return new OpusDecoderImpl();
    }

    @Override
    public OpusEncoder createEncoder() {
        return new OpusEncoderImpl();
    }

    @Override
    public Position createPosition(double x, double y, double z) {
        return new PositionImpl(x, y, z);
    }

    @Override
    public ServerLevel fromServerLevel(Object serverLevel) {
        return serverLevel == null ? null : new LevelImpl(serverLevel);
    }

    @Override
    public Connection getConnectionOf(UUID playerUuid) {
        synchronized (connections) {
            return connections.get(playerUuid);
        }
    }

    @Override
    public LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position initialPosition) {
        return new LocationalAudioChannelImpl(this, channelId, level, initialPosition);
    }

    @Override
    public StaticAudioChannel createStaticAudioChannel(UUID channelId) {
        return new StaticAudioChannelImpl(this, channelId);
    }

    record PositionImpl(double x, double y, double z) implements Position {
        @Override
        public double getX() {
            return x;
        }

        @Override
        public double getY() {
            return y;
        }

        @Override
        public double getZ() {
            return z;
        }
    }

    record LevelImpl(Object level) implements ServerLevel {
        @Override
        public Object getServerLevel() {
            return level;
        }
    }

    record PlayerImpl(UUID uuid, net.minecraft.server.level.ServerPlayer player) implements ServerPlayer {
        @Override
        public UUID getUuid() {
            return uuid;
        }

        @Override
        public Object getPlayer() {
            return player;
        }
    }

    record PacketImpl(byte[] data, boolean whispering) implements MicrophonePacket {
        @Override
        public byte[] getOpusEncodedData() {
            return data;
        }

        @Override
        public boolean isWhispering() {
            return whispering;
        }
    }

    public record Connection(PlayerImpl player, String name) implements VoicechatConnection {
        @Override
        public ServerPlayer getPlayer() {
            return player;
        }

        net.minecraft.server.level.ServerPlayer minecraftPlayer() {
            return player.player();
        }
    }
}
