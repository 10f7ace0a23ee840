// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: registers literal trees, parses a line and runs its command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parseNodes(root, reader, new CommandContext<>(source));
        if (parse.reader.canRead()) {
            if (parse.error != null) {
                throw parse.error;
            }
            throw new CommandSyntaxException(parse.consumedAny
                    ? "Incorrect argument for command" : "Unknown or incomplete command", parse.reader);
        }
        Command<S> command = parse.context.getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", parse.reader);
        }
        return command.run(parse.context);
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> context) {
        S source = context.getSource();
        int cursor = original.getCursor();
        Parse<S> best = null;
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) {
                continue;
            }
            CommandContext<S> childContext = context.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, childContext);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException e) {
                if (firstError == null) {
                    firstError = e;
                }
                reader.setCursor(cursor);
                continue;
            }
            childContext.withCommand(child.getCommand());
            Parse<S> candidate;
            if (reader.canRead(2)) {
                reader.skip();
                candidate = parseNodes(child, reader, childContext);
                candidate.consumedAny = true;
            } else {
                candidate = new Parse<>(childContext, reader, null, true);
            }
            if (best == null || candidate.betterThan(best)) {
                best = candidate;
            }
        }
        if (best != null) {
            return best;
        }
        return new Parse<>(context, new StringReader(original), firstError, false);
    }

    private static final class Parse<S> {
        final CommandContext<S> context;
        final StringReader reader;
        final CommandSyntaxException error;
        boolean consumedAny;

        Parse(CommandContext<S> context, StringReader reader, CommandSyntaxException error, boolean consumedAny) {
            this.context = context;
            this.reader = reader;
            this.error = error;
            this.consumedAny = consumedAny;
        }

        boolean betterThan(Parse<S> other) {
            if (reader.canRead() != other.reader.canRead()) {
                return !reader.canRead();
            }
            return error == null && other.error != null;
        }
    }
}
