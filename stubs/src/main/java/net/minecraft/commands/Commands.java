// Stand-in for Minecraft's net.minecraft.commands.Commands: the server's command dispatcher (with /gamerule) and the tree-building helpers.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }

    /**
     * Registers only /gamerule and ignores selection, while Minecraft registers its whole command
     * set.
     */
    public Commands(CommandSelection selection) {
        LiteralArgumentBuilder<CommandSourceStack> gamerule = literal("gamerule");
        gamerule.requires(s -> s.hasPermission(2));
        for (GameRules.Key<?> key : GameRules.registered().keySet()) {
            gamerule.then(literal(key.getId())
                .executes(ctx -> {
                    String v = ctx.getSource().getServer().getGameRules().getRule((GameRules.Key) key).serialize();
                    ctx.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is currently set to: " + v), false);
                    return 1;
                })
                .then(argument("value", StringArgumentType.word()).executes(ctx -> {
                    String v = StringArgumentType.getString(ctx, "value");
                    GameRules.Value<?> rule = ctx.getSource().getServer().getGameRules().getRule((GameRules.Key) key);
                    if (!rule.setFromString(v, ctx.getSource().getServer())) throw new CommandSyntaxException("Invalid value " + v);
                    ctx.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is now set to: " + v), true);
                    return 1;
                })));
        }
        dispatcher.register(gamerule);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    // Runs a command line (a leading slash is dropped); a failure goes to the source as feedback.
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            // Keeps only the raw message, while Minecraft also shows where parsing stopped.
            source.sendFailure(Component.literal(e.getRawMessage()));
            return 0;
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}
