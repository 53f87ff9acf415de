// Stand-in for the game's CommandSourceStack: who runs a command, with the chat its answers go to.
package net.minecraft.commands;

import java.io.PrintStream;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final PermissionLevel permission;
    private final PrintStream chat;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, PermissionLevel permission, PrintStream chat) {
        this.server = server;
        this.player = player;
        this.permission = permission;
        this.chat = chat;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public boolean hasPermission(PermissionLevel level) {
        return permission.compareTo(level) >= 0;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        // broadcastToOps is ignored, where the game also tells other operators when it is true.
        chat.println(message.get().getString());
    }

    public void sendFailure(Component message) {
        chat.println("[error] " + message.getString());
    }
}
