// Stand-in for Brigadier's LiteralCommandNode: a node that matches one exact word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;

import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Predicate<S> requirement, Command<S> command, CommandNode<S> redirect) {
        super(requirement, command, redirect);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        // Moves the cursor even on a mismatch, where Brigadier's own restores it.
        return reader.readWord().equals(literal);
    }
}
