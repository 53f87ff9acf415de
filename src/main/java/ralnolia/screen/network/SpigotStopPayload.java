/*
 * Clientbound stop signal on the mod's stop channel, with an empty body.
 */
package ralnolia.screen.network;

import ralnolia.screen.ScreenMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SpigotStopPayload() implements CustomPacketPayload {
    public static final Identifier STOP_CHANNEL = ScreenMod.id("stop");
    public static final Type<SpigotStopPayload> TYPE = new Type<>(STOP_CHANNEL);
    /**
     * The unit codec writes no bytes and decodes every packet on this channel to this one shared
     * instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpigotStopPayload> CODEC =
            StreamCodec.unit(new SpigotStopPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
