// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload type, for each direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry();

    private final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> codecs =
            new ConcurrentHashMap<>();

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    public <T extends CustomPacketPayload> void register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        // A second codec for the same id replaces the first here; Fabric API throws instead.
        codecs.put(type.id(), codec);
    }

    public <T extends CustomPacketPayload> void registerLarge(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, int maxPayloadSize) {
        // maxPayloadSize is ignored here, unlike Fabric API, which limits these payloads to it.
        register(type, codec);
    }

    /** Writes the payload with the codec of its type, as the sending side does. */
    @SuppressWarnings("unchecked")
    public RegistryFriendlyByteBuf encode(CustomPacketPayload payload) {
        RegistryFriendlyByteBuf body = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(payload.type().id())).encode(body, payload);
        return body;
    }

    /** Reads a payload of that type from the body, as the receiving side does; null for an unknown type. */
    public CustomPacketPayload decode(Identifier type, RegistryFriendlyByteBuf body) {
        StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec = codecs.get(type);
        return codec == null ? null : codec.decode(body);
    }
}
