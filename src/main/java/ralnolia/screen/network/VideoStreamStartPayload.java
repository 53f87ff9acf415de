/*
 * Clientbound packet that opens a chunked transfer of the named file and announces its total
 * length in bytes.
 */
package ralnolia.screen.network;

import ralnolia.screen.ScreenMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Inicia un stream por fragmentos de un archivo de vídeo, con su tamaño total
 * en bytes.
 */
public record VideoStreamStartPayload(String fileName, long totalBytes) implements CustomPacketPayload {
    public static final Identifier STREAM_START_ID = ScreenMod.id("stream_start");
    public static final CustomPacketPayload.Type<VideoStreamStartPayload> TYPE =
            new CustomPacketPayload.Type<>(STREAM_START_ID);
    /**
     * The name is a UTF-8 string capped at 260 characters. totalBytes is a variable-length long,
     * so a 5000000-byte file, for example, costs 4 bytes on the wire rather than 8.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VideoStreamStartPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(260),
                    VideoStreamStartPayload::fileName,
                    ByteBufCodecs.VAR_LONG,
                    VideoStreamStartPayload::totalBytes,
                    VideoStreamStartPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
