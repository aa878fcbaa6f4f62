package com.tortavik.bsp_teleport.portal;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.block.PortalCoreBlockEntity;
import com.tortavik.bsp_teleport.network.BandPackets;
import com.tortavik.bsp_teleport.util.Sounds;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * The portal countdown. While counting, the player is held at a fixed point, the band
 * is updated and a countdown sound plays once per second; when the count ends the
 * player is sent on. Taking damage breaks the warmup when the config allows it.
 *
 * <p>Crouching cancels the warmup. A crouch that was already held when the warmup began
 * does NOT cancel it — the player has to let go and then crouch again before it counts.
 * {@link #tick} enforces the hold with a server-side teleport.</p>
 */
public final class PortalWarmup {
    /** Position and facing to hold the player at while the count runs. */
    public record Hold(Vec3 at, float yaw, float pitch) {}

    /**
     * One running count per player. Only ticksLeft and armed change after construction; the rest
     * stays fixed until the entry leaves the map.
     */
    private static final class Pending {
        final ServerPlayer player;
        final PortalCoreBlockEntity core;
        final Destination destination;
        final int totalTicks;
        final Hold hold;
        @Nullable final PortalDestination entry;
        final boolean resumed;
        int ticksLeft;
        boolean armed;

        Pending(ServerPlayer player, PortalCoreBlockEntity core,
                Destination destination, int totalTicks, Hold hold,
                @Nullable PortalDestination entry, boolean resumed) {
            this.player = player;
            this.resumed = resumed;
            this.core = core;
            this.destination = destination;
            this.totalTicks = totalTicks;
            this.hold = hold;
            this.entry = entry;
            this.ticksLeft = totalTicks;
            // A crouch already held when we begin does not cancel — the player must
            // let go first.
            this.armed = !player.m_6144_();
        }
    }

    /**
     * Keyed by player UUID, so a player has at most one count. A concurrent map lets tick remove
     * entries while it iterates over them.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private PortalWarmup() {
    }

    public static boolean isWarming(ServerPlayer player) {
        return PENDING.containsKey(player.m_20148_());
    }

    /**
     * Begin bringing {@code player} to {@code destination}. {@code entry}, when set, is
     * checked with {@link Portals#warpClosed} the moment the count ends. A null
     * {@code hold} holds the player where they currently stand. {@code resumed} is
     * passed on to {@link Portals#go}.
     */
    static void start(ServerPlayer player, PortalCoreBlockEntity core,
                      Destination destination, int seconds,
                      @Nullable Hold hold, @Nullable PortalDestination entry,
                      boolean resumed) {
        // The default hold records the position and facing at the moment start is called, not at
        // the core.
        Hold held = hold != null ? hold : new Hold(
                player.m_20182_(), player.m_146908_(), player.m_146909_());
        // Seconds become ticks at 20 per second: 5 seconds gives 100 ticks. With 0 seconds the
        // player is sent on the first tick.
        Pending p = new Pending(player, core, destination, seconds * 20, held, entry, resumed);
        // Starting again replaces any running count for the same player, with no cancel message
        // for the old one.
        PENDING.put(player.m_20148_(), p);
        player.m_20256_(Vec3.f_82478_);
        BandPackets.sendWarmup(player, core.name(), p.totalTicks, p.ticksLeft, true);
        Sounds.countdown(player, seconds, seconds);
    }

    /** Advance everyone counting — sound on the second, the break checks, the final send. */
    public static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }
        // Removing the current entry during this loop is allowed by the concurrent map's iterator.
        for (Map.Entry<UUID, Pending> e : PENDING.entrySet()) {
            Pending p = e.getValue();
            ServerPlayer player = p.player;
            // Removal here is silent. No band packet, message or sound goes out.
            if (player.m_213877_() || player.m_9232_() || p.core.m_58901_()) {
                PENDING.remove(e.getKey());
                continue;
            }
            if (player.m_21224_()) {
                // Dying ends the count quietly, without the cancel message.
                PENDING.remove(e.getKey());
                BandPackets.sendWarmup(player, "", 0, 0, false);
                continue;
            }
            boolean crouching = player.m_6144_();
            // Until the first tick without a crouch, crouching does nothing. After that, any
            // crouching tick cancels.
            if (!p.armed && !crouching) {
                p.armed = true;
            } else if (p.armed && crouching) {
                PENDING.remove(e.getKey());
                cancelled(player, p, "portal.warmup_left");
                continue;
            }
            // Keep the player pinned at the held point.
            Vec3 at = p.hold.at();
            // The hold is re-sent only when the player has moved past the small tolerance or is in
            // a different level from the core. Staying in place sends nothing.
            if (player.m_20182_().m_82557_(at) > 1.0E-4
                    || player.m_9236_() != p.core.m_58904_()) {
                // The player's current facing is passed on, not the held yaw and pitch, so only
                // the position is pinned.
                player.f_8906_.m_9774_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_());
                player.m_20256_(Vec3.f_82478_);
                player.f_19789_ = 0.0f;
            }
            // The count goes down before it is checked. For 5 seconds the band and sound update at
            // 80, 60, 40 and 20 ticks left, and the player goes on at 0.
            p.ticksLeft--;
            if (p.ticksLeft <= 0) {
                PENDING.remove(e.getKey());
                // The band is cleared before the entry check, so it closes whether or not the
                // player goes on.
                BandPackets.sendWarmup(player, "", 0, 0, false);
                // An entry that has closed in the meantime ends the count instead of
                // sending the player on.
                Component closed = p.entry == null ? null : Portals.warpClosed(player, p.entry);
                if (closed != null) {
                    Portals.leftWithoutGoing(player, p.core);
                    player.m_5661_(closed, true);
                    Sounds.cancelled(player);
                    continue;
                }
                Portals.go(p.core, player, p.destination, null, true, null, p.resumed);
            } else if (p.ticksLeft % 20 == 0) {
                // This division is exact because ticksLeft is a multiple of 20 here. For example,
                // 60 ticks left gives 3.
                int secondsLeft = p.ticksLeft / 20;
                BandPackets.sendWarmup(player, p.core.name(), p.totalTicks, p.ticksLeft, true);
                Sounds.countdown(player, secondsLeft, p.totalTicks / 20);
            }
        }
    }

    /** Cancels the warmup when the player takes damage, if the config enables it. */
    public static void onHurt(LivingHurtEvent event) {
        // Cancelled events and zero or negative damage never break a count.
        if (event.isCanceled() || event.getAmount() <= 0.0f) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // When the option has no value, cancel on damage is the default.
        if (!TeleportConfig.getOr(TeleportConfig.CANCEL_ON_DAMAGE, true)) {
            return;
        }
        // Removing returns the count only once, so several hits in one tick cancel and message
        // just once.
        Pending p = PENDING.remove(player.m_20148_());
        if (p != null) {
            cancelled(player, p, "portal.warmup_hurt");
        }
    }

    /** Drop any count for this player. */
    public static void forget(UUID id) {
        PENDING.remove(id);
    }

    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().m_20148_());
    }

    /** Ticks remaining, or -1 if not counting. */
    public static int ticksLeft(ServerPlayer player) {
        Pending p = PENDING.get(player.m_20148_());
        return p == null ? -1 : p.ticksLeft;
    }

    /**
     * The caller must already have removed the entry. This method only tells the player and the
     * core.
     */
    private static void cancelled(ServerPlayer player, Pending p, String key) {
        BandPackets.sendWarmup(player, "", 0, 0, false);
        Portals.leftWithoutGoing(player, p.core);
        // Shown on the action bar rather than in chat.
        player.m_5661_(Component.m_237110_(
                "message.bsp_teleport." + key, p.core.name()), true);
        Sounds.cancelled(player);
    }
}
