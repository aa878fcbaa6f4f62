/*
 * Tests how /spawn and warps are priced and paid. Each test runs inside withSpawnSetUp, which
 * turns the warmup off and afterwards restores the spawn warp, this server's own spawn point and
 * the warmup. Inside, a test saves warps at fixed spots and makes a mock player funded through
 * BspBank or a teleport ticket. It builds the band with BandService to check the shown price and
 * whether it is payable, then teleports and checks both where the player is and the pieces left.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.band.BandData;
import com.tortavik.bsp_teleport.band.BandService;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.teleport.NetworkSpawn;
import com.tortavik.bsp_teleport.teleport.TeleportActions;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * What {@code /spawn} charges is the price of the network spawn warp: the band shows that
 * price, a server's own spawn point stays free, store credit pays a warp's cost, and an
 * operator still sees the prices while travelling free.
 */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class SpawnPriceGameTests {

    /**
     * Structure template name shared by every test here, used as given.
     */
    private static final String EMPTY = "empty";

    /**
     * Makes a mock player and credits that many pieces to their bank only for a positive amount;
     * the credit's result callback does nothing.
     */
    private static ServerPlayer withPieces(GameTestHelper h, long pieces) {
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        if (pieces > 0) BspBank.credit(h.m_177100_().m_7654_(),
                player.m_20148_(), pieces, "test", "test", ok -> { });
        return player;
    }

    /**
     * A position on this server in the test level's dimension, at height 90 and facing 0, 0. The
     * tests pass x and z ending in .5, so each spot is the centre of a block.
     */
    private static Position spot(GameTestHelper h, double x, double z) {
        return new Position(TeleportConfig.serverName(), h.m_177100_()
                .m_46472_().m_135782_().toString(), x, 90, z, 0, 0);
    }

    /**
     * Compares only x and z, each within one block; height is left out, so where the player lands
     * vertically does not matter.
     */
    private static boolean near(ServerPlayer player, Position p) {
        return Math.abs(player.m_20185_() - p.x()) < 1.0 && Math.abs(player.m_20189_() - p.z()) < 1.0;
    }

    /** Run {@code body} with warmup off, then restore the spawn warp, this server's own
     *  spawn point and the warmup as they were. */
    private static void withSpawnSetUp(GameTestHelper h, Runnable body) {
        MinecraftServer server = h.m_177100_().m_7654_();
        TeleportData data = TeleportData.get(server);
        // A null warp here means there was none, so the finally block deletes any warp the body
        // saved under the spawn warp's name instead of leaving it behind.
        Warp warpBefore = data.warp(NetworkSpawn.warpName());
        Position ownBefore = data.spawn();
        int warmupBefore = TeleportConfig.WARMUP_SECONDS.get();
        try {
            // With warmup at 0, the tests can check the player's position straight after the
            // teleport call returns.
            TeleportConfig.WARMUP_SECONDS.set(0);
            body.run();
        } finally {
            TeleportConfig.WARMUP_SECONDS.set(warmupBefore);
            data.setSpawn(ownBefore);
            if (warpBefore != null) data.setWarp(warpBefore); else data.deleteWarp(NetworkSpawn.warpName());
        }
    }

    @GameTest(m_177046_ = EMPTY)
    public static void spawn_pays_the_spawn_warps_price_and_the_band_shows_it(GameTestHelper h) {
        withSpawnSetUp(h, () -> {
            TeleportData data = TeleportData.get(h.m_177100_().m_7654_());
            Position at = spot(h, 40.5, 40.5);
            // Clearing this server's own spawn point leaves the spawn warp as what /spawn uses and
            // prices.
            data.setSpawn(null);
            data.setWarp(new Warp(NetworkSpawn.warpName(), at, 500, false));

            ServerPlayer rich = withPieces(h, 1000);
            // The bank is read back rather than taken as 1000, and the 500 is checked as a
            // difference from it.
            long bank = BspCore.pieces(rich);

            // The band names the spawn warp's price and that the player can pay it.
            BandData band = BandService.build(rich);
            h.m_246336_(band.hasSpawn() && band.spawnCost() == 500 && band.spawnPieces()
                            && band.spawnAfford(),
                    "the band's Spawn shows 500 pieces the player can pay: " + band.spawnCost()
                            + " " + band.spawnPieces() + " " + band.spawnAfford());

            h.m_246336_(TeleportActions.spawn(rich), "/spawn goes");
            h.m_246336_(near(rich, at), "to the spawn warp: " + rich.m_20182_());
            h.m_246336_(BspCore.pieces(rich) == bank - 500,
                    "and takes its 500 pieces: " + BspCore.pieces(rich));

            // A second mock player with no pieces cannot meet the same 500 price, so the band, the
            // command and the position all show the refusal.
            ServerPlayer poor = withPieces(h, 0);
            h.m_277053_(BandService.build(poor).spawnAfford(),
                    "the band shows a player with no pieces that they cannot pay");
            h.m_277053_(TeleportActions.spawn(poor), "and /spawn refuses them");
            h.m_277053_(near(poor, at), "they did not move");
        });
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void a_servers_own_spawn_point_stays_free(GameTestHelper h) {
        // With no spawn warp, /spawn goes to this server's own spawn point for free.
        withSpawnSetUp(h, () -> {
            TeleportData data = TeleportData.get(h.m_177100_().m_7654_());
            Position own = spot(h, -35.5, 20.5);
            // The reverse of the first test's setup: no spawn warp and an own spawn point set, so
            // /spawn should cost 0 and be payable with an empty bank.
            data.deleteWarp(NetworkSpawn.warpName());
            data.setSpawn(own);

            ServerPlayer player = withPieces(h, 0);
            BandData band = BandService.build(player);
            h.m_246336_(band.hasSpawn() && band.spawnCost() == 0 && band.spawnAfford(),
                    "Spawn is free with no spawn warp");
            h.m_246336_(TeleportActions.spawn(player), "/spawn goes with nothing in the bank");
            h.m_246336_(near(player, own), "to this server's own spawn point: " + player.m_20182_());
        });
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void store_credit_pays_a_warps_own_cost(GameTestHelper h) {
        // A 300 warp with an empty bank and a 500-piece ticket: 300 comes off the
        // ticket and the rest of it stays.
        withSpawnSetUp(h, () -> {
            TeleportData data = TeleportData.get(h.m_177100_().m_7654_());
            Position at = spot(h, 55.5, -30.5);
            String name = "tp_credit_warp_test";
            // The warp is saved under its own name, not as the spawn warp. The inner finally
            // deletes it, and withSpawnSetUp restores the spawn warp.
            data.setWarp(new Warp(name, at, 300, false));
            try {
                ServerPlayer player = withPieces(h, 0);
                // The check below shows that teleportPieces counts the ticket while pieces counts
                // only the bank.
                BspCore.testTeleportTicket(player, 500L);
                h.m_246336_(BspCore.pieces(player) == 0
                        && BspCore.teleportPieces(player) == 500,
                        "an empty bank and 500 in credit");

                Warp warp = data.warp(name);
                h.m_246336_(TeleportActions.affords(player, warp),
                        "the band's GO key is not dimmed for a player paying with credit");
                h.m_246336_(TeleportActions.warp(player, name),
                        "the warp is not refused");
                h.m_246336_(near(player, at), "the player moved: " + player.m_20182_());
                // 500 on the ticket less the 300 price leaves 200.
                h.m_246336_(BspCore.teleportPieces(player) == 200,
                        "and 300 came off the credit: "
                                + BspCore.teleportPieces(player));
            } finally {
                data.deleteWarp(name);
            }
        });
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public static void an_admin_sees_warp_prices_and_travels_free(GameTestHelper h) {
        // An operator travels free, but the band still shows the prices.
        withSpawnSetUp(h, () -> {
            MinecraftServer server = h.m_177100_().m_7654_();
            TeleportData data = TeleportData.get(server);
            Position spawnAt = spot(h, 25.5, -45.5);
            Position at = spot(h, -60.5, 35.5);
            String name = "tp_admin_price_test";
            data.setSpawn(null);
            // The spawn warp and the named warp both cost 50, so the price is checked on the
            // band's warp list and on its Spawn entry.
            data.setWarp(new Warp(NetworkSpawn.warpName(), spawnAt, 50, false));
            data.setWarp(new Warp(name, at, 50, false));

            ServerPlayer admin = withPieces(h, 0);
            // Make the test player an operator for the test.
            server.m_6846_().m_11307_().m_11381_(new ServerOpListEntry(admin.m_36316_(), 4, false));
            try {
                h.m_246336_(TeleportActions.warpsFree(admin),
                        "an operator travels free");
                BandData band = BandService.build(admin);
                BandData.WarpEntry entry = band.warps().stream()
                        .filter(w -> w.name().equals(name)).findFirst().orElse(null);
                // For an operator with an empty bank, afford is expected true while the cost still
                // reads 50: the price is shown but marked payable.
                h.m_246336_(entry != null && entry.cost() == 50 && entry.pieces() && entry.afford(),
                        "the band shows the warp's 50 pieces, payable: " + entry);
                h.m_246336_(band.spawnCost() == 50 && band.spawnPieces() && band.spawnAfford(),
                        "and Spawn's 50 pieces: " + band.spawnCost() + " " + band.spawnPieces()
                                + " " + band.spawnAfford());

                h.m_246336_(TeleportActions.warp(admin, name),
                        "the warp goes with nothing in the bank");
                h.m_246336_(near(admin, at), "the admin moved: " + admin.m_20182_());
                h.m_246336_(TeleportActions.spawn(admin),
                        "and so does Spawn");
                h.m_246336_(near(admin, spawnAt), "to the spawn warp: " + admin.m_20182_());
            } finally {
                server.m_6846_().m_11307_().m_11393_(admin.m_36316_());
                data.deleteWarp(name);
            }
        });
        h.m_177412_();
    }
}
