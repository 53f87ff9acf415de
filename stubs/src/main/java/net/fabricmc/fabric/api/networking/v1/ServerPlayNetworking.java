// Stand-in for Fabric API's ServerPlayNetworking: sends payloads to the one client and receives its payloads.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    public static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        RECEIVERS.put(type.id(), handler);
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return !player.hasDisconnected() && ClientPlayNetworking.RECEIVERS.containsKey(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (!player.hasDisconnected()) {
            // The player is only checked for disconnection; the payload goes to the one client's
            // receiver on the calling thread, not over that player's own connection as in Fabric.
            ClientPlayNetworking.receive(payload.type().id(), PayloadTypeRegistry.clientboundPlay().encode(payload));
        }
    }

    /** Hands a payload that the player's client sent to its receiver, on the calling thread. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, Identifier type, RegistryFriendlyByteBuf body) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(type);
        if (handler != null) {
            handler.receive(PayloadTypeRegistry.serverboundPlay().decode(type, body),
                    new Context(player.level().getServer(), player));
        }
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerPlayer player) {
    }
}
