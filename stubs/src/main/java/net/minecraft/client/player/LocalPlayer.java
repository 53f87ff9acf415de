// Stand-in for the game's LocalPlayer: the client's own player and its chat.
package net.minecraft.client.player;

import java.io.PrintStream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class LocalPlayer {
    /** The server side of this client's connection. */
    public final ServerPlayer connection;
    private final PrintStream chat;

    public LocalPlayer(ServerPlayer connection, PrintStream chat) {
        this.connection = connection;
        this.chat = chat;
    }

    public void sendSystemMessage(Component message) {
        chat.println(message.getString());
    }
}
