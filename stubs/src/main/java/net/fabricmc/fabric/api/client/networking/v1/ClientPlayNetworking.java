// Stand-in for Fabric API's ClientPlayNetworking: sends payloads to the server and receives its payloads.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    public static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        RECEIVERS.put(type.id(), handler);
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && !player.connection.hasDisconnected() && ServerPlayNetworking.RECEIVERS.containsKey(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && !player.connection.hasDisconnected()) {
            // Hands the payload straight to the server's receiver on the calling thread instead of
            // sending it over the network, so the handler has run before send returns.
            ServerPlayNetworking.receive(player.connection, payload.type().id(),
                    PayloadTypeRegistry.serverboundPlay().encode(payload));
        }
    }

    /** Hands a payload body that the server sent on that channel to its receiver, on the calling thread. */
    @SuppressWarnings("unchecked")
    public static void receive(Identifier type, RegistryFriendlyByteBuf body) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(type);
        CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().decode(type, body);
        if (handler != null && payload != null) {
            handler.receive(payload, new Context(Minecraft.getInstance()));
        }
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }
}
