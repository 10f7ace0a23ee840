// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: levels, player list, commands, tick count and scheduled tasks; ticked by the host.
package net.minecraft.server;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Queue<TickTask> pendingTasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    /** worldDir: the world folder (saved data goes to worldDir/data). */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_,
                worldDir.resolve("data").toFile()));
        // The End is always there (a world folder's DIM1), as in a real server; same plain terrain.
        levels.put(Level.f_46430_, new ServerLevel(this, Level.f_46430_,
                worldDir.resolve("DIM1").resolve("data").toFile()));
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public PlayerList getPlayerList() {
        return m_6846_();
    }

    public int m_7416_() {
        return playerList.m_11309_();
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public ServerLevel overworld() {
        return m_129783_();
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return m_129880_(dimension);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    public int m_129921_() {
        return tickCount;
    }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.m_78187_()).normalize();
    }

    public boolean m_6982_() {
        return false;
    }

    public String getServerModName() {
        return "forge";
    }

    public Commands getCommands() {
        return commands;
    }

    public void m_6937_(TickTask task) {
        pendingTasks.add(task);
    }

    public void execute(Runnable runnable) {
        m_6937_(new TickTask(tickCount, runnable));
    }

    /** Host hook: one server tick with Forge's server and level tick events (levels post the player ones), then the due tasks. */
    public void tickServer() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.m_8793_(() -> true);
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        runDueTasks();
    }

    /** Host hook: writes every level's saved data to the world folder. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) {
            level.m_8895_().m_78151_();
        }
    }

    private void runDueTasks() {
        List<TickTask> later = new ArrayList<>();
        int count = pendingTasks.size();
        for (int i = 0; i < count; i++) {
            TickTask task = pendingTasks.poll();
            if (task == null) {
                break;
            }
            if (task.getTick() <= tickCount) {
                task.run();
            } else {
                later.add(task);
            }
        }
        pendingTasks.addAll(later);
    }
}
