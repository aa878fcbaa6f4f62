package com.tortavik.bsp_teleport.portal;

import com.tortavik.bsp_teleport.block.PortalCoreBlockEntity;
import com.tortavik.bsp_teleport.network.BandPackets;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * The server's half of the portal destination choice. While a player is choosing they are held in
 * place; the hold ends on an answer, a timeout, damage, logout or the portal going away.
 */
public final class PortalChooser {

    /** How long a player may take to choose before the hold is cancelled. */
    public static final long TIMEOUT_MS = 30_000;

    /** One option as offered: {@code index} matches {@code Option.index()}, {@code state} is what the
     *  client was shown. */
    public record Candidate(int index, PortalDestination destination, PortalChoice.State state) {}

    /**
     * at, yaw and pitch are captured once at start. They are used both to snap the player back and
     * as the hold handed on to travel.
     */
    private record Pending(ServerPlayer player, PortalCoreBlockEntity core, List<Candidate> candidates,
            long startedMs, Vec3 at, float yaw, float pitch) {}

    /**
     * One hold per player UUID. The concurrent map lets tick remove entries while it walks
     * entrySet without a ConcurrentModificationException.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private PortalChooser() {}

    public static boolean isChoosing(ServerPlayer player) {
        return PENDING.containsKey(player.m_20148_());
    }

    /** Open the hold: remember where the player stands, stop them and send the choice. */
    public static void start(ServerPlayer player, PortalCoreBlockEntity core,
                             List<Candidate> candidates, PortalChoice choice) {
        // Replaces any earlier hold for this player without cancelling it, so the earlier hold
        // gets no close packet and no message.
        PENDING.put(player.m_20148_(), new Pending(player, core, candidates,
                System.currentTimeMillis(), player.m_20182_(), player.m_146908_(), player.m_146909_()));
        player.m_20256_(Vec3.f_82478_);
        BandPackets.sendChoice(player, choice);
    }

    /** The player's answer: a negative index cancels, an offered OK index travels. {@code index} is the
     *  offered index ({@code Option.index()}), not a position in the list. */
    public static void answer(ServerPlayer player, int index) {
        // The hold is removed before anything else, so a repeated answer, or an answer after a
        // timeout, finds nothing and does nothing. The paths that keep holding put back the same
        // Pending with its original startedMs, so the timeout is never extended.
        Pending p = PENDING.remove(player.m_20148_());
        if (p == null) {
            return;
        }
        if (index < 0) {
            cancelled(player, p, "portal.choose_cancelled");
            return;
        }
        for (Candidate c : p.candidates()) {
            if (c.index() == index) {
                if (c.state() != PortalChoice.State.OK) {
                    // Not travelable: the hold stays open.
                    PENDING.put(player.m_20148_(), p);
                    return;
                }
                // The screen is closed before travel. The hold is handed on as a warmup hold,
                // keeping the player at the captured spot.
                BandPackets.sendChoice(player, PortalChoice.CLOSE);
                Portals.travel(p.core(), player, c.destination(), new PortalWarmup.Hold(p.at(), p.yaw(), p.pitch()));
                return;
            }
        }
        // An index that was never offered: keep holding.
        PENDING.put(player.m_20148_(), p);
    }

    /** Per-tick upkeep: keep held players in place and end holds that timed out or lost their player
     *  or portal. */
    public static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        for (var e : PENDING.entrySet()) {
            Pending p = e.getValue();
            ServerPlayer player = p.player();
            // Ended silently: no close packet, no message and no leftWithoutGoing.
            if (player.m_9232_() || player.m_213877_() || p.core().m_58901_()) {
                // The player or their portal is gone.
                PENDING.remove(e.getKey());
                continue;
            }
            // Uses wall-clock time with a strict comparison, so a hold ends on the first tick more
            // than 30 000 ms after start.
            if (now - p.startedMs() > TIMEOUT_MS) {
                PENDING.remove(e.getKey());
                cancelled(player, p, "portal.choose_timeout");
                continue;
            }
            // Put the player back if they drifted or changed level.
            if (player.m_20182_().m_82557_(p.at()) > 1.0E-4 || player.m_9236_() != p.core().m_58904_()) {
                player.f_8906_.m_9774_(p.at().f_82479_, p.at().f_82480_, p.at().f_82481_, p.yaw(), p.pitch());
                player.m_20256_(Vec3.f_82478_);
                player.f_19789_ = 0f;
            }
        }
    }

    /**
     * No close packet and no message: the player is gone.
     */
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().m_20148_());
    }

    /** Taking damage cancels the choice. */
    public static void onHurt(LivingHurtEvent event) {
        // Cancelled or zero damage leaves the hold in place.
        if (event.isCanceled() || event.getAmount() <= 0f) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Pending p = PENDING.remove(player.m_20148_());
        if (p != null) {
            cancelled(player, p, "portal.choose_hurt");
        }
    }

    /** Forget one player's hold. */
    public static void forget(UUID id) {
        PENDING.remove(id);
    }

    /** The block position {@code player} is held at, or {@code null} if they aren't choosing. */
    public static BlockPos heldAt(ServerPlayer player) {
        Pending p = PENDING.get(player.m_20148_());
        // Floors the held position, so 10.7, 64.0, -3.2 gives block 10, 64, -4.
        return p == null ? null : BlockPos.m_274446_(p.at());
    }

    /**
     * Callers remove the hold from PENDING before calling this.
     */
    private static void cancelled(ServerPlayer player, Pending p, String key) {
        BandPackets.sendChoice(player, PortalChoice.CLOSE);
        Portals.leftWithoutGoing(player, p.core());
        player.m_5661_(Component.m_237110_("message.bsp_teleport." + key, p.core().name()), true);
    }
}
