/*
 * Tracks, per player UUID, which videos the client already holds and feeds missing ones to
 * VideoStreamServer one at a time. Cache reports and finished transfers fill the ready set.
 * scheduleMissingVideos then starts the next queued video as a preload without autoplay. A play
 * request for a ready video is sent at once; during another transfer it is recorded as a pending
 * play and its file is moved to the front of the queue. Transfer completions arrive through the
 * server's execute queue, and the cache report handler is moved there too.
 */
package ralnolia.screen.server;

import ralnolia.screen.Main;
import ralnolia.screen.network.CachedVideoEntry;
import ralnolia.screen.network.PlayVideoPayload;
import ralnolia.screen.network.VideoCacheReportPayload;
import ralnolia.screen.video.VideoDirectory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

public final class VideoPreloadManager {
    /**
     * File names the client is known to hold, either because a reported cache entry matched the
     * server file's size or because a transfer finished.
     */
    private static final Map<UUID, Set<String>> READY = new ConcurrentHashMap<>();
    /**
     * Videos waiting to be streamed; the front task is taken next by scheduleMissingVideos.
     */
    private static final Map<UUID, Deque<PreloadTask>> QUEUES = new ConcurrentHashMap<>();
    /**
     * At most one transfer per player; while an entry exists no other preload or play stream is
     * started.
     */
    private static final Map<UUID, ActiveTransfer> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Holds at most one file name per player; a newer play request overwrites it, and the video is
     * played when its own transfer finishes.
     */
    private static final Map<UUID, String> PENDING_PLAY = new ConcurrentHashMap<>();

    private VideoPreloadManager() {
    }

    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            UUID playerId = handler.getPlayer().getUUID();
            // putIfAbsent keeps a set that readyFor may already have created lazily.
            READY.putIfAbsent(playerId, ConcurrentHashMap.newKeySet());
            QUEUES.putIfAbsent(playerId, new ArrayDeque<>());
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID playerId = handler.getPlayer().getUUID();
            READY.remove(playerId);
            QUEUES.remove(playerId);
            ACTIVE.remove(playerId);
            PENDING_PLAY.remove(playerId);
        });

        ServerPlayNetworking.registerGlobalReceiver(
                VideoCacheReportPayload.TYPE,
                (payload, context) -> {
                    ServerPlayer player = context.player();
                    // Moves handling onto the server thread, where transfer completions also run,
                    // so the maps and queues are changed from one place.
                    context.server().execute(() -> handleCacheReport(player, payload.entries()));
                }
        );
    }

    /**
     * Entries are validated before scheduling so that a refill of the queue skips videos the
     * report just proved cached.
     */
    public static void handleCacheReport(ServerPlayer player, List<CachedVideoEntry> entries) {
        Set<String> ready = readyFor(player);
        for (CachedVideoEntry entry : entries) {
            markReadyIfValid(player, entry.fileName(), entry.size(), ready);
        }
        scheduleMissingVideos(player);
    }

    public static boolean isReady(ServerPlayer player, String fileName) {
        return readyFor(player).contains(fileName);
    }

    public static void playForPlayer(ServerPlayer player, Path videoPath, String fileName) {
        if (!ServerPlayNetworking.canSend(player, PlayVideoPayload.TYPE)) {
            return;
        }

        if (isReady(player, fileName)) {
            ServerPlayNetworking.send(player, new PlayVideoPayload(fileName));
            return;
        }

        // The video is already being transferred: play it once the transfer finishes.
        ActiveTransfer active = ACTIVE.get(player.getUUID());
        // Without this check a second play request would start a duplicate stream of the file
        // already in flight, or a parallel one of another file, which instead is streamed next.
        if (active != null) {
            PENDING_PLAY.put(player.getUUID(), fileName);
            // Example: queue [a, b], x in flight, request b gives queue [b, a] and pending b; when
            // x ends the pending entry does not match, b streams next, and its completion sends
            // the play.
            if (!active.fileName().equals(fileName)) {
                Deque<PreloadTask> queue = QUEUES.computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>());
                queue.removeIf(task -> task.fileName().equals(fileName));
                queue.addFirst(new PreloadTask(videoPath, fileName));
            }
            return;
        }

        // Nothing in flight, so the stream starts with autoPlay true and the end payload carries
        // the flag; no pending entry is recorded on this path.
        streamToPlayer(player, videoPath, fileName, true);
    }

    public static void streamToPlayer(ServerPlayer player, Path videoPath, String fileName, boolean autoPlay) {
        // Recorded before the stream thread starts, so a request or schedule arriving meanwhile
        // sees the transfer as active.
        ACTIVE.put(player.getUUID(), new ActiveTransfer(fileName, autoPlay));
        VideoStreamServer.streamToPlayer(player, videoPath, fileName, autoPlay, () -> {
            ACTIVE.remove(player.getUUID());
            // Marked ready before scheduling so the refill does not queue this file again.
            readyFor(player).add(fileName);

            // The entry is removed only if it names this file; a pending play recorded for a
            // different file waits for that file's transfer.
            boolean pendingPlay = PENDING_PLAY.remove(player.getUUID(), fileName);
            if (pendingPlay && ServerPlayNetworking.canSend(player, PlayVideoPayload.TYPE)) {
                ServerPlayNetworking.send(player, new PlayVideoPayload(fileName));
            }

            scheduleMissingVideos(player);
        });
    }

    private static void scheduleMissingVideos(ServerPlayer player) {
        if (ACTIVE.containsKey(player.getUUID())) {
            return;
        }

        // Refill the queue with every video the player does not have cached yet.
        Deque<PreloadTask> queue = QUEUES.computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>());
        // Refills only an empty queue, so a file moved to the front by a play request keeps its
        // place; order follows VideoDirectory.listVideos.
        if (queue.isEmpty()) {
            for (String videoName : VideoDirectory.listVideos()) {
                if (!isReady(player, videoName)) {
                    VideoDirectory.resolveVideo(videoName)
                            .ifPresent(path -> queue.addLast(new PreloadTask(path, path.getFileName().toString())));
                }
            }
        }

        PreloadTask next = queue.pollFirst();
        // Null means nothing is missing; with no active entry, nothing more happens until another
        // report or play request.
        if (next == null) {
            return;
        }

        Main.LOGGER.debug("Precargando {} para {}", next.fileName(), player.getGameProfile().name());
        streamToPlayer(player, next.path(), next.fileName(), false);
    }

    private static void markReadyIfValid(ServerPlayer player, String fileName, long size, Set<String> ready) {
        Optional<Path> videoPath = VideoDirectory.resolveVideo(fileName);
        if (videoPath.isEmpty()) {
            return;
        }

        try {
            // Example: the client reports 1048576 bytes and the server file is 1048576 bytes, so
            // the name counts as cached; any other size leaves it missing.
            if (Files.size(videoPath.get()) == size) {
                // Stores the resolved file name, the same form the preload queue uses.
                ready.add(videoPath.get().getFileName().toString());
            }
        } catch (IOException exception) {
            Main.LOGGER.warn("No se pudo validar la cache de {} para {}", fileName, player.getGameProfile().name(), exception);
        }
    }

    /**
     * Created on demand so lookups work even when no join event set up the player.
     */
    private static Set<String> readyFor(ServerPlayer player) {
        return READY.computeIfAbsent(player.getUUID(), ignored -> ConcurrentHashMap.newKeySet());
    }

    private record PreloadTask(Path path, String fileName) {
    }

    private record ActiveTransfer(String fileName, boolean autoPlay) {
    }
}
