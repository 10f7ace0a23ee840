// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: single-player selector (@s, @p, @r, @a, or a name).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public record Selector(String text) {
    }

    private EntityArgument() {
    }

    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return findSinglePlayer(context.getArgument(name, Selector.class).text(), context.getSource());
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead() || "sapre".indexOf(reader.peek()) < 0) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Unknown selector type", reader);
            }
            char kind = reader.peek();
            reader.skip();
            if (kind == 'e') {
                reader.setCursor(start);
                throw new CommandSyntaxException("Only players may be affected by this command, but the provided selector includes entities", reader);
            }
            return new Selector("@" + kind);
        }
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String name = reader.getString().substring(start, reader.getCursor());
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid name or UUID", reader);
        }
        return new Selector(name);
    }

    private static ServerPlayer findSinglePlayer(String selector, CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = source.m_81377_().m_6846_().m_11314_();
        ServerPlayer found = null;
        switch (selector) {
            case "@s" -> found = source.m_81373_() instanceof ServerPlayer self ? self : null;
            case "@p" -> {
                Vec3 origin = source.m_81371_();
                double best = Double.MAX_VALUE;
                for (ServerPlayer player : players) {
                    if (player.m_9236_() == source.m_81372_() && player.m_20238_(origin) < best) {
                        best = player.m_20238_(origin);
                        found = player;
                    }
                }
            }
            case "@r" -> found = players.isEmpty() ? null
                    : players.get(ThreadLocalRandom.current().nextInt(players.size()));
            case "@a" -> {
                if (players.size() > 1) {
                    throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
                }
                found = players.isEmpty() ? null : players.get(0);
            }
            default -> found = source.m_81377_().m_6846_().getPlayerByName(selector);
        }
        if (found == null) {
            throw new CommandSyntaxException("No player was found");
        }
        return found;
    }
}
