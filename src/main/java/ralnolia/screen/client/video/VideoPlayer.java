/*
 * Plays one video file at a time. A daemon thread decodes it with FFmpeg, writes its audio to a
 * Java Sound line and paces video frames to the stream's frame rate, handing each converted frame
 * over through a one-slot queue that uploadPendingFrame drains into a dynamic texture. Stopping
 * sets a flag the decode loop checks before each grab; when the thread ends it frees the decoder
 * and audio line itself, then queues texture release and closeIfFinished on the client.
 */
package ralnolia.screen.client.video;

import com.mojang.blaze3d.platform.NativeImage;

import ralnolia.screen.Main;
import ralnolia.screen.ScreenMod;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

public final class VideoPlayer {
    private final AtomicBoolean playing = new AtomicBoolean(false);
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Holds at most one decoded frame; whoever takes it out with getAndSet owns the image and must
     * close it or hand it to a texture.
     */
    private final AtomicReference<NativeImage> pendingFrame = new AtomicReference<>();
    private Thread playbackThread;
    private FFmpegFrameGrabber grabber;
    private SourceDataLine audioLine;
    private DynamicTexture dynamicTexture;
    private Identifier textureId;
    /**
     * Volatile because the HUD reads these while the decoder thread or queued client tasks update
     * them.
     */
    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile boolean hasFrame;
    private volatile boolean transparent;

    public boolean isPlaying() {
        return playing.get();
    }

    public boolean hasFrame() {
        return hasFrame;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public Identifier getTextureId() {
        return textureId;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void play(Path videoPath) {
        stopInternal();

        // Marked as playing, and the stop flag set by stopInternal is reset, before the thread
        // starts, so a closeIfFinished queued by the previous player does not drop this one and a
        // stop issued before the thread runs is kept.
        playing.set(true);
        stopRequested.set(false);
        playbackThread = new Thread(() -> runPlayback(videoPath), "screen-video-player");
        // A daemon thread does not keep the JVM alive if the game exits during playback.
        playbackThread.setDaemon(true);
        playbackThread.start();
    }

    public void stop() {
        stopRequested.set(true);
        stopInternal();
    }

    public void uploadPendingFrame() {
        NativeImage pending = pendingFrame.getAndSet(null);
        if (pending == null) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // After a stop, a frame taken from the slot is closed rather than uploaded.
        if (stopRequested.get()) {
            pending.close();
            return;
        }

        // A new texture is built for the first frame or a size change, keeping the pending image
        // as its pixels; the identifier is the same every time, so only one video texture is
        // registered.
        if (dynamicTexture == null || frameWidth != pending.getWidth() || frameHeight != pending.getHeight()) {
            releaseTexture(minecraft);

            frameWidth = pending.getWidth();
            frameHeight = pending.getHeight();
            dynamicTexture = new DynamicTexture(() -> "screen video frame", pending);
            textureId = ScreenMod.id("video_frame");
            minecraft.getTextureManager().register(textureId, dynamicTexture);
        } else {
            dynamicTexture.setPixels(pending);
            dynamicTexture.upload();
            pending.close();
        }

        hasFrame = true;
    }

    private void runPlayback(Path videoPath) {
        Minecraft minecraft = Minecraft.getInstance();
        hasFrame = false;

        try (FFmpegFrameGrabber frameGrabber = new FFmpegFrameGrabber(videoPath.toFile())) {
            grabber = frameGrabber;
            VideoFrameConverter.configureGrabber(frameGrabber);
            frameGrabber.start();

            // Whether to keep alpha is decided once per file and passed to every frame conversion.
            boolean preferAlpha = VideoFrameConverter.hasAlphaChannel(frameGrabber);

            // A null format means the stream has no usable audio, and no line is opened.
            AudioFormat audioFormat = buildAudioFormat(frameGrabber);
            if (audioFormat != null) {
                try {
                    openAudioLine(audioFormat);
                } catch (LineUnavailableException | IllegalArgumentException exception) {
                    // Without a matching audio line the video plays without sound.
                    audioLine = null;
                    Main.LOGGER.warn("No se pudo abrir el audio de {}, se reproduce sin sonido", videoPath, exception);
                }
            }

            double frameRate = frameGrabber.getFrameRate();
            // Example: 25 fps gives 40,000,000 ns per frame; a rate of 0 or less falls back to
            // 33,333,333 ns, about 30 fps.
            long frameIntervalNs = frameRate > 0 ? (long) (1_000_000_000L / frameRate) : 33_333_333L;
            long nextFrameTimeNs = System.nanoTime();

            Frame frame;
            // The stop flag is checked before each grab, and grab returning null ends the loop at
            // the end of the file.
            while (!stopRequested.get() && (frame = frameGrabber.grab()) != null) {
                // Audio is written as soon as it is decoded; SourceDataLine.write blocks while the
                // line's buffer is full, which also holds back decoding.
                if (frame.samples != null && audioLine != null) {
                    writeAudio(frame);
                }

                if (frame.image == null) {
                    // Frames without an image skip the video pacing below.
                    continue;
                }

                long now = System.nanoTime();
                if (now < nextFrameTimeNs) {
                    long sleepNs = nextFrameTimeNs - now;
                    // Thread.sleep takes milliseconds plus a nanosecond remainder; 12,345,678 ns
                    // becomes 12 ms and 345,678 ns.
                    Thread.sleep(sleepNs / 1_000_000L, (int) (sleepNs % 1_000_000L));
                }

                VideoFrameConverter.ConvertedFrame converted = VideoFrameConverter.convert(
                        frame,
                        frameGrabber.getImageWidth(),
                        frameGrabber.getImageHeight(),
                        preferAlpha);

                // A null conversion queues nothing, but the frame still advances the schedule.
                if (converted != null) {
                    transparent = converted.transparent();
                    queueFrame(converted.image());
                }

                nextFrameTimeNs += frameIntervalNs;
                // Resynchronise when playback has fallen more than two frames behind
                if (System.nanoTime() - nextFrameTimeNs > frameIntervalNs * 2) {
                    // Dropping the backlog keeps the loop from rushing frames without sleeping; at
                    // 30 fps a delay over about 66.7 ms triggers this.
                    nextFrameTimeNs = System.nanoTime();
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            Main.LOGGER.error("Error reproduciendo video {}", videoPath, exception);
        } finally {
            // Cleanup runs first, and playing is cleared before closeIfFinished is queued, so that
            // check sees this player as finished.
            cleanup(minecraft);
            playing.set(false);
            minecraft.execute(VideoPlaybackManager::closeIfFinished);
        }
    }

    private void queueFrame(NativeImage nativeImage) {
        // Replacing the slot discards a frame the HUD never took, so only the newest frame is
        // shown and the older image's native memory is freed.
        NativeImage previous = pendingFrame.getAndSet(nativeImage);
        if (previous != null) {
            previous.close();
        }
    }

    private static AudioFormat buildAudioFormat(FFmpegFrameGrabber frameGrabber) {
        if (frameGrabber.getAudioChannels() <= 0 || frameGrabber.getSampleRate() <= 0) {
            return null;
        }

        // Signed 16-bit little-endian PCM at the stream's sample rate and channel count.
        return new AudioFormat(frameGrabber.getSampleRate(), 16, frameGrabber.getAudioChannels(), true, false);
    }

    private void openAudioLine(AudioFormat audioFormat) throws LineUnavailableException {
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
        audioLine = (SourceDataLine) AudioSystem.getLine(info);
        audioLine.open(audioFormat);
        audioLine.start();
    }

    private void writeAudio(Frame frame) {
        if (frame.samples == null || frame.samples.length == 0 || audioLine == null) {
            return;
        }

        // Only the first sample buffer is written to the line.
        Object sampleBuffer = frame.samples[0];
        if (sampleBuffer instanceof ShortBuffer shortBuffer) {
            // 16-bit little-endian PCM
            byte[] bytes = new byte[shortBuffer.remaining() * 2];
            int index = 0;
            while (shortBuffer.hasRemaining()) {
                short sample = shortBuffer.get();
                // Low byte first: the sample 0x1234 is written as 0x34, then 0x12.
                bytes[index++] = (byte) (sample & 0xFF);
                bytes[index++] = (byte) ((sample >> 8) & 0xFF);
            }
            audioLine.write(bytes, 0, bytes.length);
        } else if (sampleBuffer instanceof ByteBuffer byteBuffer) {
            byte[] bytes = new byte[byteBuffer.remaining()];
            byteBuffer.get(bytes);
            audioLine.write(bytes, 0, bytes.length);
        }
    }

    private void stopInternal() {
        stopRequested.set(true);

        NativeImage pending = pendingFrame.getAndSet(null);
        if (pending != null) {
            pending.close();
        }

        if (playbackThread != null) {
            try {
                // Waits at most 2 seconds; if the thread has not ended by then, its reference is
                // dropped anyway while it keeps running until its loop checks the flag.
                playbackThread.join(2000);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            playbackThread = null;
        }
    }

    private void cleanup(Minecraft minecraft) {
        if (audioLine != null) {
            // drain lets audio already buffered in the line finish playing before the line is
            // closed.
            audioLine.drain();
            audioLine.stop();
            audioLine.close();
            audioLine = null;
        }

        if (grabber != null) {
            try {
                grabber.stop();
                grabber.release();
            } catch (Exception exception) {
                Main.LOGGER.warn("No se pudo cerrar el decodificador de video", exception);
            }
            grabber = null;
        }

        NativeImage pending = pendingFrame.getAndSet(null);
        if (pending != null) {
            pending.close();
        }

        // Texture release and flag resets are queued on the client, where uploadPendingFrame also
        // works with the texture.
        minecraft.execute(() -> {
            releaseTexture(minecraft);
            hasFrame = false;
            transparent = false;
        });
    }

    private void releaseTexture(Minecraft minecraft) {
        if (textureId != null) {
            AbstractTexture registered = minecraft.getTextureManager().getTexture(textureId);
            if (registered != null) {
                registered.close();
            }
            minecraft.getTextureManager().release(textureId);
            textureId = null;
        }

        // Zero sizes make the next uploaded frame build a new texture.
        dynamicTexture = null;
        frameWidth = 0;
        frameHeight = 0;
    }
}
