// Stand-in for the game's DynamicTexture: a texture uploaded from a NativeImage that it owns.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private NativeImage image;

    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.image = image;
        upload();
    }

    public void setPixels(NativeImage image) {
        this.image.close();
        this.image = image;
    }

    /**
     * Copies the image into a pixel array in memory, where the game uploads it to the graphics
     * card.
     */
    public void upload() {
        width = image.getWidth();
        int[] uploaded = new int[width * image.getHeight()];
        for (int i = 0; i < uploaded.length; i++) {
            uploaded[i] = image.getPixel(i % width, i / width);
        }
        pixels = uploaded;
    }

    @Override
    public void close() {
        image.close();
        super.close();
    }
}
