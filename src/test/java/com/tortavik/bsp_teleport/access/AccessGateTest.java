/*
 * Puts a server that needs access through three cases: login, a rented grant running out, and
 * using a token. Each test checks where the player ends up, which text and popups they are sent,
 * and which grants remain. restricted() marks server-1 as needing access and sets its spawn to 5.5
 * 64 5.5 before anyone joins, so the login check already sees both.
 */
package com.tortavik.bsp_teleport.access;

import static com.tortavik.bsp_teleport.TestServer.leave;
import static com.tortavik.bsp_teleport.TestServer.send;
import static com.tortavik.bsp_teleport.TestServer.walk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_teleport.TestServer;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.item.AccessTokenItem;
import com.tortavik.bsp_teleport.network.BandPackets;
import com.tortavik.bsp_teleport.registry.ModItems;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Access control on a server that needs access (one server, no network): at login, over time, and by token. */
class AccessGateTest {
    private static final String ON = "[access]\nenabled = true\n";

    /** A server that needs access, with its own spawn at 5.5 64 5.5. */
    private static TestServer restricted(Path world) throws Exception {
        TestServer s = new TestServer(world, ON);
        AccessService.setRestricted(s.server, "server-1", true);
        TeleportData.get(s.server).setSpawn(new Position("server-1", "minecraft:overworld", 5.5, 64, 5.5, 0, 0));
        return s;
    }

    @Test
    void a_player_without_access_is_moved_to_spawn_at_login_and_asked_for_a_main_server_which_then_lets_them_stay(
            @TempDir Path world) throws Exception {
        try (TestServer s = restricted(world)) {
            // Eli has no grant for server-1, so login moves eli to the spawn, and x reads 5.5.
            ServerPlayer eli = s.join("eli");
            assertEquals(5.5, eli.m_20185_());
            assertTrue(s.seen(eli).stream().anyMatch(p -> p instanceof BandPackets.Popup popup
                    && popup.data().type() == AccessPopup.Type.CHOOSE), s.seen(eli).toString());
            // Choosing server-1 as main server is what lets eli stay on the next login.
            send(eli, new BandPackets.AccessDo(AccessAction.CHOOSE, "server-1"));
            // Walking to x 60.5 means a forced move would show as x going back to 5.5.
            walk(eli, 60.5, 64, 0.5);
            leave(eli);
            // The list of what a player was sent is kept by name across joins, so said() below
            // holds lines from both sessions.
            eli = s.join("eli");
            assertEquals(60.5, eli.m_20185_());
            assertTrue(s.said(eli).contains("You have no access to server-1, so you are being moved.")
                    && s.said(eli).contains("server-1 is now your main server."), s.said(eli));
        }
    }

    @Test
    void rented_access_warns_before_it_ends_then_ends_and_moves_the_player_off(@TempDir Path world) throws Exception {
        try (TestServer s = restricted(world)) {
            UUID id = DedicatedServer.offlineProfile("fay").getId();
            long now = System.currentTimeMillis();
            // The rent ends 300 ms from now, so the first check after login finds it about to end.
            TeleportData.get(s.server).replaceAccess(id, List.of(new AccessGrant(id, AccessGrant.Kind.SERVER, "server-1",
                    AccessGrant.Tier.RENT, now + 300, now)));
            ServerPlayer fay = s.join("fay");
            walk(fay, 60.5, 64, 0.5);
            s.tick(20);
            // Equality with this single line shows that login sent nothing else, and that 300 ms
            // left is shown as 1m.
            assertEquals("Your access to server-1 ends in 1m.", s.said(fay), s.said(fay));
            // Sleeping past the 300 ms end lets the next second of ticks (20 ticks, at 20 a
            // second) find the rent expired.
            Thread.sleep(300);
            s.tick(20);
            assertEquals(5.5, fay.m_20185_());
            assertTrue(s.said(fay).contains("Your rented access to server-1 ran out."), s.said(fay));
            // The ended rent is removed from the player's grants, not just ignored.
            assertEquals(List.of(), AccessService.grantsOf(s.server, fay.m_20148_()));
        }
    }

    @Test
    void an_assigned_token_grants_its_rent_once_and_is_used_up(@TempDir Path world) throws Exception {
        // Access is enabled but no server is restricted, so gus joins without being moved.
        try (TestServer s = new TestServer(world, ON)) {
            ServerPlayer gus = s.join("gus");
            // Index 1 of ACCESS_TOKENS is token 2, sent as Token II and assigned below under the
            // number 2.
            AccessTokenItem token = (AccessTokenItem) ModItems.ACCESS_TOKENS[1].get();
            gus.m_21008_(InteractionHand.MAIN_HAND, token.stack(AccessGrant.Tier.RENT, 0));
            token.m_7203_(gus.m_9236_(), gus, InteractionHand.MAIN_HAND);
            assertTrue(s.said(gus).endsWith("Token II opens nothing yet."), s.said(gus));

            // Gives token 2 a 24-hour rent of server arena, with no price.
            AccessService.setToken(s.server, new TokenAssignment(2, AccessGrant.Kind.SERVER, "arena", 24, "", TokenPrice.NONE));
            token.m_7203_(gus.m_9236_(), gus, InteractionHand.MAIN_HAND);
            assertTrue(gus.m_21120_(InteractionHand.MAIN_HAND).m_41619_(), "used up");
            AccessGrant rent = AccessRules.find(AccessService.grantsOf(s.server, gus.m_20148_()),
                    AccessGrant.Kind.SERVER, "arena");
            assertEquals(AccessGrant.Tier.RENT, rent.tier());
            // 24 hours is 86,400,000 ms; the expiry must lie within a minute (60,000 ms) of now
            // plus that.
            assertTrue(Math.abs(rent.expiresMs() - System.currentTimeMillis() - 24 * 3_600_000L) < 60_000, rent.toString());
        }
    }
}
