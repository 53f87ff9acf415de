/*
 * Lists the supported video files in the local cache folder and sends their names and sizes to the
 * server in one report packet, which the client does after joining a server.
 */
package ralnolia.screen.client.video;

import ralnolia.screen.network.CachedVideoEntry;
import ralnolia.screen.network.VideoCacheReportPayload;
import ralnolia.screen.video.VideoDirectory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class VideoCacheReporter {
    private VideoCacheReporter() {
    }

    public static void sendReport() {
        // A server that cannot receive the report packet gets nothing, and the folder is not
        // scanned.
        if (!ClientPlayNetworking.canSend(VideoCacheReportPayload.TYPE)) {
            return;
        }

        List<CachedVideoEntry> entries = new ArrayList<>();
        Path cacheFolder = VideoDirectory.getCacheFolder();

        // If the folder cannot be listed, the report is still sent, just empty.
        try (Stream<Path> stream = Files.list(cacheFolder)) {
            stream.filter(Files::isRegularFile)
                    .filter(VideoDirectory::isSupportedVideo)
                    .forEach(path -> {
                        // A file whose size cannot be read is left out instead of aborting the
                        // whole listing.
                        try {
                            entries.add(new CachedVideoEntry(
                                    path.getFileName().toString(),
                                    Files.size(path)));
                        } catch (IOException ignored) {
                        }
                    });
        } catch (IOException ignored) {
        }

        ClientPlayNetworking.send(new VideoCacheReportPayload(entries));
    }
}
