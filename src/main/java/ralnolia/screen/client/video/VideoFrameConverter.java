package ralnolia.screen.client.video;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;

import org.bytedeco.ffmpeg.avutil.AVPixFmtDescriptor;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

/**
 * Turns decoded frames into images for the HUD texture; the grabber hands out packed RGBA pixels.
 */
public final class VideoFrameConverter {
    private VideoFrameConverter() {
    }

    /**
     * Must run before start(); VideoPlayer writes the audio as signed 16-bit interleaved samples.
     */
    public static void configureGrabber(FFmpegFrameGrabber grabber) {
        grabber.setPixelFormat(avutil.AV_PIX_FMT_RGBA);
        grabber.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
    }

    /**
     * Looks at the source stream, not at the RGBA output; WebM marks a stream with alpha by its
     * alpha_mode tag.
     */
    public static boolean hasAlphaChannel(FFmpegFrameGrabber grabber) {
        int stream = grabber.getVideoStream();
        // A negative index means the file has no video stream.
        if (stream < 0) {
            return false;
        }
        AVPixFmtDescriptor descriptor = avutil.av_pix_fmt_desc_get(
                grabber.getFormatContext().streams(stream).codecpar().format());
        // Because && binds tighter than ||, either the format's alpha flag or the alpha_mode tag
        // is enough. A null descriptor falls back to the tag alone.
        return descriptor != null && (descriptor.flags() & avutil.AV_PIX_FMT_FLAG_ALPHA) != 0
                || "1".equals(grabber.getVideoMetadata("alpha_mode"));
    }

    /**
     * Returns null when the frame holds no image; the pixels are the packed RGBA that configureGrabber
     * asks for, rows are read by the frame's stride, and alpha is made opaque unless preferAlpha.
     */
    public static ConvertedFrame convert(Frame frame, int width, int height, boolean preferAlpha) {
        if (frame.image == null || frame.image.length == 0 || !(frame.image[0] instanceof ByteBuffer pixels)
                || width <= 0 || height <= 0) {
            return null;
        }

        NativeImage image = new NativeImage(width, height, false);
        boolean transparent = false;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rows are read by imageStride, which can exceed width * 4. In the test's 2x2
                // frame with a stride of 16, row 1 starts at byte 16, not byte 8.
                int index = y * frame.imageStride + x * 4;
                // When preferAlpha is false every pixel is forced to 255, so transparent stays
                // false whatever the source holds.
                int alpha = preferAlpha ? pixels.get(index + 3) & 0xFF : 0xFF;
                transparent |= alpha < 0xFF;
                // Packed R, G, B, A bytes become one ARGB int. For example, bytes 10, 20, 30, 255
                // give 0xFF0A141E.
                image.setPixel(x, y, alpha << 24
                        | (pixels.get(index) & 0xFF) << 16
                        | (pixels.get(index + 1) & 0xFF) << 8
                        | pixels.get(index + 2) & 0xFF);
            }
        }
        return new ConvertedFrame(image, transparent);
    }

    public record ConvertedFrame(NativeImage image, boolean transparent) {
    }
}
