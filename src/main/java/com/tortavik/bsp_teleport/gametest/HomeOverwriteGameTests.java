/*
 * One game test covers setting a home when the name is taken or every slot is full. The first call
 * only asks and stores nothing, and a confirmed call or replaceHome makes the change. Each step
 * changes the player's position first, so the x of the stored home shows which call wrote it.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.data.Home;
import com.tortavik.bsp_teleport.data.HomeLimits;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.teleport.TeleportActions;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Setting a home over a name in use, or with every slot taken, only asks and changes nothing;
 * the confirmed answer moves or replaces the home.
 */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class HomeOverwriteGameTests {

    @GameTest(m_177046_ = "empty")
    public static void set_home_asks_before_moving_or_replacing_a_home(GameTestHelper h) {
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        // Every check reads the stored homes back from this data object, keyed by the player's
        // UUID.
        TeleportData data = TeleportData.get(player.f_8924_);
        int slots = HomeLimits.slots(player);
        try {
            // Moving: the asking set nothing, the answer moves
            player.m_6034_(10.5, player.m_20186_(), 10.5);
            // "base" is set at x 10.5 while a slot is free.
            h.m_246336_(TeleportActions.setHome(player, "base"), "a new name with a free slot is set");
            player.m_6034_(30.5, player.m_20186_(), 30.5);
            // "BASE" is treated as the stored "base", so the call only asks and returns false.
            h.m_246336_(!TeleportActions.setHome(player, "BASE"), "a name in use only asks");
            h.m_246336_(data.home(player.m_20148_(), "base").position().x() == 10.5,
                    "asking leaves the home where it was");
            // The extra true argument is the confirmed answer, which moves "base" to x 30.5.
            h.m_246336_(TeleportActions.setHome(player, "base", true), "the answer moves it");
            h.m_246336_(data.home(player.m_20148_(), "base").position().x() == 30.5, "the moved home is here");

            // Replacing: full slots, a new name, still only an answer — and the answer takes the
            // picked home's slot; every other home keeps theirs.
            for (int i = data.homesOf(player.m_20148_()).size(); i < slots; i++) {
                // Fills the remaining slots with h1, h2 and so on. With 3 slots and "base" already
                // stored, this adds h1 and h2. With 1 slot, nothing is added.
                h.m_246336_(TeleportActions.setHome(player, "h" + i), "filling slot " + i);
            }
            h.m_246336_(!TeleportActions.setHome(player, "tower"), "a new name with every slot used only asks");
            h.m_246336_(data.homesOf(player.m_20148_()).size() == slots, "asking adds no home");
            List<Home> before = data.homesOf(player.m_20148_());
            // The last home in list order is picked, so the check below can confirm the position
            // is kept.
            String replaced = before.get(before.size() - 1).name();
            // The new name must also be free; "base" is taken, so this is refused.
            h.m_246336_(!TeleportActions.replaceHome(player, replaced, "base"),
                    "a replacement may not take a name in use");
            player.m_6034_(50.5, player.m_20186_(), 50.5);
            h.m_246336_(TeleportActions.replaceHome(player, replaced, "tower"), "the answer replaces the picked home");
            List<Home> after = data.homesOf(player.m_20148_());
            h.m_246336_(after.size() == slots && data.home(player.m_20148_(), replaced) == null,
                    "the picked home is gone and no slot is added: " + after);
            // The replacement sits at the index the picked home held, so the list order is
            // unchanged.
            h.m_246336_(data.homeIndex(player.m_20148_(), "tower") == before.size() - 1,
                    "the new home takes the picked one's place: " + after);
            h.m_246336_(data.home(player.m_20148_(), "tower").position().x() == 50.5, "the new home is here");
            h.m_246336_(data.home(player.m_20148_(), "base").position().x() == 30.5, "the other homes are untouched");
            h.m_177412_();
        } finally {
            // Removes every home of the test player, so slot counts start empty in later runs.
            data.forgetHomes(player.m_20148_());
        }
    }
}
