/*
 * Game test for the multi-block access shop. It places two shops and checks that every part of the
 * first points back at its controller, which alone holds a block entity. It then exercises the
 * controller's settings: trimming and range limits in configure, loading an older slot layout, and
 * a save and load round trip. Next it checks that the second shop lists the first for Copy from,
 * and that replacing the controller with air removes every part and drops it from that list.
 * Finally, all part positions of both shops are cleared whatever the outcome.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.block.AccessShopBlock;
import com.tortavik.bsp_teleport.block.AccessShopBlockEntity;
import com.tortavik.bsp_teleport.registry.ModBlocks;
import com.tortavik.bsp_teleport.shop.AccessShops;
import com.tortavik.bsp_teleport.shop.ShopEntry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class AccessShopGameTests {

    /** Builds a shop facing north at the given spot, with all its parts. */
    private static BlockPos place(GameTestHelper h, BlockPos rel) {
        final ServerLevel level = h.m_177100_();
        final BlockPos c = h.m_177449_(rel);
        // The controller is set first with FACING north, and placeParts then builds the rest from
        // the same facing. That is why parts(c, Direction.NORTH) later finds every part.
        level.m_7731_(c, ModBlocks.ACCESS_SHOP.get().m_49966_().m_61124_(AccessShopBlock.FACING, Direction.NORTH), 3);
        AccessShopBlock.placeParts(level, c, Direction.NORTH);
        return c;
    }
    @GameTest(m_177046_ = "empty")
    public static void a_shop_stands_keeps_its_settings_and_goes_as_one(GameTestHelper h) {
        final ServerLevel level = h.m_177100_();
        final BlockPos a = place(h, new BlockPos(1, 1, 1));
        // Second shop, used only as the one that looks up other shops for Copy from.
        final BlockPos b = place(h, new BlockPos(4, 1, 4));
        try {
            // Every part points at the controller.
            for (BlockPos p : AccessShopBlock.parts(a, Direction.NORTH)) {
                final BlockState s = level.m_8055_(p);
                h.m_246336_(s.m_60734_() instanceof AccessShopBlock && AccessShopBlock.controller(s, p).equals(a),
                        "every part points at the controller: " + p);
            }
            h.m_246336_(level.m_7702_(a) instanceof AccessShopBlockEntity, "the controller holds the settings");
            h.m_246336_(level.m_7702_(a.m_7494_()) == null, "the other parts hold none");

            // Values are kept in range and the name is trimmed.
            final AccessShopBlockEntity shop = (AccessShopBlockEntity) level.m_7702_(a);
            // The second entry's token 99 is out of range and must come back as 20, with rent kept
            // and full false. Two spaces on each side of the name are trimmed away.
            shop.configure("  Spawn shop  ", "Tokens here", List.of(new ShopEntry(2, true, true), new ShopEntry(99, true, false)));
            h.m_246336_("Spawn shop".equals(shop.name()), "the name is trimmed: " + shop.name());
            final ShopEntry bad = shop.entries().get(1);
            h.m_246336_(bad.token() == 20 && bad.rent() && !bad.full(),
                    "values are kept in range: " + bad);

            // An old slot with hours and prices loads as token and tiers.
            final CompoundTag old = new CompoundTag();
            // A slot in the older layout, with hours and a price per tier. Loading keeps only the
            // token and the two tier flags, so Token 3, Rent false and Full true give ShopEntry(3,
            // false, true).
            old.m_128405_("Token", 3); old.m_128379_("Rent", false); old.m_128405_("RentHours", 48); old.m_128405_("RentPrice", 500);
            old.m_128379_("Full", true); old.m_128405_("FullPrice", 9000);
            h.m_246336_(ShopEntry.load(old).equals(new ShopEntry(3, false, true)), "an old slot loads as token and tiers: " + ShopEntry.load(old));

            // The settings survive a save and load.
            final CompoundTag tag = shop.m_187482_();
            // A fresh entity at the same spot receives only the saved tag, so matching name,
            // message and entries shows the tag alone carries them.
            final AccessShopBlockEntity copy = new AccessShopBlockEntity(a, level.m_8055_(a));
            copy.m_142466_(tag);
            h.m_246336_(copy.name().equals("Spawn shop") && copy.message().equals("Tokens here") && copy.entries().equals(shop.entries()),
                    "the settings survive a save and load");

            // The other shop lists this one for Copy from.
            h.m_246336_(AccessShops.others(level, b).stream().anyMatch(k -> k.pos().equals(a) && k.name().equals("Spawn shop")),
                    "the other shop lists this one for Copy from");

            // Removing the controller takes every part and takes the shop off the list.
            level.m_7731_(a, Blocks.f_50016_.m_49966_(), 3);
            for (BlockPos p : AccessShopBlock.parts(a, Direction.NORTH))
                h.m_246336_(!(level.m_8055_(p).m_60734_() instanceof AccessShopBlock), "removing the controller takes every part: " + p);
            h.m_246336_(AccessShops.others(level, b).stream().noneMatch(k -> k.pos().equals(a)), "and takes it off the list");
            h.m_177412_();
        } finally {
            // Clear both shops.
            for (BlockPos c : List.of(a, b))
                for (BlockPos p : AccessShopBlock.parts(c, Direction.NORTH))
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
