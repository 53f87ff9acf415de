package ralnolia.screen.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * Registro centralizado de todos los canales de red usados por Screen.
 */
public final class VideoNetworking {
    private VideoNetworking() {
    }

    public static void registerPayloads() {
        // Every payload must be registered in its direction before it is sent or received, or
        // networking rejects the type.
        PayloadTypeRegistry.serverboundPlay()
                .register(VideoCacheReportPayload.TYPE, VideoCacheReportPayload.CODEC);

        PayloadTypeRegistry.clientboundPlay()
                .register(PlayVideoPayload.TYPE, PlayVideoPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay()
                .register(StopVideoPayload.TYPE, StopVideoPayload.CODEC);

        // Compatibilidad con el plugin de Spigot.
        PayloadTypeRegistry.clientboundPlay()
                .register(SpigotPlayPayload.TYPE, SpigotPlayPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay()
                .register(SpigotStopPayload.TYPE, SpigotStopPayload.CODEC);

        // Streaming de archivos de vídeo.
        PayloadTypeRegistry.clientboundPlay()
                .register(VideoStreamStartPayload.TYPE, VideoStreamStartPayload.CODEC);
        // Los fragmentos de vídeo son grandes; se registran con un tamaño máximo ampliado.
        PayloadTypeRegistry.clientboundPlay()
                .registerLarge(
                        VideoStreamChunkPayload.TYPE,
                        VideoStreamChunkPayload.CODEC,
                        VideoStreamChunkPayload.MAX_CHUNK_SIZE + 512
                );
        PayloadTypeRegistry.clientboundPlay()
                .register(VideoStreamEndPayload.TYPE, VideoStreamEndPayload.CODEC);
    }
}
