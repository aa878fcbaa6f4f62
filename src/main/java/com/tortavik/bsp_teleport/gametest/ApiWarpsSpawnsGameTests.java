/*
 * Game tests for the public API's warp and spawn lookups; each writes its own fixtures into the
 * server's teleport data and undoes them in a finally block. The warp test adds a plain warp and a
 * portal warp on another server, then reads warps() from a separate thread. It checks positions,
 * flags, case-insensitive name order, that the list refuses changes, and that a deleted warp
 * leaves it. The spawn tests cover lookup by empty, exact and case-changed names, another server's
 * entry in the shared table, an unknown server, and a network spawn warp that must not count as a
 * spawn.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.api.BspTeleportApi;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.api.WarpInfo;
import com.tortavik.bsp_teleport.data.ApiSnapshot;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.teleport.NetworkSpawn;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class ApiWarpsSpawnsGameTests {

    /**
     * find matches these names ignoring case, so the checks do not depend on how the API cases
     * them.
     */
    private static final String PLAIN = "apitest_plain";
    private static final String PORTAL = "apitest_portal";

    /**
     * warps() lists every warp, sorted by name, each with its full position, read from another thread.
     */
    @GameTest(m_177046_ = "empty")
    public static void warps_are_listed_with_their_positions(GameTestHelper h) {
        final TeleportData data = TeleportData.get(h.m_177100_().m_7654_());
        final String here = TeleportConfig.serverName();
        // Each field has its own value, so the field-by-field comparison below would notice two of
        // them being swapped.
        final Position plainAt = new Position(here, "minecraft:overworld", 12.5, 70, -3.5, 90, 10);
        final Position portalAt = new Position("BSP-Elsewhere", "minecraft:the_nether", -40.5, 64, 8.5, 0, 0);
        try {
            data.setWarp(new Warp(PLAIN, plainAt, 5, true, "minecraft:compass"));
            // Built with the extra trailing true; this is the warp expected to report portal() as
            // true.
            data.setWarp(new Warp(PORTAL, portalAt, 0, false, "", true));

            AtomicReference<List<WarpInfo>> seen = new AtomicReference<>();
            // warps() is called off the server thread, and its result comes back through the
            // AtomicReference.
            Thread reader = new Thread(() -> seen.set(BspTeleportApi.get().warps()), "BSP-Teleport API test reader");
            reader.start();
            // Waits at most 5000 ms. If the reader has not finished by then, seen is still null
            // and the test reports a failure instead of waiting on.
            reader.join(5000);
            List<WarpInfo> warps = seen.get();
            if (warps == null) { h.m_177284_("warps() answered nothing from another thread"); return; }

            WarpInfo plain = find(warps, PLAIN), portal = find(warps, PORTAL);
            if (plain == null || portal == null) { h.m_177284_("both warps are listed, the portal warp too: " + warps); return; }
            Destination p = plain.position();
            if (!p.server().equals(here) || !p.world().equals("minecraft:overworld") || p.x() != 12.5 || p.y() != 70 || p.z() != -3.5 || p.yaw() != 90 || p.pitch() != 10) {
                h.m_177284_("the warp's position, with this server named: " + p); return;
            }
            if (!plain.restricted() || !plain.icon().equals("minecraft:compass") || plain.portal()) {
                h.m_177284_("restricted, icon and portal flag of the plain warp: " + plain); return;
            }
            Destination q = portal.position();
            if (!portal.portal() || !q.server().equals("BSP-Elsewhere") || !q.world().equals("minecraft:the_nether") || q.x() != -40.5) {
                h.m_177284_("the portal warp on another server: " + portal); return;
            }

            // Each adjacent pair is compared ignoring case; for example, apitest_plain must come
            // before apitest_portal because l sorts before o.
            for (int i = 1; i < warps.size(); i++)
                if (String.CASE_INSENSITIVE_ORDER.compare(warps.get(i - 1).name(), warps.get(i).name()) > 0) {
                    h.m_177284_("warps() is sorted by name: " + warps); return;
                }

            // clear() must throw UnsupportedOperationException; if it returns normally, the list
            // could be changed and the test fails.
            try { warps.clear(); h.m_177284_("the list cannot be changed"); return; } catch (UnsupportedOperationException ignored) {}

            data.deleteWarp(PLAIN);
            // A fresh call after the deletion, on the test's own thread.
            if (find(BspTeleportApi.get().warps(), PLAIN) != null) { h.m_177284_("a deleted warp leaves the list"); return; }

            h.m_177412_();
        } catch (InterruptedException e) {
            h.m_177284_("interrupted");
        } finally {
            // Remove the test warps.
            data.deleteWarp(PLAIN);
            data.deleteWarp(PORTAL);
        }
    }

    /**
     * spawn() finds this server's /setspawn point and another server's spawn from the shared table.
     */
    @GameTest(m_177046_ = "empty")
    public static void a_spawn_is_found_on_this_server_and_another(GameTestHelper h) {
        final TeleportData data = TeleportData.get(h.m_177100_().m_7654_());
        // The current spawn, possibly null, is kept and written back in finally.
        final Position before = data.spawn();
        final String here = TeleportConfig.serverName();
        final Position own = new Position(here, "minecraft:overworld", -20.5, 71, 5.5, 180, 0);
        final Position other = new Position("BSP-Elsewhere", "minecraft:overworld", 100.5, 80, 200.5, 0, 0);
        try {
            data.setSpawn(own);
            // Another server's spawn in the shared table.
            ApiSnapshot.replaceSpawns(Map.of("BSP-Elsewhere", other));

            BspTeleportApi api = BspTeleportApi.get();
            // This server's /setspawn point, asked for with no name or under any case of its own.
            for (String asCalled : List.of("", here, here.toUpperCase(Locale.ROOT), here.toLowerCase(Locale.ROOT))) {
                Optional<Destination> d = api.spawn(asCalled);
                if (d.isEmpty() || !d.get().server().equals(here) || d.get().x() != -20.5 || d.get().y() != 71 || d.get().yaw() != 180) {
                    h.m_177284_("spawn(\"" + asCalled + "\") is this server's /setspawn point: " + d); return;
                }
            }
            // Another server's spawn, its name matched ignoring case.
            Optional<Destination> there = api.spawn("bsp-elsewhere");
            if (there.isEmpty() || !there.get().server().equals("BSP-Elsewhere") || there.get().z() != 200.5) {
                h.m_177284_("another server's spawn from the shared table, matched ignoring case: " + there); return;
            }

            h.m_177412_();
        } finally {
            data.setSpawn(before);
            ApiSnapshot.replaceSpawns(Map.of());
        }
    }

    /**
     * An unknown server has no spawn, and neither has this one without /setspawn, even when a
     * network spawn warp is set.
     */
    @GameTest(m_177046_ = "empty")
    public static void an_unknown_server_or_no_setspawn_gives_empty(GameTestHelper h) {
        final TeleportData data = TeleportData.get(h.m_177100_().m_7654_());
        final Position before = data.spawn();
        // Recorded so an existing network spawn warp can be put back. If there was none, the
        // test's warp is just deleted.
        final Warp warpBefore = data.warp(NetworkSpawn.warpName());
        final String here = TeleportConfig.serverName();
        try {
            BspTeleportApi api = BspTeleportApi.get();
            // Checked before any fixture is set, against whatever data the server already holds.
            if (api.spawn("BSP-NoSuchServer").isPresent()) { h.m_177284_("an unknown server has no spawn"); return; }
            // No /setspawn point, only the network spawn warp.
            data.setSpawn(null);
            data.setWarp(new Warp(NetworkSpawn.warpName(), new Position(here, "minecraft:overworld", 1.5, 64, 1.5, 0, 0), 0, false));
            if (api.spawn("").isPresent()) { h.m_177284_("the network spawn warp is not this server's spawn"); return; }
            // The network spawn warp is listed in warps() under its own name.
            if (find(api.warps(), NetworkSpawn.warpName()) == null) { h.m_177284_("the network spawn warp is in warps() under its own name"); return; }
            h.m_177412_();
        } finally {
            data.setSpawn(before);
            data.deleteWarp(NetworkSpawn.warpName());
            if (warpBefore != null) data.setWarp(warpBefore);
        }
    }

    /**
     * Linear search ignoring case. It returns the first match, or null when there is none, and
     * callers treat null as missing.
     */
    private static WarpInfo find(List<WarpInfo> warps, String name) {
        for (WarpInfo w : warps) if (w.name().equalsIgnoreCase(name)) return w;
        return null;
    }
}
