// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: hands each packet to the other side in the same JVM (encode, decode, handle).
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import standin.HostLog;

public class SimpleChannel {
    private static Supplier<ServerPlayer> localPlayer;

    private final ResourceLocation name;
    private final Map<Class<?>, MessageType<?>> messages = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    /** Host hook: the server-side player of this JVM's client; packets to other players have no client to reach. */
    public static void setLocalPlayer(Supplier<ServerPlayer> player) {
        localPlayer = player;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        messages.put(messageType, new MessageType<>(index, encoder, decoder, messageConsumer));
    }

    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        for (ServerPlayer player : target.players()) {
            ServerPlayer local = localPlayer == null ? null : localPlayer.get();
            boolean reachable = localPlayer == null || local == player;
            deliver(message, NetworkDirection.PLAY_TO_CLIENT, null, "to " + player.m_6302_(), reachable);
        }
    }

    public <MSG> void sendToServer(MSG message) {
        ServerPlayer sender = localPlayer == null ? null : localPlayer.get();
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender, "to server from " + (sender == null ? "client" : sender.m_6302_()), true);
    }

    @SuppressWarnings("unchecked")
    private <MSG> void deliver(MSG message, NetworkDirection direction, ServerPlayer sender, String route, boolean reachable) {
        MessageType<MSG> type = (MessageType<MSG>) messages.get(message.getClass());
        if (type == null) {
            throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " for channel " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        type.encoder.accept(message, buf);
        HostLog.print("packet", name + " " + route + ": " + message.getClass().getSimpleName()
                + " (" + buf.readableBytes() + " bytes)" + (reachable ? "" : " [no client]"));
        if (!reachable) {
            return;
        }
        MSG decoded = type.decoder.apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        type.handler.accept(decoded, () -> context);
    }

    private record MessageType<MSG>(int index, BiConsumer<MSG, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, MSG> decoder,
            BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
    }
}
