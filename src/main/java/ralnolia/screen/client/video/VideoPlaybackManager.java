/*
 * Keeps the single active VideoPlayer and switches it: starting a video stops the previous one,
 * stopping also cancels open downloads, and a player whose decoder thread has ended is dropped
 * when it reports back. The HUD reads the current player every frame.
 */
package ralnolia.screen.client.video;

import ralnolia.screen.video.VideoDirectory;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class VideoPlaybackManager {
    private static VideoPlayer currentPlayer;

    private VideoPlaybackManager() {
    }

    public static void playPath(Path videoPath) {
        stop();
        currentPlayer = new VideoPlayer();
        currentPlayer.play(videoPath);
    }

    public static void playCachedOrNotify(String videoName) {
        Path cacheFile = VideoDirectory.getCacheFile(videoName);
        Path base = VideoDirectory.getCacheFolder().toAbsolutePath().normalize();
        Path target = cacheFile.toAbsolutePath().normalize();
        // Rejects names that normalize to the cache folder itself or to a path outside it, such as
        // one climbing out with '..'.
        if (target.equals(base) || !target.startsWith(base)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();

        // A video not yet in the cache is not played; the local player is told it is waiting for
        // the stream.
        if (!Files.isRegularFile(cacheFile)) {
            if (minecraft.player != null) {
                minecraft.player.sendSystemMessage(Component.translatable(
                        "command.screen.video.waiting_stream", videoName));
            }
            return;
        }

        playPath(cacheFile);
    }

    public static void stop() {
        VideoStreamReceiver.cancelAll();
        if (currentPlayer != null) {
            currentPlayer.stop();
            currentPlayer = null;
        }
    }

    public static void closeIfFinished() {
        if (currentPlayer != null && !currentPlayer.isPlaying()) {
            currentPlayer = null;
        }
    }

    public static VideoPlayer getCurrentPlayer() {
        return currentPlayer;
    }
}
