/*
 * Game tests for access tokens that carry a price. The first saves a token to NBT and loads it
 * back, then removes the Prices entry to show that such a tag loads as not for sale. The second
 * sends a player through a refused trip, an offered purchase and the trip carrying on. It changes
 * shared server state: the access config flag, the target's restricted mark and token slot 20. So
 * it records each value first, and one cleanup runnable puts them back whether setup throws or the
 * delayed checks finish.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessRules;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.access.TokenAssignment;
import com.tortavik.bsp_teleport.access.TokenPrice;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.shop.AccessShops;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class AccessOfferGameTests {

    /**
     * Restricted server name shared by both tests; cleanup only reverts the restriction recorded
     * for this name.
     */
    private static final String TARGET = "TP-Offer-Test";

    @GameTest(m_177046_ = "empty")
    public static void a_token_keeps_its_price_through_a_save(GameTestHelper h) {
        // Several fields are set at once, so a save that dropped any one of them would break the
        // equality check below.
        final TokenPrice price = new TokenPrice(true, 500, true, true, 5000, false);
        final TokenAssignment token = new TokenAssignment(20, AccessGrant.Kind.SERVER, TARGET, 168,
                "Access Shop at spawn", price);

        final CompoundTag tag = token.save();
        // The tag is loaded twice, once for the comparison and once more for the message, so a
        // failure shows what actually came back.
        h.m_246336_(TokenAssignment.load(tag).equals(token), "the price survives a save and load: " + TokenAssignment.load(tag));

        // A token saved without prices is not for sale.
        tag.m_128473_("Prices");
        h.m_246336_(TokenAssignment.load(tag).price().equals(TokenPrice.NONE), "a token saved before prices is not for sale");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 100)
    public static void use_now_in_the_pop_up_buys_at_the_token_price_and_carries_on(GameTestHelper h) {
        final MinecraftServer server = h.m_177100_().m_7654_();
        final TeleportData data = TeleportData.get(server);
        // These three values are recorded before anything changes so cleanup can restore them. A
        // null token means slot 20 was empty, and cleanup then clears it instead of setting it.
        final boolean enabledBefore = TeleportConfig.ACCESS_ENABLED.get();
        final boolean restrictedBefore = data.restrictedServers().stream().anyMatch(s -> s.equalsIgnoreCase(TARGET));
        final TokenAssignment tokenBefore = AccessService.tokens(server).get(20);

        final ServerPlayer player = TestPlayers.mockServerPlayer(h);
        player.m_20219_(h.m_177227_(new Vec3(1.5, 2, 1.5)));
        // Counts how often the refused trip is carried on; the delayed checks expect exactly one.
        final AtomicInteger trips = new AtomicInteger();

        // Runs from two places: the catch around setup, and the finally of the delayed block.
        // Either way, the player's grant is revoked first and the token, restriction and config
        // flag follow.
        final Runnable cleanup = () -> {
            AccessService.revoke(server, player.m_20148_(), AccessGrant.Kind.SERVER, TARGET);
            if (tokenBefore == null) AccessService.clearToken(server, 20);
            else AccessService.setToken(server, tokenBefore);
            data.setRestricted(TARGET, restrictedBefore);
            TeleportConfig.ACCESS_ENABLED.set(enabledBefore);
        };
        try {
            TeleportConfig.ACCESS_ENABLED.set(true);
            data.setRestricted(TARGET, true);
            // Slot 20 sells server access to TARGET at a price built from TokenPrice.NONE. The
            // purchases below are judged against this price.
            AccessService.setToken(server, new TokenAssignment(20, AccessGrant.Kind.SERVER, TARGET, 48, "",
                    TokenPrice.NONE.with(false, true, 0, true)));
            h.m_277053_(AccessService.mayEnter(player, TARGET), "no access to start with");

            // The denial stores trips::incrementAndGet as the trip to resume; the counter later
            // shows whether it ran and how often.
            AccessService.deny(player, AccessGrant.Kind.SERVER, TARGET, trips::incrementAndGet);

            // A tier not for sale and a price other than the token's are both refused.
            AccessShops.buyOffered(player, 20, 0, true, false);
            // Each refused call differs from the accepted purchase in one argument. The call above
            // passes true in the fourth place (the tier), and this one passes 7 instead of 0 (the
            // price).
            AccessShops.buyOffered(player, 20, 7, false, false);
            h.m_277053_(AccessService.mayEnter(player, TARGET), "a tier not for sale, or a price other than the token's, is refused");
        } catch (RuntimeException | AssertionError e) {
            cleanup.run();
            throw e;
        }

        // Same token, price and tier flags as the purchase the checks expect to succeed; its
        // effects are checked in the delayed block.
        AccessShops.buyOffered(player, 20, 0, false, false);
        // Cleanup runs after this block whether its checks pass or fail, so shared state is restored
        // either way.
        h.m_177361_(() -> {
            try {
                // Checked against the current wall-clock time, so the rent grant must exist and
                // not yet have expired.
                h.m_246336_(AccessRules.has(AccessService.grantsOf(server, player.m_20148_()), AccessGrant.Kind.SERVER, TARGET, System.currentTimeMillis()), "USE NOW grants the rent");
                h.m_246336_(trips.get() == 1, "and the refused trip goes ahead once: " + trips.get());

                // Resuming again does not repeat the trip.
                AccessService.resumeTrip(player, AccessGrant.Kind.SERVER, TARGET);
                h.m_246336_(trips.get() == 1, "a trip is carried on only once");

                // Buying again while access is held leaves the expiry as it was.
                final long expiry = AccessRules.find(AccessService.grantsOf(server, player.m_20148_()), AccessGrant.Kind.SERVER, TARGET).expiresMs();
                AccessShops.buyOffered(player, 20, 0, false, false);
                h.m_246336_(AccessRules.find(AccessService.grantsOf(server, player.m_20148_()), AccessGrant.Kind.SERVER, TARGET).expiresMs() == expiry,
                        "the pop-up sells nothing to a player who already has access");
            } finally {
                cleanup.run();
            }
        });
    }
}
