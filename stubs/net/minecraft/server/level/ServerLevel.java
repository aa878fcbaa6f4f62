// Stand-in for Minecraft's ServerLevel: a level of the server, with its saved data.
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    /** {@code dataFolder} is where this level's saved data lives, {@code <world>/data} for the overworld. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, Path dataFolder) {
        super(dimension, type, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
        keepBlocksIn(dataStorage);
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public void tick() {
        gameTime++;
        dayTime++;
        checkInsideBlocks();
    }
}
