// Stand-in for Minecraft's Level: a map of block states (air where nothing was set) with block entities and their hooks,
// saved with its data; its entities, heights from that map, its spawn, border, rules and time; every chunk is loaded.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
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
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = key("overworld");
    public static final ResourceKey<Level> f_46429_ = key("the_nether");
    public static final ResourceKey<Level> f_46430_ = key("the_end");

    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final SavedData saved = new SavedData() {
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            return saveBlocks(tag);
        }
    };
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

    /** Sets the block with the game's neighbour updates (see below), as deep as the game goes. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /**
     * Puts the state at {@code pos} as the game does: the old state's onRemove (which drops its block entity when
     * another kind of block comes), the new state's onPlace, then its block entity if it carries one. Then, by the
     * flags: 2 tells clients, 1 calls the neighbours' neighborChanged, and unless 16 each neighbour's updateShape
     * answers the change; a neighbour that answers air is destroyed. Returns false outside the build height or when
     * the state was already there.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        BlockState old = m_8055_(pos);
        if (isOutsideBuildHeight(pos.m_123342_()) || old == state) return false;
        pos = pos.m_7949_();
        if (state.m_60795_()) blocks.remove(index(pos));
        else blocks.put(index(pos), state);
        saved.m_77762_();
        if (!f_46443_) {
            old.onRemove(this, pos, state, false);
            state.onPlace(this, pos, old, false);
        } else if (!state.m_60713_(old.m_60734_())) {
            removeBlockEntity(pos);
        }
        if (state.m_60734_() instanceof EntityBlock block) {
            BlockEntity entity = m_7702_(pos);
            if (entity != null) entity.setBlockState(state);
            else if ((entity = block.m_142194_(pos, state)) != null) setBlockEntity(entity);
        }
        if ((flags & 2) != 0) m_7260_(pos, old, state, flags);
        if ((flags & 1) != 0 && !f_46443_) {
            for (Direction direction : Direction.values())
                m_8055_(pos.m_121945_(direction)).neighborChanged(this, pos.m_121945_(direction), old.m_60734_(), pos, false);
        }
        if ((flags & 16) == 0 && recursionLeft > 0) {
            for (Direction direction : Direction.values()) {
                BlockPos at = pos.m_121945_(direction);
                BlockState there = m_8055_(at);
                BlockState now = there.updateShape(direction.m_122424_(), state, this, at, pos);
                if (now == there) continue;
                if (now.m_60795_()) setBlock(at, now, 3, recursionLeft - 1);
                else setBlock(at, now, flags & ~(1 | 32), recursionLeft - 1);
            }
        }
        return true;
    }

    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(index(pos));
    }

    /** Adds a block entity to the level; Forge's onLoad tells it that it is there. */
    public void setBlockEntity(BlockEntity entity) {
        entity.setLevel(this);
        BlockEntity old = blockEntities.put(index(entity.m_58899_()), entity);
        if (old != null && old != entity) old.m_7651_();
        entity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(index(pos));
        if (entity != null) entity.m_7651_();
    }

    /** A block entity's data changed: the level has to be saved again. */
    public void blockEntityChanged(BlockPos pos) {
        saved.m_77762_();
    }

    /** Whether a neighbour gives {@code pos} redstone power. */
    public boolean m_276867_(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockPos from = pos.m_121945_(direction);
            if (m_8055_(from).getSignal(this, from, direction) > 0) return true;
        }
        return false;
    }

    /** What moving entities do in the game: each block that an entity's box is in learns that the entity is inside. */
    protected void checkInsideBlocks() {
        for (Entity entity : List.copyOf(entities)) {
            AABB box = entity.getBoundingBox();
            BlockPos from = BlockPos.m_274561_(box.f_82288_ + 1.0E-7, box.f_82289_ + 1.0E-7, box.f_82290_ + 1.0E-7);
            BlockPos to = BlockPos.m_274561_(box.f_82291_ - 1.0E-7, box.f_82292_ - 1.0E-7, box.f_82293_ - 1.0E-7);
            for (int x = from.m_123341_(); x <= to.m_123341_(); x++)
                for (int y = from.m_123342_(); y <= to.m_123342_(); y++)
                    for (int z = from.m_123343_(); z <= to.m_123343_(); z++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (entity.m_9236_() == this && !entity.m_213877_()) m_8055_(pos).entityInside(this, pos, entity);
                    }
        }
    }

    /**
     * Keeps the level's blocks and block entities in {@code storage} as "blocks", read back now and written when the
     * storage is saved. The game's blocks and the mod's must be registered by then.
     */
    protected void keepBlocksIn(DimensionDataStorage storage) {
        storage.m_164861_(tag -> {
            ListTag list = tag.m_128437_("Blocks", 10);
            for (Tag entry : list)
                blocks.put(index(NbtUtils.m_129239_((CompoundTag) entry)), BlockState.load(((CompoundTag) entry).m_128469_("State")));
            blocks.values().removeIf(BlockState::m_60795_);
            for (Tag entry : list) {
                BlockPos pos = NbtUtils.m_129239_((CompoundTag) entry);
                BlockEntity entity = m_8055_(pos).m_60734_() instanceof EntityBlock block ? block.m_142194_(pos, m_8055_(pos)) : null;
                if (entity == null) continue;
                entity.m_142466_(((CompoundTag) entry).m_128469_("Data"));
                setBlockEntity(entity);
            }
            return saved;
        }, () -> saved, "blocks");
    }

    private CompoundTag saveBlocks(CompoundTag tag) {
        ListTag list = new ListTag();
        blocks.forEach((at, state) -> {
            BlockPos pos = new BlockPos((int) (at >> 38), (int) (at << 52 >> 52), (int) (at << 26 >> 38));
            CompoundTag entry = NbtUtils.m_129224_(pos);
            entry.m_128365_("State", state.save());
            BlockEntity entity = blockEntities.get(at);
            if (entity != null) entry.m_128365_("Data", entity.m_187482_());
            list.add(entry);
        });
        tag.m_128365_("Blocks", list);
        return tag;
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

    /** Whether no block that entities run into stands in the box. */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++)
                    if (m_8055_(new BlockPos(x, y, z)).m_280296_()) return false;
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
