/*
 * Empty clientbound stop signal on the stop_video channel, sent to players by the video stop
 * command.
 */
package ralnolia.screen.network;

import ralnolia.screen.ScreenMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Indica al cliente que debe detener el vídeo en reproducción.
 */
public record StopVideoPayload() implements CustomPacketPayload {
    public static final Identifier STOP_VIDEO_ID = ScreenMod.id("stop_video");
    public static final CustomPacketPayload.Type<StopVideoPayload> TYPE =
            new CustomPacketPayload.Type<>(STOP_VIDEO_ID);
    /**
     * Nothing is written to the wire, and decoding always returns this single instance. That is
     * why one payload can be reused for many players.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StopVideoPayload> CODEC =
            StreamCodec.unit(new StopVideoPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
