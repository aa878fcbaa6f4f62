/*
 * Sends admin panel packets from a plain player and from an op. It then reads the config, the warp
 * data, the token assignments and the restricted servers to check that only the op's edits took
 * effect, parsed and kept within the panel's bounds.
 */
package com.tortavik.bsp_teleport.admin;

import static com.tortavik.bsp_teleport.TestServer.send;
import static com.tortavik.bsp_teleport.TestServer.walk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.TestServer;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.access.TokenAssignment;
import com.tortavik.bsp_teleport.access.TokenPrice;
import com.tortavik.bsp_teleport.band.BandAction;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.network.BandPackets;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin panel's clicks as the server takes them: an admin's edits land, anyone else's are dropped. */
class AdminServiceTest {

    @Test
    void an_admins_panel_edits_settings_warps_tokens_and_servers(@TempDir Path world) throws Exception {
        // An empty config leaves every setting at its default, so warm-up starts at 5.
        try (TestServer s = new TestServer(world, "")) {
            ServerPlayer admin = s.join("nia"), player = s.join("max");
            s.op(admin);
            // A non-op opening the panel and changing warm-up must leave the config as it was and
            // receive no Admin packet.
            send(player, new BandPackets.Action(BandAction.ADMIN, ""));
            send(player, new BandPackets.AdminDo(AdminAction.SET_SETTING, "warmup;9"));
            assertEquals(5, TeleportConfig.WARMUP_SECONDS.get(), "a player who is no admin changes nothing");
            send(admin, new BandPackets.Action(BandAction.ADMIN, ""));
            assertTrue(s.seen(admin).stream().anyMatch(BandPackets.Admin.class::isInstance), s.seen(admin).toString());
            assertTrue(s.seen(player).stream().noneMatch(BandPackets.Admin.class::isInstance), s.seen(player).toString());

            // SET_WARP puts the warp where the admin stands, which is why x is 12.5 below.
            walk(admin, 12.5, 66, -3.5);
            // 500 is beyond the panel's range and is stored as 120.
            send(admin, new BandPackets.AdminDo(AdminAction.SET_SETTING, "warmup;500"));
            // The warp is created as "Gate" and found below as "gate"; WARP_COST then sets its
            // cost to 8 and marks it as pieces.
            send(admin, new BandPackets.AdminDo(AdminAction.SET_WARP, "Gate;5;false"));
            send(admin, new BandPackets.AdminDo(AdminAction.WARP_COST, "gate;8;pieces"));
            // Assigning token 4 without a length gives 168 hours. TOKEN_PRICE fills only the full
            // tier's part of the price, true, 200 and false, which are the last three values of
            // TokenPrice. The rent part stays false, 0, false.
            send(admin, new BandPackets.AdminDo(AdminAction.TOKEN_ASSIGN, "4;server;arena"));
            send(admin, new BandPackets.AdminDo(AdminAction.TOKEN_PRICE, "4;full;true;200;false"));
            send(admin, new BandPackets.AdminDo(AdminAction.ACCESS_SERVER, "arena;true"));
            assertEquals(120, TeleportConfig.WARMUP_SECONDS.get(), "kept in the panel's range");
            Warp gate = TeleportData.get(s.server).warp("gate");
            assertEquals(12.5, gate.position().x());
            assertEquals(8, gate.cost());
            assertTrue(gate.pieces());
            assertEquals(new TokenAssignment(4, AccessGrant.Kind.SERVER, "arena", 168, "",
                    new TokenPrice(false, 0, false, true, 200, false)), AccessService.tokens(s.server).get(4));
            // ACCESS_SERVER with arena;true marks arena as needing access; the result is copied
            // into a set because only which servers it holds matters here.
            assertEquals(Set.of("arena"), Set.copyOf(AccessService.restricted(s.server)));
        }
    }
}
