// Stand-in for Brigadier's com.mojang.brigadier.tree.LiteralCommandNode: matches one fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        int start = reader.getCursor();
        String input = reader.getString();
        int end = start + literal.length();
        if (input.startsWith(literal, start) && (end == input.length() || input.charAt(end) == ' ')) {
            reader.setCursor(end);
            return;
        }
        throw new CommandSyntaxException("Expected literal " + literal, reader);
    }
}
