/*
 * Posts BSP-Core's cross-server recall event for a joined player on a server whose config maps
 * eu_survival to survival, and checks that the player is sent to the proxy's name for it.
 */
package com.tortavik.bsp_teleport.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.api.event.RecallEvent;
import com.tortavik.bsp_teleport.TestServer;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BSP-Core's recall to a totem on another server is carried out by this mod through the proxy. */
class BspCoreRecallTest {

    @Test
    void a_recall_to_another_server_sends_the_player_to_that_servers_proxy_name(@TempDir Path world) throws Exception {
        // Zero switch gap and departure hold let the transfer go out at once, so the check right
        // after the post can see it.
        try (TestServer s = new TestServer(world, "[network]\nswitchGapSeconds = 0\ndepartureHoldTicks = 0\n"
                + "serverAliases = [\"eu_survival=survival\"]\n")) {
            ServerPlayer wes = s.join("wes");
            MinecraftForge.EVENT_BUS.post(new RecallEvent.CrossServer(wes, "eu_survival"));
            assertTrue(s.seen(wes).contains("Connect survival"), s.seen(wes).toString());
        }
    }
}
