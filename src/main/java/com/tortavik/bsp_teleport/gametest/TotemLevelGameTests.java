package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_core.api.BspTotems;
import com.tortavik.bsp_core.totem.TotemUpgrades;
import com.tortavik.bsp_teleport.compat.BspCore;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for how totem levels change homes and cooldowns.
 */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class TotemLevelGameTests {

    /**
     * A player with no totem gets no extra home slots, no Swift Travel and the
     * full cooldown.
     */
    @GameTest(m_177046_ = "empty")
    public static void a_player_with_no_totem_gets_the_base_homes_and_cooldown(GameTestHelper h) {

        // A fresh mock player holds no totem, so every buff level reads as zero.
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        h.m_246336_(BspCore.extraHomeSlots(player) == 0, "no totem, no extra home slots");
        h.m_246336_(BspCore.swiftTravelLevel(player) == 0, "no totem, no Swift Travel");
        // With no Swift Travel, the base of 60 seconds must come back unchanged.
        h.m_246336_(BspCore.cooldownSeconds(player, 60) == 60, "no totem, the full cooldown");

        // Asking by server and UUID must answer the same as asking by player.
        h.m_246336_(BspTotems.highestLevel(
                        player.f_8924_, player.m_20148_(), TotemUpgrades.Buff.EXTRA_HOMES) == 0,
                "the server and UUID form answers the same");
        h.m_177412_();
    }
}
