package com.tortavik.bsp_teleport.access;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.compat.LuckPerms;
import com.tortavik.bsp_teleport.perm.Permissions;
import com.tortavik.bsp_teleport.storage.Storage;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ClientboundLoginDisconnectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.entity.player.PlayerNegotiationEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The access gate while a player is still logging in ({@code access.refuseAtLogin}): a player
 * without access to this server is refused before joining, so the proxy sends them on. When
 * admins cannot be told apart yet, or a check does not finish in time, the player is let in and
 * the check after the login ({@link AccessService}) sends them off.
 */
public final class LoginCheck {
    private LoginCheck() {}

    /** How long the login waits for LuckPerms' answer and for the grants, each, and a grant or revoke for the grants. */
    static final long WAIT_MS = 2_000;

    /** Why this profile may not log in here, or null to let it in. Admins by profile always pass. */
    @Nullable
    public static Component refusal(MinecraftServer server, GameProfile profile, List<AccessGrant> grants) {
        String here = TeleportConfig.serverName();
        if (!AccessService.enabled() || BspCore.isAdminProfile(server, profile)
                || AccessRules.mayEnter(grants, AccessService.restricted(server), here, System.currentTimeMillis())) {
            return null;
        }
        return Component.m_237110_("message.bsp_teleport.access.denied_server", here);
    }

    public static void onNegotiation(PlayerNegotiationEvent event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !TeleportConfig.getOr(TeleportConfig.ACCESS_REFUSE_AT_LOGIN, false)
                || !AccessService.enabled()) {
            return;
        }
        GameProfile profile = event.getProfile();
        UUID id = profile.getId();
        Connection connection = event.getConnection();
        // The grants come from the database when there is one, else from this world's save.
        Future<List<AccessGrant>> loading = Storage.loadAccessNow(id);
        List<AccessGrant> saved = loading == null ? AccessService.grantsOf(server, id) : null;
        // The waiting happens off the server thread; the login goes on once this has finished.
        event.enqueueWork(CompletableFuture.runAsync(() -> {
            // Without LuckPerms' answer an admin cannot be told apart yet, so the player is let in.
            if (LuckPerms.checkLoggingIn(id, Permissions.ADMIN, WAIT_MS).orElse(true)) return;
            try {
                List<AccessGrant> grants = saved != null ? saved : loading.get(WAIT_MS, TimeUnit.MILLISECONDS);
                // The verdict reads the server's state, so it is taken on the server thread.
                Component reason = CompletableFuture.supplyAsync(() -> refusal(server, profile, grants), server)
                        .get(WAIT_MS, TimeUnit.MILLISECONDS);
                if (reason != null) {
                    connection.m_129512_(new ClientboundLoginDisconnectPacket(reason));
                    connection.m_129507_(reason);
                }
            } catch (TimeoutException | ExecutionException e) {
                // Not known in time: let in.
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
    }

    /** Forgets whether LuckPerms is here, so the next server start looks again. */
    public static void reset() {
        LuckPerms.reset();
    }
}
