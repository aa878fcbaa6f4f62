/*
 * Game test for the portal chooser. It places a portal core block, adds a mock player to the
 * server's player list and opens a choice of two warps for that player. It then checks that a
 * server tick puts a player who moved back at their starting spot, that an unknown answer keeps
 * the offer open, and that answer -1 ends it and frees the hold. The player is added before the
 * checks and removed in a finally block, so every exit path restores the server's player list.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.block.PortalCoreBlockEntity;
import com.tortavik.bsp_teleport.mixin.PlayerListAccessor;
import com.tortavik.bsp_teleport.portal.PortalChoice;
import com.tortavik.bsp_teleport.portal.PortalChooser;
import com.tortavik.bsp_teleport.portal.PortalDestination;
import com.tortavik.bsp_teleport.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class PortalChooserGameTests {
    /**
     * Name of the structure template every test here is built on.
     */
    private static final String EMPTY = "empty";

    /**
     * Adding to this list changes the players the server itself holds, so each add must be paired
     * with a remove.
     */
    private static List<ServerPlayer> writable(MinecraftServer server) {
        return ((PlayerListAccessor) server.m_6846_()).bsp_teleport$players();
    }

    /**
     * Full cycle on the pure logic: a choosing player is put back at the spot
     * where they walked in (the hold), an unknown index is ignored, and a
     * cancel lets them go.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void a_choosing_player_is_held_still_and_a_cancel_lets_them_go(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        BlockPos corePos = h.m_177449_(new BlockPos(1, 1, 1));
        // Flag 3 updates neighbours and sends the change to clients; placing the core block also
        // creates its block entity.
        h.m_177100_().m_7731_(corePos, ModBlocks.PORTAL_CORE.get().m_49966_(), 3);
        // The block entity is read back at the same spot, and a null here means the placement made
        // none.
        PortalCoreBlockEntity core = (PortalCoreBlockEntity) h.m_177100_().m_7702_(corePos);
        if (core == null) { h.m_177284_("no core block entity"); return; }

        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        // The spot two blocks along z from the core is where the hold must put the player back.
        Vec3 at = Vec3.m_82539_(h.m_177449_(new BlockPos(1, 1, 3)));
        player.m_146884_(at);
        writable(server).add(player);
        try {
            PortalDestination a = PortalDestination.warp("market", false).withLabel("Market");
            PortalDestination b = PortalDestination.warp("arena", true).withLabel("Arena");
            List<PortalChooser.Candidate> candidates = List.of(
                    new PortalChooser.Candidate(0, a, PortalChoice.State.OK),
                    new PortalChooser.Candidate(1, b, PortalChoice.State.OK));
            PortalChoice choice = new PortalChoice(Component.m_237113_("Hub"), List.of(
                    new PortalChoice.Option(0, Component.m_237113_("Market"), Component.m_237113_("warp"),
                            PortalChoice.State.OK, false),
                    new PortalChoice.Option(1, Component.m_237113_("Arena"), Component.m_237113_("portal warp"),
                            PortalChoice.State.OK, false)));

            // The hold is expected at the player's position when the offer starts, which is the
            // spot set just above.
            PortalChooser.start(player, core, candidates, choice);
            if (!PortalChooser.isChoosing(player)) { h.m_177284_("the player should be choosing"); return; }

            // Move the player; the hold puts them back.
            player.m_146884_(at.m_82520_(2, 0, 0));
            PortalChooser.tick(server);
            // A distance tolerance of 0.01 allows for floating-point error when the position is
            // set back.
            if (player.m_20182_().m_82554_(at) > 0.01) { h.m_177284_("the hold did not put the player back: " + player.m_20182_()); return; }

            // An unknown index is ignored: the offer stays.
            PortalChooser.answer(player, 7);
            if (!PortalChooser.isChoosing(player)) { h.m_177284_("an unknown option index should not end the choice"); return; }
            // -1 is the cancel answer, which must end the choice and clear the hold.
            PortalChooser.answer(player, -1);
            if (PortalChooser.isChoosing(player)) { h.m_177284_("cancel should end the choice"); return; }
            if (PortalChooser.heldAt(player) != null) { h.m_177284_("nothing should be held after cancel"); return; }
            h.m_177412_();
        } finally {
            // Removing the mock player here keeps it out of the player list for later tests, even
            // when a check fails.
            writable(server).remove(player);
        }
    }
}
