// Stand-in for the game's GUI drawing: a pixel buffer of the GUI's size that HUD elements draw into.
package net.minecraft.client.gui;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final int[] pixels;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
        Arrays.fill(pixels, 0xFF000000);
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    /** Reads a pixel of the GUI as ARGB. */
    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    /** Draws the region at (u, v) of the texture, regionWidth by regionHeight, scaled to width by height. */
    public void blit(Object pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        AbstractTexture source = Minecraft.getInstance().getTextureManager().getTexture(texture);
        if (source == null) {
            return;
        }
        for (int row = Math.max(0, -y); row < height && y + row < this.height; row++) {
            for (int column = Math.max(0, -x); column < width && x + column < this.width; column++) {
                int color = source.getPixel((int) u + column * regionWidth / width, (int) v + row * regionHeight / height);
                int index = (y + row) * this.width + x + column;
                pixels[index] = blend(color, pixels[index]);
            }
        }
    }

    private static int blend(int source, int target) {
        int alpha = source >>> 24;
        int result = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int channel = ((source >> shift & 0xFF) * alpha + (target >> shift & 0xFF) * (255 - alpha)) / 255;
            result |= channel << shift;
        }
        return result;
    }
}
