/*
 * Declares the mod's blocks and block entity types as deferred registrations under the
 * "bsp_teleport" namespace, so nothing is built until Forge fires its registry events and each
 * RegistryObject resolves only after that. The block entity suppliers call get() on their block,
 * which works because block entity types are registered after blocks. Both registers must be
 * attached to the mod event bus for any entry to exist.
 */
package com.tortavik.bsp_teleport.registry;

import com.tortavik.bsp_teleport.block.AccessBoardBlock;
import com.tortavik.bsp_teleport.block.AccessBoardBlockEntity;
import com.tortavik.bsp_teleport.block.AccessShopBlock;
import com.tortavik.bsp_teleport.block.AccessShopBlockEntity;
import com.tortavik.bsp_teleport.block.PortalCoreBlock;
import com.tortavik.bsp_teleport.block.PortalCoreBlockEntity;
import com.tortavik.bsp_teleport.block.PortalDoorBlock;
import com.tortavik.bsp_teleport.block.PortalFieldBlock;
import com.tortavik.bsp_teleport.block.PortalFrameBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registry for blocks and block entities (portal frame, portal core, etc.). */
public final class ModBlocks {
    /**
     * Each id given to register becomes "bsp_teleport:<id>" in the block registry.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "bsp_teleport");

    /**
     * Kept apart from BLOCKS because block entity types live in their own registry.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "bsp_teleport");

    public static final RegistryObject<Block> PORTAL_FRAME =
            BLOCKS.register("portal_frame", PortalFrameBlock::new);

    public static final RegistryObject<Block> PORTAL_CORE =
            BLOCKS.register("portal_core", PortalCoreBlock::new);

    public static final RegistryObject<Block> PORTAL_FIELD =
            BLOCKS.register("portal_field", PortalFieldBlock::new);

    public static final RegistryObject<Block> PORTAL_DOOR =
            BLOCKS.register("portal_door", PortalDoorBlock::new);

    public static final RegistryObject<Block> ACCESS_BOARD =
            BLOCKS.register("access_board", AccessBoardBlock::new);

    /**
     * The board's block entity type shares the id "access_board" with its block, which is allowed
     * because the two sit in different registries; the builder is given only ACCESS_BOARD as its
     * block.
     */
    public static final RegistryObject<BlockEntityType<AccessBoardBlockEntity>> ACCESS_BOARD_ENTITY =
            BLOCK_ENTITIES.register("access_board", () ->
                    BlockEntityType.Builder.m_155273_(AccessBoardBlockEntity::new, ACCESS_BOARD.get()).m_58966_(null));

    public static final RegistryObject<Block> ACCESS_SHOP =
            BLOCKS.register("access_shop", AccessShopBlock::new);

    /**
     * Same pattern as the board: one factory, one block, same id as the block.
     */
    public static final RegistryObject<BlockEntityType<AccessShopBlockEntity>> ACCESS_SHOP_ENTITY =
            BLOCK_ENTITIES.register("access_shop", () ->
                    BlockEntityType.Builder.m_155273_(AccessShopBlockEntity::new, ACCESS_SHOP.get()).m_58966_(null));

    /**
     * The core block entity is tied to PORTAL_CORE alone, so this type belongs only to that block.
     */
    public static final RegistryObject<BlockEntityType<PortalCoreBlockEntity>> PORTAL_CORE_ENTITY =
            BLOCK_ENTITIES.register("portal_core", () ->
                    BlockEntityType.Builder.m_155273_(PortalCoreBlockEntity::new, PORTAL_CORE.get()).m_58966_(null));

    private ModBlocks() {
    }
}
