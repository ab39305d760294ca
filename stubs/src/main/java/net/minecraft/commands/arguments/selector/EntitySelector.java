// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector: @a, @p, @s, @r or a player name.
package net.minecraft.commands.arguments.selector;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String selector;

    public EntitySelector(String selector) {
        this.selector = selector;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        return switch (selector) {
            case "@a" -> all;
            // Here @s gives only a player, while Minecraft's @s gives the source entity of any
            // type.
            case "@s" -> source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            case "@p" -> all.stream().min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition()))).stream().toList();
            case "@r" -> all.isEmpty() ? List.of() : List.of(all.get((int) (Math.random() * all.size())));
            default -> {
                ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(selector);
                yield p == null ? List.of() : List.of(p);
            }
        };
    }
}
