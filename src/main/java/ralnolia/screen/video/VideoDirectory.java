package ralnolia.screen.video;

import ralnolia.screen.Main;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Locates the server's videos folder in the game directory and the client's cache inside it.
 */
public final class VideoDirectory {
    /**
     * Extensions of the containers that the FFmpeg player decodes, in lower case.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of("mp4", "m4v", "webm", "mkv", "mov", "avi");

    private VideoDirectory() {
    }

    /**
     * Creates the folder when it is missing, so the server always has a place for its videos.
     */
    public static Path getVideosFolder() {
        Path folder = FabricLoader.getInstance().getGameDir().resolve("videos");
        try {
            Files.createDirectories(folder);
        } catch (IOException exception) {
            Main.LOGGER.warn("No se pudo crear la carpeta de videos {}", folder, exception);
        }
        return folder;
    }

    public static Path getCacheFolder() {
        return getVideosFolder().resolve("cache");
    }

    /**
     * Does not check that the result stays inside the cache; callers reject names that escape it.
     */
    public static Path getCacheFile(String name) {
        return getCacheFolder().resolve(name);
    }

    public static boolean isSupportedVideo(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // The dot > 0 check rejects names without a dot, such as "mp4", and names that only begin
        // with one, such as ".mp4". Lower-casing with Locale.ROOT lets "a.MoV" match.
        return dot > 0 && SUPPORTED_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * Lists only regular files directly in the folder, so the cache folder is never listed.
     */
    public static List<String> listVideos() {
        try (Stream<Path> files = Files.list(getVideosFolder())) {
            return files.filter(Files::isRegularFile)
                    .filter(VideoDirectory::isSupportedVideo)
                    .map(path -> path.getFileName().toString())
                    .sorted()
                    .toList();
        } catch (IOException exception) {
            // A folder that cannot be read lists as empty instead of failing the command.
            return List.of();
        }
    }

    /**
     * Trims the typed name and removes one pair of surrounding quotes.
     */
    public static String normalizeVideoName(String name) {
        String trimmed = name.trim();
        // Only a matching pair of the same quote is removed, so a lone quote stays. The inner text
        // is trimmed again, so "\" a \"" gives "a".
        if (trimmed.length() >= 2 && (trimmed.startsWith("\"") && trimmed.endsWith("\"")
                || trimmed.startsWith("'") && trimmed.endsWith("'"))) {
            return trimmed.substring(1, trimmed.length() - 1).trim();
        }
        return trimmed;
    }

    /**
     * Only names that listVideos gives can match, so the result never lies outside the folder.
     */
    public static Optional<Path> resolveVideo(String name) {
        List<String> videos = listVideos();
        // An exact name wins. Otherwise the first case-insensitive match wins in sorted order, so
        // of "A.mp4" and "a.mp4" the upper-case one is picked for "a.MP4".
        Optional<String> match = videos.contains(name)
                ? Optional.of(name)
                : videos.stream().filter(video -> video.equalsIgnoreCase(name)).findFirst();
        return match.map(getVideosFolder()::resolve);
    }
}
