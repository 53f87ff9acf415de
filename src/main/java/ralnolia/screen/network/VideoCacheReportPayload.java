/*
 * Serverbound list of videos the client holds in its cache, each given as a name and a byte size.
 * It is built from two composed codecs: ENTRY_CODEC for one entry and CODEC for the whole list.
 */
package ralnolia.screen.network;

import ralnolia.screen.ScreenMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Informa al servidor qué vídeos ya tiene el cliente en sus cachés, con el
 * tamaño de cada archivo.
 */
public record VideoCacheReportPayload(List<CachedVideoEntry> entries) implements CustomPacketPayload {
    public static final Identifier CACHE_REPORT_ID = ScreenMod.id("cache_report");
    public static final CustomPacketPayload.Type<VideoCacheReportPayload> TYPE =
            new CustomPacketPayload.Type<>(CACHE_REPORT_ID);

    /**
     * Each entry is a UTF-8 name of at most 260 characters followed by the size as a
     * variable-length long, so small sizes take only a few bytes.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, CachedVideoEntry> ENTRY_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(260),
                    CachedVideoEntry::fileName,
                    ByteBufCodecs.VAR_LONG,
                    CachedVideoEntry::size,
                    CachedVideoEntry::new
            );

    /**
     * The collection codec writes a VarInt count before the entries and rebuilds them into a fresh
     * ArrayList when decoding. An empty report is just the count 0.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VideoCacheReportPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.collection(ArrayList::new, ENTRY_CODEC),
                    VideoCacheReportPayload::entries,
                    VideoCacheReportPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
