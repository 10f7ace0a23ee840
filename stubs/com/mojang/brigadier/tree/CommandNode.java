// Stand-in for Brigadier's com.mojang.brigadier.tree.CommandNode: a node of the command tree with children, requirement and command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    public abstract void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException;

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.command != null) {
            existing.command = node.command;
        }
        for (CommandNode<S> grandChild : node.getChildren()) {
            existing.addChild(grandChild);
        }
    }

    public Collection<? extends CommandNode<S>> getRelevantNodes(StringReader reader) {
        int start = reader.getCursor();
        int end = start;
        String input = reader.getString();
        while (end < input.length() && input.charAt(end) != ' ') {
            end++;
        }
        CommandNode<S> literal = children.get(input.substring(start, end));
        if (literal instanceof LiteralCommandNode) {
            return List.of(literal);
        }
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : children.values()) {
            if (child instanceof ArgumentCommandNode) {
                arguments.add(child);
            }
        }
        return arguments;
    }
}
