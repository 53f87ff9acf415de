// Stand-in for the game's EntityArgument: player selectors (@a, @s, @p or a name).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument {
    private EntityArgument() {
    }

    public static ArgumentType<String> players() {
        return selector -> selector;
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) {
        String selector = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        return switch (selector) {
            case "@a" -> List.copyOf(online);
            // Both give the source's own player here, where the game's @p picks the player nearest
            // the source's position.
            case "@s", "@p" -> source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            default -> online.stream().filter(player -> player.getGameProfile().name().equalsIgnoreCase(selector)).toList();
        };
    }
}
