/*
 * Drives access shop blocks through the packets their screen sends. An admin places a shop from
 * the item and saves it with ShopSave, which carries a name, a message, the key of a shop to copy
 * from, and entries. A player who uses the block gets the shop view and buys with ShopBuy, which
 * carries the price the player saw. The first test checks that only the current price sells and
 * what the grant is. The second checks that copying another shop takes its message and entries but
 * keeps the target's own name.
 */
package com.tortavik.bsp_teleport.shop;

import static com.tortavik.bsp_teleport.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.api.BspPlayers;
import com.tortavik.bsp_teleport.TestServer;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.access.TokenAssignment;
import com.tortavik.bsp_teleport.access.TokenPrice;
import com.tortavik.bsp_teleport.block.AccessShopBlockEntity;
import com.tortavik.bsp_teleport.network.BandPackets;
import com.tortavik.bsp_teleport.registry.ModItems;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An access shop as its screen drives it: an admin fills it, a player opens it and buys from it. */
class AccessShopsTest {

    /** The admin places a shop at {@code at}: the click that opens it there. */
    private static BlockHitResult place(ServerPlayer admin, BlockPos at) {
        // The click is on the top face of at. The admin holds the shop item, and useOn is called
        // directly with that click.
        BlockHitResult hit = new BlockHitResult(Vec3.m_82539_(at), Direction.UP, at, false);
        admin.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ACCESS_SHOP.get()));
        ModItems.ACCESS_SHOP.get().useOn(new UseOnContext(admin, InteractionHand.MAIN_HAND, hit));
        return hit;
    }

    @Test
    void a_player_buys_rent_at_the_shops_price_and_a_stale_price_sells_nothing(@TempDir Path world) throws Exception {
        try (TestServer s = new TestServer(world, "[access]\nenabled = true\n")) {
            ServerPlayer admin = s.join("ivy"), buyer = s.join("jay");
            s.op(admin);
            BlockPos at = new BlockPos(3, 64, 3);
            BlockHitResult hit = place(admin, at);
            // Entry number 3 matches the number of the token assigned just after.
            send(admin, new BandPackets.ShopSave(at, "Gate", "", "", List.of(new ShopEntry(3, true, false))));
            // Token 3 grants the server arena for 24 hours at 50 coins, so the buyer's 80 coins
            // cover one purchase.
            AccessService.setToken(s.server, new TokenAssignment(3, AccessGrant.Kind.SERVER, "arena", 24, "",
                    new TokenPrice(true, 50, false, false, 0, false)));
            BspPlayers.giveCoins(buyer, 80);

            // Using the shop block as the buyer must send the buyer a Shop packet whose view is
            // named Gate.
            s.server.m_129783_().m_8055_(at).use(s.server.m_129783_(), buyer, InteractionHand.MAIN_HAND, hit);
            assertTrue(s.seen(buyer).stream().anyMatch(p -> p instanceof BandPackets.Shop shop
                    && shop.view().name().equals("Gate")), s.seen(buyer).toString());
            // The buyer offers 40 while the token costs 50, so this stale price must sell nothing
            // and leave all 80 coins.
            send(buyer, new BandPackets.ShopBuy(at, 0, 3, 40, false, false));
            assertEquals(80, BspPlayers.coinValue(buyer));
            send(buyer, new BandPackets.ShopBuy(at, 0, 3, 50, false, false));
            // At the current price of 50, 80 - 50 = 30 coins remain.
            assertEquals(30, BspPlayers.coinValue(buyer));
            assertEquals(AccessGrant.Tier.RENT, AccessService.grantsOf(s.server, buyer.m_20148_()).get(0).tier());
            // The 24 hours of the token are shown as 1d 0h.
            assertTrue(s.said(buyer).contains("Access to arena granted for 1d 0h."), s.said(buyer));
        }
    }

    @Test
    void an_admin_copies_another_shops_offer_and_message_but_keeps_the_name(@TempDir Path world) throws Exception {
        try (TestServer s = new TestServer(world, "[access]\nenabled = true\n")) {
            ServerPlayer admin = s.join("kit");
            s.op(admin);
            BlockPos first = new BlockPos(3, 64, 3), second = new BlockPos(-4, 64, 3);
            place(admin, first);
            place(admin, second);
            // North gets a message and one entry, while South gets only a name.
            send(admin, new BandPackets.ShopSave(first, "North", "Rent here", "", List.of(new ShopEntry(5, true, true))));
            send(admin, new BandPackets.ShopSave(second, "South", "", "", List.of()));
            // others lists the shops other than second, and with two placed, its first is North.
            String key = AccessShops.others(s.server.m_129783_(), second).get(0).key();
            // South is saved with an empty name and no entries but with North's key. It must take
            // North's message and entries and keep its own name, South.
            send(admin, new BandPackets.ShopSave(second, "", "", key, List.of()));
            AccessShopBlockEntity copy = (AccessShopBlockEntity) s.server.m_129783_().m_7702_(second);
            assertEquals(List.of("South", "Rent here", List.of(new ShopEntry(5, true, true))),
                    List.of(copy.name(), copy.message(), copy.entries()));
        }
    }
}
