// Stand-in for Fabric API's PermissionPredicates: a node is allowed from a permission level up.
package net.fabricmc.fabric.api.permission.v1;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.PermissionLevel;

public final class PermissionPredicates {
    private PermissionPredicates() {
    }

    public static Predicate<CommandSourceStack> require(Identifier permission, PermissionLevel level) {
        return source -> source.hasPermission(level);
    }
}
