package ralnolia.screen;

import static org.junit.jupiter.api.Assertions.fail;

import ralnolia.screen.client.video.VideoPlaybackManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import standin.Game;

/**
 * Starts the stand-in game with the mod in a test's game directory and reads the chat it prints.
 */
final class TestGame {
    /**
     * Chat is never cleared; it accumulates for the whole run, and run slices off only what one
     * line added.
     */
    private static final ByteArrayOutputStream CHAT = new ByteArrayOutputStream();
    static Game game;

    private TestGame() {
    }

    static void start(Path gameDir) throws Exception {
        game = Game.start(gameDir, "Tester", new PrintStream(CHAT, true, StandardCharsets.UTF_8));
    }

    /** Disconnects the player and cancels the client's transfers, so the game writes no more files. */
    static void quit() {
        game.quit();
        // Runs after the disconnect, so no transfer started by the disconnect is left writing.
        onClient(VideoPlaybackManager::stop);
    }

    /** Handles a console line and returns the chat lines that it printed. */
    static List<String> run(String line) throws IOException {
        int before = CHAT.size();
        game.handle(line);
        return CHAT.toString(StandardCharsets.UTF_8).substring(before).lines().toList();
    }

    static String chat() {
        return CHAT.toString(StandardCharsets.UTF_8);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds. fail throws, which ends the loop.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
        }
    }

    static void onClient(Runnable task) {
        // Runs the task on the client thread and blocks until it is done. join rethrows a failed
        // assertion wrapped in a CompletionException.
        CompletableFuture.runAsync(task, Minecraft.getInstance()::execute).join();
    }

    /** The ARGB colour at the centre of the GUI as last rendered. */
    static int centre() {
        return game.frame().getPixel(game.frame().guiWidth() / 2, game.frame().guiHeight() / 2);
    }

    /** Records a video of one colour at 25 frames per second, with silence on the given number of audio channels. */
    static Path makeVideo(Path file, int width, int height, int frames, int audioChannels, int rgb) throws Exception {
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file.toFile(), width, height, audioChannels)) {
            recorder.setFrameRate(25);
            recorder.setSampleRate(48000);
            recorder.start();
            // Three bytes per pixel in BGR24 order, so rgb's low byte (blue) goes first. For
            // example, 0xFF0000 is written as 0, 0, 255.
            Frame frame = new Frame(width, height, Frame.DEPTH_UBYTE, 3);
            ByteBuffer pixels = (ByteBuffer) frame.image[0];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = y * frame.imageStride + x * 3;
                    pixels.put(index, (byte) rgb).put(index + 1, (byte) (rgb >> 8)).put(index + 2, (byte) (rgb >> 16));
                }
            }
            for (int i = 0; i < frames; i++) {
                recorder.record(frame, avutil.AV_PIX_FMT_BGR24);
                if (audioChannels > 0) {
                    // 1920 samples per channel is 48000 / 25, one video frame's worth of silence.
                    recorder.recordSamples(48000, audioChannels, ShortBuffer.wrap(new short[1920 * audioChannels]));
                }
            }
        }
        return file;
    }
}
