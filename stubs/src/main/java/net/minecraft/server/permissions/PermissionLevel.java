// Stand-in for the game's PermissionLevel: the permission level of a command source.
package net.minecraft.server.permissions;

public enum PermissionLevel {
    GAMEMASTERS
}
