/*
 * Drives the /video commands through the game's console and checks the chat lines each one prints,
 * and calls VideoDirectory directly for listing and name lookup. All tests share one game
 * directory set up once in start, holding two real videos, a text file and a file inside the cache
 * folder, so each test relies on the folder holding exactly those two videos when it runs.
 */
package ralnolia.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ralnolia.screen.TestGame.run;

import ralnolia.screen.video.VideoDirectory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/**
 * The /video commands, typed in the stand-in game as a player with the mod loaded.
 */
class VideoCommandTest {
    @TempDir
    static Path gameDir;
    static Path videos;

    @BeforeAll
    static void start() throws Exception {
        videos = gameDir.resolve("videos");
        Files.createDirectories(videos.resolve("cache"));
        TestGame.makeVideo(videos.resolve("Clip One.mp4"), 32, 32, 2, 0, 0x00FF00);
        TestGame.makeVideo(videos.resolve("b.webm"), 32, 32, 2, 0, 0x00FF00);
        // Neither this text file nor the file in cache may ever be listed or resolved; the cached
        // file holds text, not a video.
        Files.writeString(videos.resolve("notes.txt"), "not a video");
        Files.writeString(videos.resolve("cache/cached.mp4"), "cached");
        TestGame.start(gameDir);
    }

    @AfterAll
    static void quit() {
        TestGame.quit();
    }

    @Test
    void listNamesTheFolderAndEachVideo(@TempDir Path emptyGameDir) throws Exception {
        // The count is 2, and the order is plain String order: 'C' (67) sorts before 'b' (98).
        assertEquals(List.of("Videos en " + videos + " (2):", " - Clip One.mp4", " - b.webm"), run("/video list"));

        // getVideosFolder reads the game directory on each call, so switching it makes the command
        // create and list an empty folder; finally restores it for the other tests.
        FabricLoader.getInstance().setGameDir(emptyGameDir);
        try {
            assertEquals(List.of("No hay videos en " + emptyGameDir.resolve("videos")), run("/video list"));
        } finally {
            FabricLoader.getInstance().setGameDir(gameDir);
        }
    }

    @Test
    void playFindsTheVideoInAnyCaseOrQuoted() throws Exception {
        // The extra spaces, the quotes and the case all have to be undone, and the reply uses the
        // file's own spelling.
        assertEquals(List.of("Reproduciendo Clip One.mp4 para 1 jugador(es)"), run("/video play @a  \"clip one.MP4\" "));
    }

    @Test
    void playSaysWhatIsMissing() throws Exception {
        assertEquals(List.of("[error] No se encontro el video nothing en " + videos), run("/video play @a 'nothing'"));
        assertEquals(List.of("[error] No se encontro ningun jugador"), run("/video play nobody b.webm"));
        assertEquals(List.of("[error] Falta el nombre del video: /video play <objetivo> <nombre>"), run("/video play @a"));
    }

    @Test
    void playCompletesNamesFromTheFolderAsItIsNow() throws Exception {
        // Only the name matters for completion; the upper-case extension still counts because
        // isSupportedVideo lowercases it, and the file is deleted so the list test still sees two
        // videos.
        Files.writeString(videos.resolve("clap.MKV"), "added after the start");
        assertEquals(List.of("Completions: Clip One.mp4, clap.MKV"), run("/video play @a cl\t"));
        Files.delete(videos.resolve("clap.MKV"));
    }

    @Test
    void stopCountsThePlayers() throws Exception {
        assertEquals(List.of("Video detenido para 1 jugador(es)"), run("/video stop"));
        assertEquals(List.of("Video detenido para 1 jugador(es)"), run("/video stop @a"));
    }

    @Test
    void onlyVideosDirectlyInTheFolderResolve() {
        assertEquals(List.of("Clip One.mp4", "b.webm"), VideoDirectory.listVideos());
        assertEquals(Optional.of(videos.resolve("b.webm")), VideoDirectory.resolveVideo("B.WEBM"));
        assertEquals(Optional.empty(), VideoDirectory.resolveVideo("cache/cached.mp4"));
        // Both names point at real files, but resolveVideo only accepts names that listVideos
        // gives.
        assertEquals(Optional.empty(), VideoDirectory.resolveVideo("../videos/b.webm"));
        assertEquals(Optional.empty(), VideoDirectory.resolveVideo("notes.txt"));
        assertTrue(VideoDirectory.isSupportedVideo(Path.of("a.MoV")));
        // No dot gives lastIndexOf -1, which fails the dot > 0 test.
        assertFalse(VideoDirectory.isSupportedVideo(Path.of("mp4")));
    }

    @Test
    void dataGenerationRunsTheModsGenerator() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Swapping System.out captures what the data generator prints; finally restores the
        // console even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Game.main(new String[] {"--datagen", "--gameDir", gameDir.toString()});
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString().contains("1 pack(s)"), printed::toString);
    }
}
