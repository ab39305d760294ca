// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: a player selector argument.
package net.minecraft.commands.arguments;

import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = ctx.getArgument(name, EntitySelector.class).findPlayers(ctx.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return getPlayers(ctx, name).iterator().next();
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') reader.skip();
        // Unlike the game, no bracketed selector arguments are read: just an optional @ and one
        // unquoted word.
        String s = reader.getString().substring(start, reader.getCursor()) + reader.readUnquotedString();
        if (s.isEmpty() || s.equals("@")) throw new CommandSyntaxException("Expected a player", reader.getString(), start);
        // The game refuses any selector that may match several, such as @e, not only @a.
        if (single && s.equals("@a")) throw new CommandSyntaxException("Only one player is allowed", reader.getString(), start);
        return new EntitySelector(s);
    }
}
