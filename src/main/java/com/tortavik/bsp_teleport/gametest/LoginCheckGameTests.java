package com.tortavik.bsp_teleport.gametest;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.LoginCheck;
import com.tortavik.bsp_teleport.data.TeleportData;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@PrefixGameTestTemplate(false)

@GameTestHolder("bsp_teleport")

public class LoginCheckGameTests {

    /**
     * The login check on this server: open, restricted without a grant, with a
     * live or expired rent, with a main grant, and with the access system off.
     * The server's access switch and restriction are restored afterwards.
     */
    @GameTest(m_177046_ = "empty")
    public static void a_login_without_access_to_a_restricted_server_is_refused(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        TeleportData data = TeleportData.get(server);
        String here = TeleportConfig.serverName();
        // Both are read before any change so the finally block can put the server back as it was.
        // The restriction is matched ignoring case.
        boolean enabledBefore = TeleportConfig.ACCESS_ENABLED.get();
        boolean restrictedBefore = data.restrictedServers().stream()
                .anyMatch(s -> s.equalsIgnoreCase(here));
        GameProfile profile = new GameProfile(UUID.randomUUID(), "tp_login_test");
        try {
            TeleportConfig.ACCESS_ENABLED.set(true);
            // Starts from an open server so the first check covers the unrestricted case.
            data.setRestricted(here, false);
            // A null result means the login is allowed; anything else is the refusal.
            h.m_246336_(LoginCheck.refusal(server, profile, List.of()) == null,
                    "an open server lets everyone in");

            data.setRestricted(here, true);
            h.m_246336_(LoginCheck.refusal(server, profile, List.of()) != null,
                    "a restricted server refuses a player with no grant");

            // A rent that runs for another minute lets them in; one that ended a second ago does not.
            AccessGrant rented = new AccessGrant(profile.getId(), AccessGrant.Kind.SERVER, here,
                    AccessGrant.Tier.RENT, System.currentTimeMillis() + 60_000, System.currentTimeMillis());
            h.m_246336_(LoginCheck.refusal(server, profile, List.of(rented)) == null,
                    "a live rent lets them in");

            // The same grant with only its expiry moved a second into the past.
            AccessGrant ran = rented.withExpiry(System.currentTimeMillis() - 1_000);
            h.m_246336_(LoginCheck.refusal(server, profile, List.of(ran)) != null,
                    "a rent that ran out does not");

            // A main grant, with no expiry, lets them in.
            AccessGrant main = new AccessGrant(profile.getId(), AccessGrant.Kind.SERVER, here,
                    AccessGrant.Tier.MAIN, 0L, System.currentTimeMillis());
            h.m_246336_(LoginCheck.refusal(server, profile, List.of(main)) == null,
                    "their main server lets them in");

            // And the whole system off, nobody is refused at all.
            TeleportConfig.ACCESS_ENABLED.set(false);
            h.m_246336_(LoginCheck.refusal(server, profile, List.of()) == null,
                    "with the system off, nobody is refused");
            h.m_177412_();
        } finally {
            // Restored even when a check fails, so later tests see the server's own settings.
            TeleportConfig.ACCESS_ENABLED.set(enabledBefore);
            data.setRestricted(here, restrictedBefore);
        }
    }
}
