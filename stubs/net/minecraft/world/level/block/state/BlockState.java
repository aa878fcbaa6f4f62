// Stand-in for Minecraft's BlockState: a block with its property values (one shared instance each), handing hooks to the block.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    /**
     * Only the one air block counts as air here, unlike Minecraft, where cave air and void air are
     * air as well.
     */
    public boolean m_60795_() {
        return block == Blocks.f_50016_;
    }

    /** A block that entities run into is solid ground. */
    public boolean m_280296_() {
        return !m_60795_() && block.hasCollision();
    }

    /**
     * Only air may be replaced here, unlike Minecraft, where blocks such as tall grass and fluids
     * can be replaced too.
     */
    public boolean m_247087_() {
        return m_60795_();
    }

    /**
     * Every state gives the empty fluid in this stub, unlike Minecraft, where a waterlogged or
     * fluid block gives its fluid.
     */
    public FluidState m_60819_() {
        return FluidState.EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return block.getStateDefinition().state(changed);
    }

    public BlockState m_60717_(Rotation rotation) {
        return block.m_6843_(this, rotation);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean moving) {
        block.m_6807_(this, level, pos, oldState, moving);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moving) {
        block.m_6810_(this, level, pos, newState, moving);
    }

    public void neighborChanged(Level level, BlockPos pos, Block fromBlock, BlockPos fromPos, boolean moving) {
        block.m_6861_(this, level, pos, fromBlock, fromPos, moving);
    }

    public BlockState updateShape(Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos,
            BlockPos neighbourPos) {
        return block.m_7417_(this, direction, neighbour, level, pos, neighbourPos);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    public void entityInside(Level level, BlockPos pos, Entity entity) {
        block.m_7892_(this, level, pos, entity);
    }

    /** Forge's hook for a player breaking the block; false when the block stays. */
    public boolean onDestroyedByPlayer(Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        return block.onDestroyedByPlayer(this, level, pos, player, willHarvest, fluid);
    }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return block.getSignal(this, level, pos, direction);
    }

    /** The state as a saved level writes it: {Name, Properties: {property: value}}. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", String.valueOf(ForgeRegistries.BLOCKS.getKey(block)));
        CompoundTag properties = new CompoundTag();
        values.forEach((property, value) -> properties.m_128359_(property.getName(), name(property, value)));
        // A Properties tag is written even when the block has no properties, unlike Minecraft,
        // which leaves it out then.
        tag.m_128365_("Properties", properties);
        return tag;
    }

    /** The state that a saved tag names (air for a block no longer registered); an unknown value keeps the default. */
    public static BlockState load(CompoundTag tag) {
        Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135820_(tag.m_128461_("Name")));
        Map<Property<?>, Comparable<?>> values = new HashMap<>(block.m_49966_().values);
        CompoundTag properties = tag.m_128469_("Properties");
        for (Property<?> property : block.getStateDefinition().getProperties())
            property.getValue(properties.m_128461_(property.getName())).ifPresent(value -> values.put(property, value));
        return block.getStateDefinition().state(values);
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return block.toString();
        Map<String, String> named = new TreeMap<>();
        values.forEach((property, value) -> named.put(property.getName(), name(property, value)));
        return block + named.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
