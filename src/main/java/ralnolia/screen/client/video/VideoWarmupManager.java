package ralnolia.screen.client.video;

import ralnolia.screen.Main;
import ralnolia.screen.video.VideoDirectory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bytedeco.javacv.FFmpegFrameGrabber;

/**
 * Abre en segundo plano el vídeo en caché y decodifica un frame para
 * precalentar el decodificador.
 */
public final class VideoWarmupManager {
    /**
     * Names whose warmup is queued, running or done; a name leaves the set again when its file is
     * missing or decoding fails, so a later call can retry.
     */
    private static final Set<String> WARMED = ConcurrentHashMap.newKeySet();

    private VideoWarmupManager() {
    }

    /** Una vez por fileName, salvo que falle o se llame a clear(). */
    public static void warmup(String fileName) {
        // add() is atomic, so when several threads race on the same name only one starts a warmup
        // thread.
        if (!WARMED.add(fileName)) {
            return;
        }
        // Runs on a virtual thread so the file checks and FFmpeg decoding never block the caller.
        Thread.startVirtualThread(() -> {
            Path videoFile = VideoDirectory.getCacheFile(fileName);
            // The file may not be cached yet; dropping the mark lets a call after the download try
            // again.
            if (!Files.isRegularFile(videoFile)) {
                WARMED.remove(fileName);
                return;
            }
            try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videoFile.toFile())) {
                VideoFrameConverter.configureGrabber(grabber);
                grabber.start();
                // A single grab is enough to open the decoder; the frame itself is discarded.
                grabber.grab();
                grabber.stop();
            } catch (Exception exception) {
                // Clearing the mark on failure means the next call retries instead of skipping the
                // file for good.
                WARMED.remove(fileName);
                Main.LOGGER.debug("No se pudo precalentar el decodificador de {}", fileName, exception);
            }
        });
    }

    public static void clear() {
        WARMED.clear();
    }
}
