// Stand-in for the game's MinecraftServer: the server thread and the player list.
package net.minecraft.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final ExecutorService thread = Executors.newSingleThreadExecutor(
            Thread.ofPlatform().name("Server thread").daemon().factory());
    private final PlayerList playerList = new PlayerList();

    /**
     * Always queues; the game runs server-thread calls inline.
     */
    public void execute(Runnable task) {
        thread.execute(task);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }
}
