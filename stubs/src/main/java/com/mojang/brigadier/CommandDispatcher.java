// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher: registers command trees, parses a line against them and runs the command.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        Command<S> command = parse(root, reader, source, args, true);
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command", input, reader.getCursor());
        return command.run(new CommandContext<>(source, input, args));
    }

    // Depth-first: literals and arguments are tried in order; the first full match wins.
    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args, boolean isRoot) {
        if (!reader.canRead()) return isRoot ? null : node.getCommand();
        if (!isRoot) {
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        int start = reader.getCursor();
        // Children are tried in registration order and the first whose rest parses is taken,
        // whereas brigadier prefers a matching literal over arguments and ranks every parse that
        // succeeds.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Object value;
            try {
                if (child.isLiteral()) {
                    String word = reader.getRemaining().split(" ", 2)[0];
                    if (!word.equals(child.getName())) continue;
                    reader.setCursor(start + word.length());
                    value = null;
                } else {
                    value = child.getType().parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') continue;
                }
            } catch (CommandSyntaxException e) {
                continue;
            }
            Map<String, Object> sub = new HashMap<>(args);
            if (value != null) sub.put(child.getName(), value);
            Command<S> found = parse(child, reader, source, sub, false);
            if (found != null) {
                args.putAll(sub);
                return found;
            }
        }
        reader.setCursor(start);
        return null;
    }
}
