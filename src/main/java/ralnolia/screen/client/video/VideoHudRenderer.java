/*
 * Draws the current video frame centered on the HUD, first moving any decoded frame waiting on the
 * player into its texture.
 */
package ralnolia.screen.client.video;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;

public final class VideoHudRenderer {
    private VideoHudRenderer() {
    }

    public static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        VideoPlayer player = VideoPlaybackManager.getCurrentPlayer();
        if (player == null) {
            return;
        }

        // Uploading here, before the checks, lets a frame queued by the decoder thread appear in
        // the same pass that first sees it.
        player.uploadPendingFrame();

        if (!player.hasFrame() || player.getTextureId() == null) {
            return;
        }

        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        int videoWidth = player.getFrameWidth();
        int videoHeight = player.getFrameHeight();

        // Fits the video inside the screen with at least 20 units of margin left and right and 40
        // above and below, keeping aspect ratio; e.g. a 480x270 GUI and a 1920x1080 video give
        // min(440/1920, 190/1080) = 0.176, so it is drawn at 338x190 from (71, 40).
        float scale = Math.min(
                (float) (screenWidth - 40) / videoWidth,
                (float) (screenHeight - 80) / videoHeight);

        int drawWidth = Math.max(1, Math.round(videoWidth * scale));
        int drawHeight = Math.max(1, Math.round(videoHeight * scale));
        int drawX = (screenWidth - drawWidth) / 2;
        int drawY = (screenHeight - drawHeight) / 2;

        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                player.getTextureId(),
                drawX,
                drawY,
                0,
                0,
                drawWidth,
                drawHeight,
                videoWidth,
                videoHeight,
                videoWidth,
                videoHeight);
    }
}
