// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext: source, parsed arguments and command of one parse.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private Command<S> command;

    public CommandContext(S source) {
        this(source, new LinkedHashMap<>(), null);
    }

    private CommandContext(S source, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    public Command<S> getCommand() {
        return command;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
                    + ", not " + clazz);
        }
        return clazz.cast(value);
    }

    public CommandContext<S> copy() {
        return new CommandContext<>(source, new LinkedHashMap<>(arguments), command);
    }

    /**
     * Mutates in place; Brigadier's CommandContext is immutable, arguments go through
     * CommandContextBuilder.
     */
    public void withArgument(String name, Object value) {
        arguments.put(name, value);
    }

    public void withCommand(Command<S> command) {
        this.command = command;
    }
}
