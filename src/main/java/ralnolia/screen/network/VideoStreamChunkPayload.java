/*
 * One numbered slice of a video file's bytes, sent to the client and identified by file name and
 * chunk index.
 */
package ralnolia.screen.network;

import ralnolia.screen.ScreenMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Fragmento de los bytes de un archivo de vídeo.
 */
public record VideoStreamChunkPayload(String fileName, int chunkIndex, byte[] data)
        implements CustomPacketPayload {
    public static final Identifier STREAM_CHUNK_ID = ScreenMod.id("stream_chunk");
    public static final CustomPacketPayload.Type<VideoStreamChunkPayload> TYPE =
            new CustomPacketPayload.Type<>(STREAM_CHUNK_ID);
    /**
     * Upper bound on the data in one chunk. At this size a 200000-byte file would take three full
     * chunks plus a fourth of 3392 bytes. VideoNetworking registers this payload as large with
     * this value plus 512, leaving room for the name and index.
     */
    public static final int MAX_CHUNK_SIZE = 65536;
    /**
     * On the wire the fields run name, then VarInt index, then a length-prefixed byte array that
     * the codec rejects when it is longer than MAX_CHUNK_SIZE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VideoStreamChunkPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(260),
                    VideoStreamChunkPayload::fileName,
                    ByteBufCodecs.VAR_INT,
                    VideoStreamChunkPayload::chunkIndex,
                    ByteBufCodecs.byteArray(MAX_CHUNK_SIZE),
                    VideoStreamChunkPayload::data,
                    VideoStreamChunkPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
