/*
 * Holds one access-board panel's display settings (style, size and title), keeps them in the world
 * save and in sync with clients. configure is the server-side entry point: it clamps and trims the
 * values, marks the entity changed and pushes an update. A single write method serves both saving
 * and the client update tag, so both carry the same three keys.
 */
package com.tortavik.bsp_teleport.block;

import com.tortavik.bsp_teleport.registry.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * One panel of an access board; stores the display's style, size and title.
 */
public class AccessBoardBlockEntity extends BlockEntity {
    /**
     * Style ids run 0 to 2, and configure clamps between the first and last, so any new style must
     * keep that order.
     */
    public static final int STYLE_BARS = 0;
    public static final int STYLE_TILES = 1;
    public static final int STYLE_COLUMNS = 2;

    public static final int TITLE_MAX = 28;

    private int style = STYLE_BARS;
    private int size = 100;
    private String title = "HOME SERVERS";

    public AccessBoardBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ACCESS_BOARD_ENTITY.get(), pos, state);
    }

    public int style() { return style; }
    public int size() { return size; }
    public String title() { return title; }

    /** Applies the look and pushes it to clients. Call on the server. */
    public void configure(int style, int size, String title) {
        this.style = Mth.m_14045_(style, STYLE_BARS, STYLE_COLUMNS);
        this.size = Mth.m_14045_(size, 60, 160);
        // A 30-character title keeps only its first 28; shorter titles are kept as given.
        this.title = title.length() > TITLE_MAX ? title.substring(0, TITLE_MAX) : title;
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    /** Big AABB so the display keeps rendering when the block is off-screen but the board isn't. */
    @Override
    public AABB getRenderBoundingBox() {
        // The panel's one-block box grows by 8 on every side, a 17-block cube centred on the
        // panel.
        return new AABB(f_58858_).m_82400_(8.0);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Style", style);
        tag.m_128405_("Size", size);
        tag.m_128359_("Title", title);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A tag without Title leaves all three defaults in place; size is clamped to the same 60
        // to 160 range that configure uses.
        if (tag.m_128441_("Title")) {
            style = tag.m_128451_("Style");
            size = Mth.m_14045_(tag.m_128451_("Size"), 60, 160);
            title = tag.m_128461_("Title");
        }
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        m_183515_(tag);
        return tag;
    }

    public @Nullable ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public @Nullable Packet m_58483_() {
        return getUpdatePacket();
    }
}
