// Stand-in for the game's AbstractTexture: a texture's pixels as the graphics card holds them.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    protected int width;
    protected int[] pixels;

    /** Reads a pixel as ARGB, as drawing does. */
    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    @Override
    public void close() {
        pixels = null;
    }
}
