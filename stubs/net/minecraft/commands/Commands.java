// Stand-in for Minecraft's net.minecraft.commands.Commands: owns the server's dispatcher, makes nodes and runs typed command lines.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs one command line (leading '/' optional) as the source; returns the command's result, 0 on failure. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            // Whitespace around the line is stripped here. Minecraft parses the line unstripped,
            // where a trailing space can fail to parse.
            return dispatcher.execute(line.strip(), source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
            e.printStackTrace();
        }
        return 0;
    }
}
