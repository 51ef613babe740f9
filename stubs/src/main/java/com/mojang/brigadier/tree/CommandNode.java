// Stand-in for Brigadier's CommandNode: one word of a command, with its children, requirement,
// command and redirect.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final CommandNode<S> redirect;

    protected CommandNode(Predicate<S> requirement, Command<S> command, CommandNode<S> redirect) {
        this.requirement = requirement;
        this.command = command;
        this.redirect = redirect;
    }

    public abstract String getName();

    /**
     * Reads this node's word at the reader's cursor, storing an argument's value under its name.
     * False if the input is not this node; an argument that refuses its input throws.
     */
    public abstract boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    public void addChild(CommandNode<S> child) {
        children.put(child.getName(), child);
    }

    /** In the order added. */
    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandNode<S> getRedirect() {
        return redirect;
    }
}
