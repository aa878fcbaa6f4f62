package com.tortavik.bsp_teleport.perm;

import com.tortavik.bsp_teleport.BSPTeleport;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.compat.LuckPerms;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/**
 * Permission checks.
 *
 * LuckPerms answers a node first when it has an answer; otherwise the
 * server's Bukkit permission layer is asked through reflection, if there is
 * one. The last fallback is BSP-Core's admin list: where no node answers,
 * being an admin stands in for it.
 */
public final class Permissions {

    public static final String ADMIN = "bsp_teleport.admin";
    public static final String BYPASS_COOLDOWN = "bsp_teleport.bypass.cooldown";
    public static final String BYPASS_WARMUP = "bsp_teleport.bypass.warmup";
    public static final String WARP_PREFIX = "bsp_teleport.warp.";

    /** The node guarding one warp. */
    public static String warpNode(String warp) {
        return WARP_PREFIX + warp;
    }

    private Permissions() {
    }

    /** Admin through BSP-Core's list or through the admin node. */
    public static boolean isAdmin(ServerPlayer player) {
        // Here a missing answer means false, so only BSP-Core's list makes someone an admin
        // without the node.
        return BspCore.isAdmin(player) || node(player, ADMIN).orElse(false);
    }

    public static boolean has(ServerPlayer player, String node) {
        // An explicit false holds even for admins. Only the absence of any answer falls back to
        // isAdmin.
        return node(player, node).orElseGet(() -> isAdmin(player));
    }

    /**
     * The node's explicit answer, if the host has one: empty when nothing
     * grants or denies the node, so callers can tell "no" from "not me".
     */
    public static Optional<Boolean> node(ServerPlayer player, String node) {
        var luckPerms = LuckPerms.check(player, node);
        // A LuckPerms answer takes precedence over Bukkit.
        if (luckPerms.isPresent()) return luckPerms;
        probe(player);
        // hasPermission stays null when the probe failed, so this must come after probe().
        if (hasPermission == null) return Optional.empty();
        try {
            Object bukkitPlayer = getBukkitEntity.invoke(player);
            // Once Bukkit is found it answers every node true or false, so the admin fallback in
            // has() never applies.
            return Optional.of(
                    (boolean) hasPermission.invoke(bukkitPlayer, node));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A permission backend must never be able to kill a command: no answer.
            BSPTeleport.LOGGER.warn("Permission check through Bukkit failed: {}", e.toString());
            return Optional.empty();
        }
    }

    private static Method getBukkitEntity;
    private static Method hasPermission;
    private static boolean probed;

    /**
     * Looks up the Bukkit permission methods once, by reflection, so a host
     * without Bukkit pays for the failed lookup only once.
     */
    private static synchronized void probe(ServerPlayer player) {
        if (probed) return;
        // Set before the attempt so a failure is never retried. The methods found for the first
        // player's class are reused for every player.
        probed = true;
        try {
            Method entity = player.getClass().getMethod("getBukkitEntity");
            Object bukkitPlayer = entity.invoke(player);
            Method has = bukkitPlayer.getClass().getMethod("hasPermission", String.class);
            has.setAccessible(true); // the implementing class need not be public
            // Both fields are assigned only after both lookups succeed, so a non-null
            // hasPermission implies a non-null getBukkitEntity.
            getBukkitEntity = entity;
            hasPermission = has;
            BSPTeleport.LOGGER.info("Permissions are answered by Bukkit ({})",
                    bukkitPlayer.getClass().getName());
        } catch (ReflectiveOperationException | RuntimeException e) {
            // RuntimeException too: reflection can also fail unchecked.
            BSPTeleport.LOGGER.info(LuckPerms.isPresent()
                    ? "No Bukkit on this server: LuckPerms answers permission nodes"
                    : "No Bukkit and no LuckPerms on this server: permission nodes "
                            + "fall back to BSP-Core's admin list");
        }
    }
}
