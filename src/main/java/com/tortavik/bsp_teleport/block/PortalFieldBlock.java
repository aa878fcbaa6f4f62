/*
 * Implements the portal plane block, whose state holds an axis and a colour. The axis picks one of
 * two thin slab shapes and the band that particles spread in. The colour's tint sets the dust
 * colour. When a server player is inside it, m_7892_ passes the level, position and player to
 * Portals.touched, while other entities and client levels are ignored.
 */
package com.tortavik.bsp_teleport.block;

import com.tortavik.bsp_teleport.portal.PortalColour;
import com.tortavik.bsp_teleport.portal.Portals;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * The portal plane. Entities pass through it; a server player touching it is
 * handed to {@link Portals#touched}. It is thin along its axis, glows, and
 * gives off dust particles in its colour's tint.
 */
public class PortalFieldBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.f_61364_;
    /**
     * Values come from the PortalColour enum; m_214162_ reads each value's tint().
     */
    public static final EnumProperty<PortalColour> COLOUR = EnumProperty.m_61587_("colour", PortalColour.class);

    /**
     * Spans 0 to 16 in x and y and 6 to 10 in z, a slab four units thick, centred in z, for a
     * plane along X.
     */
    private static final VoxelShape X_SHAPE = Block.m_49796_(0, 0, 6, 16, 16, 10);
    /**
     * The same slab turned a quarter, thin in x, used for every axis other than X.
     */
    private static final VoxelShape Z_SHAPE = Block.m_49796_(6, 0, 0, 10, 16, 16);

    public PortalFieldBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283772_)
                .m_60913_(-1.0f, 3.6E6f)
                .m_60910_() // entities pass through
                .m_222994_()
                .m_60955_()
                .m_60953_(s -> 11)
                .m_60918_(SoundType.f_56744_)
                .m_278166_(PushReaction.BLOCK));
        // Both properties set here must also be added in m_7926_.
        m_49959_(f_49792_.m_61090_().m_61124_(AXIS, Direction.Axis.X).m_61124_(COLOUR, PortalColour.DEFAULT));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(AXIS, COLOUR);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return state.m_61143_(AXIS) == Direction.Axis.X ? X_SHAPE : Z_SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        return PortalBlocks.mayBreak(player) && super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Both pattern checks bind the narrowed types that Portals.touched takes; for a client
        // level or any entity that is not a ServerPlayer, nothing happens.
        if (level instanceof ServerLevel sl && entity instanceof ServerPlayer player) {
            Portals.touched(sl, pos, player);
        }
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // The sound plays only when the draw bounded by 100 is 0. Its pitch is 0.8 plus 0.4 times
        // a random float.
        if (random.m_188503_(100) == 0) {
            level.m_7785_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    SoundEvents.f_12286_, SoundSource.BLOCKS, 0.3f, random.m_188501_() * 0.4f + 0.8f, false);
        }
        // The tint is read as 0xRRGGBB with each byte scaled to 0–1, so 0x19D3B0 gives about
        // 0.098, 0.827 and 0.690. Bits above the low 24 are masked away.
        int tint = state.m_61143_(COLOUR).tint();
        Vector3f rgb = new Vector3f(
                ((tint >> 16) & 0xFF) / 255f,
                ((tint >> 8) & 0xFF) / 255f,
                (tint & 0xFF) / 255f);
        for (int i = 0; i < 2; i++) {
            boolean alongX = state.m_61143_(AXIS) == Direction.Axis.X;
            // Along X, x roams the whole block while z stays near the centre. 0.5 + (r - 0.5) *
            // 0.25 gives 0.375 to 0.625 for r in 0 to 1, the same band as the 6–10 slab. For Z the
            // two coordinates swap roles.
            double px = pos.m_123341_() + (alongX ? random.m_188500_() : 0.5 + (random.m_188500_() - 0.5) * 0.25);
            double pz = pos.m_123343_() + (alongX ? 0.5 + (random.m_188500_() - 0.5) * 0.25 : random.m_188500_());
            // Dust tinted rgb at scale 0.8, with only a small upward motion of 0.01.
            level.m_7106_(new DustParticleOptions(rgb, 0.8f),
                    px, pos.m_123342_() + random.m_188500_(), pz, 0, 0.01, 0);
        }
    }
}
