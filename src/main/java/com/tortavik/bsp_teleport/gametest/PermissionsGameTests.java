/*
 * Game test for the permission fallback when no permission mod is loaded: once neither
 * LuckPerms.check nor Permissions.node gives an answer for a node, Permissions.has is expected to
 * match BspCore.isAdmin.
 */
package com.tortavik.bsp_teleport.gametest;

import com.tortavik.bsp_teleport.perm.Permissions;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Permission answers, for real. */
@GameTestHolder("bsp_teleport")
@PrefixGameTestTemplate(false)
public class PermissionsGameTests {

    @GameTest(m_177046_ = "empty")
    public static void without_luckperms_or_bukkit_nodes_fall_back_to_the_admin_list(GameTestHelper helper) {
        // With LuckPerms present, nodes could get real answers, so the test stops here instead of
        // checking the fallback.
        if (com.tortavik.bsp_teleport.compat.LuckPerms.isPresent()) {
            helper.m_177284_("this test expects a dev run without the LuckPerms Forge mod");
            return;
        }
        ServerPlayer player = TestPlayers.mockServerPlayer(helper);

        // Neither layer has an answer...
        if (com.tortavik.bsp_teleport.compat.LuckPerms.check(player, "bsp_teleport.bypass.warmup").isPresent()
                || Permissions.node(player, "bsp_teleport.bypass.warmup").isPresent()) {
            helper.m_177284_("with nothing to ask, a node must have no answer");
            return;
        }
        // ...so the permission is the admin list's answer, for every node.
        if (Permissions.has(player, Permissions.warpNode("vault"))
                != com.tortavik.bsp_teleport.compat.BspCore.isAdmin(player)) {
            helper.m_177284_("without a permission plugin, a node is the admin list's answer");
            return;
        }
        helper.m_177412_();
    }
}
