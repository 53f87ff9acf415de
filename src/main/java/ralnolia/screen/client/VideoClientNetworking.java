/*
 * Binds each video packet type to its client-side handler. Stream start, chunk and end packets
 * drive VideoStreamReceiver, which writes the file into the cache, while both play packet types
 * and both stop packet types drive VideoPlaybackManager. Every handler that acts hands its work to
 * the client executor, so the static receiver and playback state are only touched by queued client
 * tasks.
 */
package ralnolia.screen.client;

import ralnolia.screen.client.video.VideoPlaybackManager;
import ralnolia.screen.client.video.VideoStreamReceiver;
import ralnolia.screen.network.PlayVideoPayload;
import ralnolia.screen.network.SpigotPlayPayload;
import ralnolia.screen.network.SpigotStopPayload;
import ralnolia.screen.network.StopVideoPayload;
import ralnolia.screen.network.VideoStreamChunkPayload;
import ralnolia.screen.network.VideoStreamEndPayload;
import ralnolia.screen.network.VideoStreamStartPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class VideoClientNetworking {
    private VideoClientNetworking() {
    }

    public static void registerReceivers() {
        ClientPlayNetworking.registerGlobalReceiver(VideoStreamStartPayload.TYPE, (payload, context) ->
                context.client().execute(() -> VideoStreamReceiver.begin(payload.fileName(), payload.totalBytes())));

        // Chunks are appended in the order they arrive; the chunk index is only passed along for
        // error logging.
        ClientPlayNetworking.registerGlobalReceiver(VideoStreamChunkPayload.TYPE, (payload, context) ->
                context.client().execute(() -> VideoStreamReceiver.writeChunk(
                        payload.fileName(),
                        payload.chunkIndex(),
                        payload.data())));

        // autoPlay decides between starting playback at once and only warming the cached file up.
        ClientPlayNetworking.registerGlobalReceiver(VideoStreamEndPayload.TYPE, (payload, context) ->
                context.client().execute(() -> VideoStreamReceiver.finish(
                        payload.fileName(),
                        payload.autoPlay())));

        ClientPlayNetworking.registerGlobalReceiver(PlayVideoPayload.TYPE, (payload, context) ->
                context.client().execute(() -> VideoPlaybackManager.playCachedOrNotify(payload.videoName())));

        ClientPlayNetworking.registerGlobalReceiver(StopVideoPayload.TYPE, (payload, context) ->
                context.client().execute(VideoPlaybackManager::stop));

        ClientPlayNetworking.registerGlobalReceiver(SpigotPlayPayload.TYPE, (payload, context) -> {
            // A play packet with an empty name is dropped here, before anything is queued, unlike
            // PlayVideoPayload, which has no such check.
            if (payload.videoName().isEmpty()) {
                return;
            }
            context.client().execute(() -> VideoPlaybackManager.playCachedOrNotify(payload.videoName()));
        });

        ClientPlayNetworking.registerGlobalReceiver(SpigotStopPayload.TYPE, (payload, context) ->
                context.client().execute(VideoPlaybackManager::stop));
    }
}
