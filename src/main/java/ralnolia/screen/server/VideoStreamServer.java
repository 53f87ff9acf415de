/*
 * Streams one video file to a player from a virtual thread, reading it in 32 KiB chunks and
 * sending nothing itself from that thread. Each send is handed to the server thread with execute:
 * first a start payload with the size, then indexed chunks, then an end payload followed by the
 * completion callback. Sends are skipped for a player who has disconnected. Files above 200 MiB
 * are not sent at all, and the callback runs immediately.
 */
package ralnolia.screen.server;

import ralnolia.screen.Main;
import ralnolia.screen.network.VideoStreamChunkPayload;
import ralnolia.screen.network.VideoStreamEndPayload;
import ralnolia.screen.network.VideoStreamStartPayload;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class VideoStreamServer {
    /**
     * 32768 bytes; one payload per read, so a 100000-byte file read fully gives chunks 0 to 3, the
     * last holding 1696 bytes.
     */
    private static final int CHUNK_SIZE = 32 * 1024;
    private static final long MAX_FILE_SIZE = 200 * 1024 * 1024;

    private VideoStreamServer() {
    }

    /**
     * Each player gets an independent stream with an empty completion callback.
     */
    public static void streamToPlayers(Collection<ServerPlayer> players, Path videoPath, String fileName, boolean autoPlay) {
        for (ServerPlayer player : players) {
            streamToPlayer(player, videoPath, fileName, autoPlay, () -> {
            });
        }
    }

    public static void streamToPlayer(ServerPlayer player, Path videoPath, String fileName, boolean autoPlay, Runnable onComplete) {
        // The blocking file reads stay off the server thread; only the send tasks run there.
        Thread.startVirtualThread(() -> sendVideo(player, videoPath, fileName, autoPlay, onComplete));
    }

    private static void sendVideo(ServerPlayer player, Path videoPath, String fileName, boolean autoPlay, Runnable onComplete) {
        MinecraftServer server = player.level().getServer();
        try {
            long size = Files.size(videoPath);
            if (size > MAX_FILE_SIZE) {
                Main.LOGGER.warn("Video demasiado grande para enviar ({} bytes): {}", size, fileName);
                // Completes without sending, so the caller's active-transfer entry is cleared and
                // the next video follows; an IOException or a disconnect skips onComplete.
                server.execute(onComplete);
                return;
            }

            // Queued before any chunk task, so the client learns the size first.
            server.execute(() -> {
                if (!player.hasDisconnected()) {
                    ServerPlayNetworking.send(player, new VideoStreamStartPayload(fileName, size));
                }
            });

            try (InputStream input = Files.newInputStream(videoPath)) {
                byte[] buffer = new byte[CHUNK_SIZE];
                int chunkIndex = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Stops reading once the player leaves, so neither the end payload nor
                    // onComplete is queued.
                    if (player.hasDisconnected()) {
                        return;
                    }

                    // A copy is required because the buffer is overwritten by the next read while
                    // this send is still queued; copyOf trims a short final read.
                    byte[] chunk = read == buffer.length ? buffer.clone() : Arrays.copyOf(buffer, read);
                    // A per-iteration local, since the lambda cannot capture the changing counter.
                    int index = chunkIndex++;

                    server.execute(() -> {
                        if (!player.hasDisconnected()) {
                            ServerPlayNetworking.send(player, new VideoStreamChunkPayload(fileName, index, chunk));
                        }
                    });
                }
            }

            server.execute(() -> {
                if (!player.hasDisconnected()) {
                    ServerPlayNetworking.send(player, new VideoStreamEndPayload(fileName, autoPlay));
                }
                // Runs after the end send has been attempted, even if the player left after the
                // last chunk was read.
                onComplete.run();
            });
        } catch (IOException exception) {
            Main.LOGGER.error("No se pudo enviar el video {} a {}", fileName, player.getGameProfile().name(), exception);
        }
    }
}
