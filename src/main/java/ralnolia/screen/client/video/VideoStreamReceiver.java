/*
 * Writes videos streamed from the server into the cache folder. A start packet opens a session per
 * file name, chunks are appended to it, and the end packet closes it, checks the byte count and
 * then plays or warms up the file. Sessions live in a static map touched only from client tasks,
 * and cancelling a live session deletes its partial file.
 */
package ralnolia.screen.client.video;

import ralnolia.screen.Main;
import ralnolia.screen.video.VideoDirectory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public final class VideoStreamReceiver {
    private static final Map<String, TransferSession> ACTIVE = new HashMap<>();

    private VideoStreamReceiver() {
    }

    public static void begin(String fileName, long totalBytes) {
        // A new start for the same name first ends the earlier session, deleting its partial
        // download.
        cancel(fileName);

        try {
            Path cacheFile = VideoDirectory.getCacheFile(fileName);
            // Names that would write outside the cache folder are refused, and no session is
            // created.
            if (!isInsideCacheFolder(cacheFile)) {
                Main.LOGGER.warn("Nombre de video no valido para la cache: {}", fileName);
                return;
            }
            Files.createDirectories(cacheFile.getParent());

            // A cached file of the expected size is reused instead of being downloaded again
            if (Files.isRegularFile(cacheFile) && Files.size(cacheFile) == totalBytes) {
                // For such a session later chunks are ignored and finish uses the existing file.
                ACTIVE.put(fileName, TransferSession.cached(totalBytes, cacheFile));
                return;
            }

            // TRUNCATE_EXISTING clears a stale file of a different size before the new data is
            // written.
            OutputStream output = Files.newOutputStream(cacheFile,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);

            ACTIVE.put(fileName, new TransferSession(totalBytes, cacheFile, output));
        } catch (IOException exception) {
            // With no session stored, this transfer's chunks and end packet are ignored.
            Main.LOGGER.error("No se pudo preparar la cache para el video {}", fileName, exception);
        }
    }

    public static void writeChunk(String fileName, int chunkIndex, byte[] data) {
        TransferSession session = ACTIVE.get(fileName);
        if (session == null || session.cached) {
            return;
        }

        try {
            session.output.write(data);
            session.receivedBytes += data.length;
        } catch (IOException exception) {
            Main.LOGGER.error("Error escribiendo chunk {} del video {}", chunkIndex, fileName, exception);
            // The failed transfer is cancelled, so its partial file is deleted and its end packet
            // finds no session.
            cancel(fileName);
        }
    }

    public static void finish(String fileName, boolean autoPlay) {
        // Removed before any check, so the session ends whatever the outcome below.
        TransferSession session = ACTIVE.remove(fileName);
        if (session == null) {
            return;
        }

        try {
            if (!session.cached) {
                session.output.close();
                // Checked only when a size was announced; e.g. 900 of 1000 bytes logs a warning
                // and returns without playing or warming up.
                if (session.totalBytes > 0 && session.receivedBytes != session.totalBytes) {
                    Main.LOGGER.warn("Video {} incompleto ({}/{} bytes)",
                            fileName, session.receivedBytes, session.totalBytes);
                    return;
                }
            }

            if (autoPlay) {
                VideoPlaybackManager.playPath(session.cacheFile);
            } else {
                VideoWarmupManager.warmup(fileName);
            }
        } catch (IOException exception) {
            Main.LOGGER.error("No se pudo finalizar la descarga del video {}", fileName, exception);
        }
    }

    public static void cancel(String fileName) {
        TransferSession session = ACTIVE.remove(fileName);
        // A cached session owns no stream and its file is a complete earlier copy, so it is only
        // dropped from the map.
        if (session == null || session.cached) {
            return;
        }

        try {
            session.output.close();
        } catch (IOException exception) {
            Main.LOGGER.warn("No se pudo cerrar la descarga parcial de {}", fileName, exception);
        }

        try {
            Files.deleteIfExists(session.cacheFile);
        } catch (IOException exception) {
            Main.LOGGER.warn("No se pudo borrar la cache parcial de {}", fileName, exception);
        }
    }

    public static void cancelAll() {
        // The keys are copied first because cancel removes entries from the map while it is being
        // walked.
        for (String fileName : ACTIVE.keySet().toArray(String[]::new)) {
            cancel(fileName);
        }
    }

    private static boolean isInsideCacheFolder(Path file) {
        Path base = VideoDirectory.getCacheFolder().toAbsolutePath().normalize();
        Path target = file.toAbsolutePath().normalize();
        // Both paths are made absolute and normalized before comparing, so '..' segments cannot
        // pass the prefix check; the folder itself is rejected too.
        return !target.equals(base) && target.startsWith(base);
    }

    private static final class TransferSession {
        private final long totalBytes;
        private final Path cacheFile;
        private final OutputStream output;
        private final boolean cached;
        private long receivedBytes;

        private TransferSession(long totalBytes, Path cacheFile, OutputStream output) {
            this.totalBytes = totalBytes;
            this.cacheFile = cacheFile;
            this.output = output;
            this.cached = false;
        }

        /**
         * A session for a file already on disk: no stream, and receivedBytes already equals
         * totalBytes.
         */
        private static TransferSession cached(long totalBytes, Path cacheFile) {
            return new TransferSession(totalBytes, cacheFile, null, true);
        }

        private TransferSession(long totalBytes, Path cacheFile, OutputStream output, boolean cached) {
            this.totalBytes = totalBytes;
            this.cacheFile = cacheFile;
            this.output = output;
            this.cached = cached;
            if (cached) {
                this.receivedBytes = totalBytes;
            }
        }
    }
}
