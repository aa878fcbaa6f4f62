// Stand-in for Minecraft's server: a world folder with three levels (overworld, the_nether, the_end), the player list,
// a tick count and a queue of tasks for the server thread. The start drives it: tickServer 20 times a second, stopServer.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer implements Executor {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread = Thread.currentThread();
    private volatile boolean running = true;
    private int tickCount;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, new DimensionType(false, -64, 384),
                worldFolder.resolve("data")));
        levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_, new DimensionType(true, 0, 256),
                worldFolder.resolve("DIM-1").resolve("data")));
        levels.put(Level.f_46430_, new ServerLevel(this, Level.f_46430_, new DimensionType(false, 0, 256),
                worldFolder.resolve("DIM1").resolve("data")));
        this.playerList = new PlayerList(this);
    }

    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public Set<ResourceKey<Level>> m_129784_() {
        return levels.keySet();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console: operator level 4, its replies printed as "[console] <text>". */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(message -> System.out.println("[console] " + message.getString()), 4, this, null);
    }

    public int m_129921_() {
        return tickCount;
    }

    public boolean m_130010_() {
        return running;
    }

    /** The level of an operator, 0 for everyone else. */
    public int m_129944_(GameProfile profile) {
        ServerOpListEntry op = playerList.m_11307_().get(profile);
        return op == null ? 0 : op.getLevel();
    }

    public Path m_129843_(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    /** On the server thread the task runs at once; from any other thread it waits for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run();
        else tasks.add(task);
    }

    /** One tick: the queued tasks, then Forge's tick start, the levels' clocks, and its tick end. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, this));
        tickCount++;
        levels.values().forEach(ServerLevel::tick);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, this));
    }

    /** Disconnects everyone and writes every level's saved data to the world folder. */
    public void stopServer() {
        running = false;
        playerList.removeAll();
        levels.values().forEach(level -> level.m_8895_().save());
    }
}
