// Stand-in for the game's ServerPlayer: a joined player as the server sees it.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private final GameProfile profile;
    private final ServerLevel level;
    private volatile boolean disconnected;

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        this.profile = profile;
        this.level = new ServerLevel(server);
    }

    public UUID getUUID() {
        return profile.id();
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public ServerLevel level() {
        return level;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /**
     * Only sets the flag here; the game's version also ejects passengers.
     */
    public void disconnect() {
        disconnected = true;
    }
}
