/*
 * Clientbound packet that closes a stream for the named file and tells the client whether to start
 * playback.
 */
package ralnolia.screen.network;

import ralnolia.screen.ScreenMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Marca el final del stream e indica si el cliente debe reproducir el vídeo
 * recibido.
 */
public record VideoStreamEndPayload(String fileName, boolean autoPlay) implements CustomPacketPayload {
    public static final Identifier STREAM_END_ID = ScreenMod.id("stream_end");
    public static final CustomPacketPayload.Type<VideoStreamEndPayload> TYPE =
            new CustomPacketPayload.Type<>(STREAM_END_ID);
    /**
     * Encodes the name as a UTF-8 string of at most 260 characters, followed by autoPlay as a
     * single boolean byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VideoStreamEndPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(260),
                    VideoStreamEndPayload::fileName,
                    ByteBufCodecs.BOOL,
                    VideoStreamEndPayload::autoPlay,
                    VideoStreamEndPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
