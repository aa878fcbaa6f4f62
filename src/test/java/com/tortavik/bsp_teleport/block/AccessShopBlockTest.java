/*
 * Builds a bare server by hand and registers the mod's blocks, block entities and items on a fresh
 * event bus. It then drives the access shop item and block directly, with no test harness. A plain
 * player tries the item's use first, which must fail and leave the spot empty; the same player
 * tries again after being put on the op list at level 4. The placed shop is checked through
 * AccessShopBlock.parts and controller, and through AccessShops, which must hold it once and drop
 * it again when one upper part is destroyed.
 */
package com.tortavik.bsp_teleport.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_teleport.registry.ModBlocks;
import com.tortavik.bsp_teleport.registry.ModItems;
import com.tortavik.bsp_teleport.shop.AccessShops;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.EventBus;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An access shop goes down from its item and comes off again through the mod's own block code. */
class AccessShopBlockTest {

    @Test
    void only_an_admin_places_a_shop_which_stands_as_one_2x2_piece_and_breaking_a_part_takes_all_four(@TempDir Path world) {
        // The three registries are hooked to this bus before the server is made, since every later
        // step reads ModBlocks or ModItems entries through get().
        EventBus bus = new EventBus();
        ModBlocks.BLOCKS.register(bus);
        ModBlocks.BLOCK_ENTITIES.register(bus);
        ModItems.ITEMS.register(bus);
        MinecraftServer server = new MinecraftServer(world);
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Builder"));
        // Two items in hand: after the refused use and the successful placement exactly one is
        // left, which shows the refused use took none.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ACCESS_SHOP.get(), 2));
        // Looking south (yaw 0) at a spot, so the shop faces north.
        BlockPos at = new BlockPos(10, 64, 10);
        UseOnContext click = new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82539_(at), Direction.UP, at, false));

        assertEquals(InteractionResult.FAIL, ModItems.ACCESS_SHOP.get().useOn(click), "a player who is no admin");
        assertTrue(level.m_8055_(at).m_60795_());

        // Op level 4 turns the same player into an admin. The old click context is reused, since
        // it already holds this player.
        server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(player.m_36316_(), 4, false));
        ModItems.ACCESS_SHOP.get().useOn(click);
        for (BlockPos part : AccessShopBlock.parts(at, Direction.NORTH)) {
            assertInstanceOf(AccessShopBlock.class, level.m_8055_(part).m_60734_(), "part " + part);
            // Every part must name the clicked spot as its controller, so any part leads back to
            // the one shop.
            assertEquals(at, AccessShopBlock.controller(level.m_8055_(part), part));
        }
        assertInstanceOf(AccessShopBlockEntity.class, level.m_7702_(at));
        // Only the controller spot carries a block entity; the other position checked here has
        // none.
        assertNull(level.m_7702_(at.m_7494_()));
        assertEquals(1, player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        // One entry in AccessShops.others shows the placement recorded the shop there as well as
        // putting its blocks in the world.
        assertEquals(1, AccessShops.others(level, BlockPos.f_121853_).size(), "the shop is remembered");

        // Index 3 of parts is an upper wing, away from the controller, so this shows that breaking
        // a non-controller part still clears all four.
        BlockPos upperWing = AccessShopBlock.parts(at, Direction.NORTH).get(3);
        level.m_8055_(upperWing).onDestroyedByPlayer(level, upperWing, player, true, FluidState.EMPTY);
        for (BlockPos part : AccessShopBlock.parts(at, Direction.NORTH))
            assertTrue(level.m_8055_(part).m_60795_(), "part " + part);
        assertNull(level.m_7702_(at));
        // Breaking also removes the shop's AccessShops entry, not only its blocks.
        assertTrue(AccessShops.others(level, BlockPos.f_121853_).isEmpty(), "the shop is forgotten");
    }
}
