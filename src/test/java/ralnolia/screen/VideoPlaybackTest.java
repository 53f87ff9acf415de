/*
 * Plays videos through VideoPlaybackManager on the client thread and reads back the rendered GUI
 * pixels and the audio lines, then checks VideoFrameConverter on hand-built frames and on a
 * recorded video with alpha. The two videos are recorded once into the cache folder before the
 * game starts and are shared by the tests.
 */
package ralnolia.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ralnolia.screen.TestGame.centre;
import static ralnolia.screen.TestGame.onClient;
import static ralnolia.screen.TestGame.waitFor;

import ralnolia.screen.client.video.VideoFrameConverter;
import ralnolia.screen.client.video.VideoFrameConverter.ConvertedFrame;
import ralnolia.screen.client.video.VideoPlaybackManager;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Videos played on the HUD of the stand-in game, and the frame conversion under them.
 */
class VideoPlaybackTest {
    /**
     * The centre pixel reads this opaque black when no video is drawn.
     */
    private static final int BLACK = 0xFF000000;

    @TempDir
    static Path gameDir;
    static Path red;
    static Path blue;

    @BeforeAll
    static void start() throws Exception {
        Path cache = Files.createDirectories(gameDir.resolve("videos/cache"));
        // 25 frames at 25 per second is one second of stereo silence; blue's 300 frames make
        // twelve seconds with no audio.
        red = TestGame.makeVideo(cache.resolve("red.mp4"), 320, 180, 25, 2, 0xFF0000);
        blue = TestGame.makeVideo(cache.resolve("blue.webm"), 100, 200, 300, 0, 0x0000FF);
        TestGame.start(gameDir);
    }

    @AfterAll
    static void quit() {
        TestGame.quit();
    }

    @Test
    void playPathShowsTheFramesCentredUntilTheVideoEnds() throws Exception {
        // onClient runs the call on the client thread and waits for it.
        onClient(() -> VideoPlaybackManager.playPath(red));
        waitFor("a red frame", () -> isRed(centre()));
        // 320x180 scaled into 440x190 is drawn 338 by 190, from x = 71 to 408.
        assertTrue(isRed(TestGame.game.frame().getPixel(72, 135)));
        assertEquals(BLACK, TestGame.game.frame().getPixel(69, 135));
        // Passes once any source line of any mixer has played frames; the red video carries two
        // channels of silence.
        waitFor("sound on an audio line", () -> Arrays.stream(AudioSystem.getMixerInfo()).map(AudioSystem::getMixer)
                .flatMap(mixer -> Arrays.stream(mixer.getSourceLines()))
                .anyMatch(line -> ((DataLine) line).getLongFramePosition() > 0));
        // The one-second video ends by itself, dropping the player and clearing the screen.
        waitFor("the end", () -> VideoPlaybackManager.getCurrentPlayer() == null && centre() == BLACK);

        // No audio line of the stereo stand-in device matches mono sound, so this video plays silently.
        Path mono = TestGame.makeVideo(gameDir.resolve("videos/cache/mono.mp4"), 320, 180, 25, 1, 0xFF0000);
        onClient(() -> VideoPlaybackManager.playPath(mono));
        waitFor("a red frame without sound", () -> isRed(centre()));
    }

    @Test
    void aNewPlayReplacesTheOldOneAndStopClearsTheScreen() throws Exception {
        onClient(() -> VideoPlaybackManager.playPath(red));
        waitFor("a red frame", () -> isRed(centre()));
        onClient(() -> VideoPlaybackManager.playPath(blue));
        // Blue over 200 and red under 60; the green channel is not checked.
        waitFor("a blue frame", () -> (centre() & 0xFF) > 200 && (centre() >> 16 & 0xFF) < 60);
        // The stop goes through the command, not a direct call on the client.
        TestGame.run("/video stop");
        // The blue video would run for twelve seconds, longer than waitFor waits.
        waitFor("a clear screen", () -> VideoPlaybackManager.getCurrentPlayer() == null && centre() == BLACK);
    }

    @Test
    void convertReadsRowsByStrideAndKeepsAlphaOnlyWhenAsked() {
        // Four channels and a stride of 16 bytes: a row of two pixels needs only 8, so bytes 8 to
        // 15 are padding that convert must skip.
        Frame frame = new Frame(2, 2, Frame.DEPTH_UBYTE, 4, 16);
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        pixels.put(0, new byte[] {10, 20, 30, (byte) 255, 40, 50, 60, (byte) 128});
        pixels.put(16, new byte[] {70, 80, 90, (byte) 255, 1, 2, 3, (byte) 255});

        ConvertedFrame kept = VideoFrameConverter.convert(frame, 2, 2, true);
        // Bytes 10, 20, 30 give 0x0A, 0x14, 0x1E as R, G, B under alpha 255; the next pixel keeps
        // alpha 128, so the frame counts as transparent, and row 1 is read from offset 16.
        assertEquals(0xFF0A141E, kept.image().getPixel(0, 0));
        assertEquals(0x8028323C, kept.image().getPixel(1, 0));
        assertEquals(0xFF46505A, kept.image().getPixel(0, 1));
        assertTrue(kept.transparent());

        ConvertedFrame opaque = VideoFrameConverter.convert(frame, 2, 2, false);
        // With preferAlpha false the alpha byte 128 is replaced by 0xFF, so nothing is
        // transparent.
        assertEquals(0xFF28323C, opaque.image().getPixel(1, 0));
        assertFalse(opaque.transparent());

        frame.image = null;
        assertNull(VideoFrameConverter.convert(frame, 2, 2, true));
    }

    @Test
    void alphaIsFoundInTheSourceVideo() throws Exception {
        // A PNG-coded RGBA stream in a .mov should report an alpha pixel format, and the test
        // expects its frame to come out transparent.
        Path withAlpha = gameDir.resolve("alpha.mov");
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(withAlpha.toFile(), 8, 8, 0)) {
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_PNG);
            recorder.setPixelFormat(avutil.AV_PIX_FMT_RGBA);
            recorder.start();
            recorder.record(new Frame(8, 8, Frame.DEPTH_UBYTE, 4), avutil.AV_PIX_FMT_RGBA);
        }
        for (Path video : new Path[] {withAlpha, red}) {
            try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video.toFile())) {
                VideoFrameConverter.configureGrabber(grabber);
                grabber.start();
                boolean alpha = VideoFrameConverter.hasAlphaChannel(grabber);
                assertEquals(video == withAlpha, alpha);
                // Only the top-left 8 by 8 pixels are read, also from the 320 by 180 red video,
                // and the alpha found decides preferAlpha.
                assertEquals(alpha, VideoFrameConverter.convert(grabber.grabImage(), 8, 8, alpha).transparent());
            }
        }
    }

    /**
     * Thresholds instead of exact values let colours a little off 0xFF0000 still count as red.
     */
    private static boolean isRed(int argb) {
        return (argb >> 16 & 0xFF) > 200 && (argb >> 8 & 0xFF) < 60 && (argb & 0xFF) < 60;
    }
}
