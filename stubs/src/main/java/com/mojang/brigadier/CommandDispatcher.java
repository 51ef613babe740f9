// Stand-in for Brigadier's CommandDispatcher: holds the command tree and runs an input against it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", source -> true, null, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Matches the input word by word from the root and runs the command of the first full match.
     * Nodes that the source may not use are skipped as if they did not exist.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> match = new Match<>(source);
        Command<S> command = match.find(root, new StringReader(input.trim()));
        if (command == null) {
            throw match.error != null ? match.error : new CommandSyntaxException("Unknown or incomplete command");
        }
        return command.run(new CommandContext<>(source, match.arguments));
    }

    private static class Match<S> {
        private final S source;
        private final Map<String, Object> arguments = new HashMap<>();
        /** The first argument that refused its input, reported when nothing matches. */
        private CommandSyntaxException error;

        Match(S source) {
            this.source = source;
        }

        Command<S> find(CommandNode<S> parent, StringReader reader) {
            int start = reader.getCursor();
            for (CommandNode<S> child : parent.getChildren()) {
                if (!child.getRequirement().test(source)) {
                    continue;
                }
                reader.setCursor(start);
                try {
                    if (!child.parse(reader, arguments)) {
                        continue;
                    }
                } catch (CommandSyntaxException e) {
                    error = error == null ? e : error;
                    continue;
                }
                Command<S> found;
                if (!reader.canRead()) {
                    found = child.getCommand();
                } else {
                    CommandNode<S> next = child.getRedirect() != null ? child.getRedirect() : child;
                    found = reader.skipSpace() ? find(next, reader) : null;
                }
                if (found != null) {
                    return found;
                }
                arguments.remove(child.getName());
            }
            return null;
        }
    }
}
