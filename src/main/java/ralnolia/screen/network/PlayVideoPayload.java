/*
 * Clientbound packet that carries only the name of the video to play, on the play_video channel
 * registered in VideoNetworking.
 */
package ralnolia.screen.network;

import ralnolia.screen.ScreenMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Indica al cliente qué vídeo debe reproducirse para el jugador actual.
 */
public record PlayVideoPayload(String videoName) implements CustomPacketPayload {
    public static final Identifier PLAY_VIDEO_ID = ScreenMod.id("play_video");
    public static final CustomPacketPayload.Type<PlayVideoPayload> TYPE =
            new CustomPacketPayload.Type<>(PLAY_VIDEO_ID);
    /**
     * Encoded as a single length-prefixed UTF-8 string capped at 260 characters; a longer name
     * fails the codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayVideoPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(260),
                    PlayVideoPayload::videoName,
                    PlayVideoPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
