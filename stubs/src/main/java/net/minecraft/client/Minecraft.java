// Stand-in for the game's client: the render thread, the local player and the texture manager.
package net.minecraft.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** Null until the player has joined. */
    public volatile LocalPlayer player;
    private volatile Thread renderThread;
    private final ExecutorService renderExecutor = Executors.newSingleThreadExecutor(
            task -> renderThread = Thread.ofPlatform().name("Render thread").daemon().unstarted(task));
    private final TextureManager textureManager = new TextureManager();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == renderThread) {
            task.run();
        } else {
            renderExecutor.execute(task);
        }
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }
}
