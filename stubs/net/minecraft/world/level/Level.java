// Stand-in for Minecraft's Level: a map of block states (air where nothing was set) and block entities, its entities,
// heights from that map, its spawn, border, rules and time; every chunk is loaded.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    public static final ResourceKey<Level> f_46428_ = key("overworld");
    public static final ResourceKey<Level> f_46429_ = key("the_nether");
    public static final ResourceKey<Level> f_46430_ = key("the_end");

    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final DamageSources damageSources = new DamageSources();
    private BlockPos sharedSpawn = new BlockPos(0, 64, 0);
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.f_46443_ = isClientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", name));
    }

    private static long index(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    private static long index(BlockPos pos) {
        return index(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public DimensionType m_6042_() {
        return dimensionType;
    }

    @Nullable
    public MinecraftServer m_7654_() {
        return null;
    }

    public int m_141937_() {
        return dimensionType.minY();
    }

    public int m_151558_() {
        return dimensionType.minY() + dimensionType.height();
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < m_141937_() || y >= m_151558_();
    }

    public BlockState m_8055_(BlockPos pos) {
        return blocks.getOrDefault(index(pos), Blocks.f_50016_.m_49966_());
    }

    /**
     * Puts the state at {@code pos}; a block that carries a block entity gets a new one. Returns false
     * outside the build height or when the state was already there.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockState old = m_8055_(pos);
        if (isOutsideBuildHeight(pos.m_123342_()) || old == state) return false;
        long at = index(pos);
        if (state.m_60795_()) blocks.remove(at);
        else blocks.put(at, state);
        BlockEntity entity = blockEntities.get(at);
        if (entity != null && old.m_60734_() == state.m_60734_()) {
            entity.setBlockState(state);
        } else {
            if (entity != null) blockEntities.remove(at).m_7651_();
            if (state.m_60734_() instanceof EntityBlock block) {
                BlockEntity created = block.m_142194_(pos.m_7949_(), state);
                if (created != null) setBlockEntity(created);
            }
        }
        return true;
    }

    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(index(pos));
    }

    public void setBlockEntity(BlockEntity entity) {
        entity.setLevel(this);
        BlockEntity old = blockEntities.put(index(entity.m_58899_()), entity);
        if (old != null && old != entity) old.m_7651_();
    }

    /** The height just above the topmost block of the column, or the bottom of the level if it has none. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = m_151558_() - 1; y >= m_141937_(); y--)
            if (blocks.containsKey(index(x, y, z))) return y + 1;
        return m_141937_();
    }

    public boolean m_46749_(BlockPos pos) {
        return !isOutsideBuildHeight(pos.m_123342_());
    }

    public boolean m_46805_(BlockPos pos) {
        return m_46749_(pos);
    }

    public boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    public ChunkAccess m_6325_(int chunkX, int chunkZ) {
        return new ChunkAccess(chunkX, chunkZ);
    }

    public ChunkAccess m_46865_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public void addFreshEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
    }

    public boolean removeEntity(Entity entity) {
        return entities.remove(entity);
    }

    public List<Entity> entities() {
        return entities;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities)
            if (type.isInstance(entity) && intersects(entity.getBoundingBox(), area)) found.add(type.cast(entity));
        return found;
    }

    private static boolean intersects(AABB a, AABB b) {
        return a.f_82288_ < b.f_82291_ && a.f_82291_ > b.f_82288_ && a.f_82289_ < b.f_82292_ && a.f_82292_ > b.f_82289_
                && a.f_82290_ < b.f_82293_ && a.f_82293_ > b.f_82290_;
    }

    /** Whether no block but air stands in the box. */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++)
                    if (blocks.containsKey(index(x, y, z))) return false;
        return true;
    }

    public WorldBorder m_6857_() {
        return worldBorder;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public DamageSources m_269111_() {
        return damageSources;
    }

    public BlockPos m_220360_() {
        return sharedSpawn;
    }

    public void setDefaultSpawnPos(BlockPos pos) {
        sharedSpawn = pos.m_7949_();
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    /** Sounds are only heard by clients, and none listens to this level. */
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
    }

    /** Particles are drawn by clients only. */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
    }

    /** Tells clients to redraw a block; no client watches this level. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }
}
