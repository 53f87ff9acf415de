// Stand-in for the game's client: the game loop on the render thread, the local player and the textures.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** Null until the player has joined. */
    public volatile LocalPlayer player;
    private volatile Thread renderThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final TextureManager textureManager = new TextureManager();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == renderThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** The game loop, on the calling thread: twenty times a second it runs the queued tasks, then the frame. */
    public void run(Runnable frame) {
        renderThread = Thread.currentThread();
        while (true) {
            for (Runnable task; (task = tasks.poll()) != null; ) {
                runLogged(task);
            }
            runLogged(frame);
            LockSupport.parkNanos(50_000_000L);
        }
    }

    private static void runLogged(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException exception) {
            exception.printStackTrace();
        }
    }
}
