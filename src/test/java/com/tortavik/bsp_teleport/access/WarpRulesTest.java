/*
 * Checks that warp rules added through admin packets decide /warp. A node rule refuses a player
 * who lacks the permission and sends a message. A token rule refuses with a DENIED popup until the
 * player holds a WARP grant for that warp.
 */
package com.tortavik.bsp_teleport.access;

import static com.tortavik.bsp_teleport.TestServer.send;
import static com.tortavik.bsp_teleport.TestServer.walk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_teleport.TestServer;
import com.tortavik.bsp_teleport.admin.AdminAction;
import com.tortavik.bsp_teleport.network.BandPackets;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A warp's access rules, added in the admin panel, as /warp judges them: a permission node, and a token's access. */
class WarpRulesTest {

    @Test
    void a_node_rule_stops_players_without_it_and_a_token_rule_asks_for_access_until_it_is_held(@TempDir Path world)
            throws Exception {
        // Zero warm-up and zero cooldown make each /warp move the player at once and let the warps
        // run back to back.
        try (TestServer s = new TestServer(world,
                "[access]\nenabled = true\n[teleport]\nwarmupSeconds = 0\ncooldownSeconds = 0\n")) {
            ServerPlayer admin = s.join("abe"), player = s.join("bea");
            s.op(admin);
            walk(admin, 14.5, 64, 14.5);
            // Both warps sit where the admin stands, at x 14.5, so an arrival shows in x.
            s.run(admin, "/setwarp club");
            s.run(admin, "/setwarp vault");
            send(admin, new BandPackets.AdminDo(AdminAction.WARP_RULE_ADD, "club;NODE;bsp_teleport.vip;0;false"));
            send(admin, new BandPackets.AdminDo(AdminAction.WARP_RULE_ADD, "vault;TOKEN;;0;false"));

            s.run(player, "/warp club");
            s.run(player, "/warp vault");
            // Neither warp moved bea, who is still at x 0.5, where she joined.
            assertEquals(0.5, player.m_20185_());
            assertTrue(s.said(player).contains("You need the permission bsp_teleport.vip."), s.said(player));
            assertTrue(s.seen(player).stream().anyMatch(p -> p instanceof BandPackets.Popup popup
                    && popup.data().type() == AccessPopup.Type.DENIED), s.seen(player).toString());
            // A full WARP grant for vault is the access that the token rule asks for.
            AccessService.grant(s.server, player.m_20148_(), AccessGrant.Kind.WARP, "vault", AccessGrant.Tier.FULL, 0);
            s.run(player, "/warp vault");
            assertEquals(14.5, player.m_20185_());
        }
    }
}
