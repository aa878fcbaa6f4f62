/*
 * Game test for a player in no team. The core compat layer must report no ally, no alliance and
 * nothing being stolen for a random other UUID. The ally teleport code must then refuse a move to
 * that UUID with the key ally.ended, and ask neither that UUID nor the player themselves.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.team.AllyTeleports;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class AllyTeleportGameTests {

    @GameTest(m_177046_ = "empty")
    public static void players_in_no_alliance_are_not_asked(GameTestHelper h) {
        final ServerPlayer player = TestPlayers.mockServerPlayer(h);
        // A fresh random UUID that belongs to no team stands for the other player.
        final UUID other = UUID.randomUUID();

        h.m_246336_(!BspCore.allied(player.f_8924_, player.m_20148_(), other), "two players in no team are not allies");
        h.m_246336_(BspCore.allies(player.f_8924_, player.m_20148_()).isEmpty(), "a player in no team has no allies");
        h.m_246336_(BspCore.allianceName(player.f_8924_, player.m_20148_()).isEmpty(), "and no alliance");
        h.m_246336_(!BspCore.isStealing(player.f_8924_, player.m_20148_()), "and is stealing nothing");

        // A move between non-allies is refused, and neither a non-ally nor the player is asked.
        h.m_246336_("ally.ended".equals(AllyTeleports.refusal(player.f_8924_, player.m_20148_(), other)), "a move between non-allies is refused");
        h.m_246336_(!AllyTeleports.ask(player, other), "a non-ally is not asked");
        h.m_246336_(!AllyTeleports.ask(player, player.m_20148_()), "nor is the player themselves");
        h.m_177412_();
    }
}
