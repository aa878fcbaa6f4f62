package com.tortavik.bsp_teleport.teleport;

import com.tortavik.bsp_teleport.api.event.HeldMove;
import com.tortavik.bsp_teleport.api.event.HeldMoveSetter;
import com.tortavik.bsp_teleport.api.event.TeleportStartEvent;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * Keeps moves that a {@link TeleportStartEvent} listener deferred, at most one
 * per player, until they are resumed, dropped or expire.
 */
public final class HeldMoves {
    private HeldMoves() {}

    /**
     * Registers the factory that listeners use to hold a move.
     */
    public static void install() {
        HeldMoveSetter.set(HeldMoves::create);
    }

    public enum Outcome {
        GO,
        REFUSED,
        HELD
    }

    /**
     * again runs when the hold is resumed; unused runs when the hold ends without a resume, and
     * may be null.
     */
    private final record Posting(Runnable again, @Nullable Runnable unused) {}

    // What to run on resume or release for the event currently being posted,
    // keyed by the event instance itself
    private static final java.util.Map<TeleportStartEvent, Posting> POSTING = new java.util.IdentityHashMap<>();

    /**
     * At most one hold per player id. A hold removes only its own entry, so a newer hold stored
     * under the same id survives an older one ending.
     */
    private static final java.util.Map<UUID, Hold> HELD = new java.util.HashMap<>();

    /**
     * Posts the start request and decides. A listener may hold the move, and a
     * hold wins over a cancellation.
     *
     * <p>The posting context lets the factory see which move is being held; it
     * is removed again once the post returns.
     */
    public static Outcome post(TeleportStartEvent event, Runnable again, @Nullable Runnable unused) {
        // The context must be in place before the post, because a listener calls create() during
        // it and create() looks the event up here. The finally removes it even if a listener
        // throws, so a later create() for this event gets a dead hold.
        POSTING.put(event, new Posting(again, unused));
        boolean cancelled;
        try {
            cancelled = MinecraftForge.EVENT_BUS.post(event);
        } finally {
            POSTING.remove(event);
        }
        // Checked before cancelled, so a held move is never reported as REFUSED.
        if (event.deferred()) return Outcome.HELD;
        return cancelled ? Outcome.REFUSED : Outcome.GO;
    }

    /**
     * Called when a player begins a new move: any move they have held is
     * released as unused.
     */
    public static void newMove(ServerPlayer player) {
        Hold h = HELD.get(player.m_20148_());
        if (h != null) h.end(false);
    }

    /**
     * True while the player has a live held move.
     */
    public static boolean isHeld(ServerPlayer player) {
        Hold h = HELD.get(player.m_20148_());
        return h != null && h.isLive();
    }

    private static HeldMove create(TeleportStartEvent event) {
        Posting p = POSTING.get(event);
        // Outside a post there is nothing to resume: hand back a hold that is already dead
        if (p == null) return new Hold(event.player(), () -> {}, null, 0L);
        // Ends the player's previous hold as unused before the new one replaces it in HELD.
        newMove(event.player()); // at most one hold per player
        Hold h = new Hold(event.player(), p.again(), p.unused(),
                System.currentTimeMillis() + 30000L);
        HELD.put(event.player().m_20148_(), h);
        return h;
    }

    /**
     * Ends holds that are past their deadline or whose player is gone.
     */
    public static void expire(long now) {
        // Iterates over a copy because end() removes entries from HELD.
        for (Hold h : new java.util.ArrayList<>(HELD.values()))
            if (now >= h.until || !h.playerHere()) h.end(false);
    }

    /**
     * Checks the holds every 20 ticks, so a player who is gone without logging
     * out does not keep one open.
     */
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        // Runs only in the END phase, only when there are holds, and only when the server's tick
        // count is a multiple of 20.
        if (event.phase == net.minecraftforge.event.TickEvent.Phase.END
                && !HELD.isEmpty() && event.getServer().m_129921_() % 20 == 0)
            expire(System.currentTimeMillis());
    }

    /** Releases the player's hold when they log out. */
    public static void onLoggedOut(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        Hold h = HELD.get(event.getEntity().m_20148_());
        if (h != null) h.end(false);
    }

    public static void forget(UUID id) { Hold h = HELD.get(id); if (h != null) h.end(false); }

    /**
     * Drops holds without running their unused actions.
     */
    public static void clear() { HELD.clear(); POSTING.clear(); }

    private static final class Hold implements HeldMove {
        private final ServerPlayer player;
        private final Runnable again;
        @Nullable private final Runnable unused;
        private final long until;
        private volatile boolean live;

        Hold(ServerPlayer player, Runnable again, @Nullable Runnable unused, long until) {
            this.player = player;
            this.again = again;
            this.unused = unused;
            this.until = until;
            // An until of 0 gives a hold that is dead from the start and can never resume.
            this.live = until > 0;
        }

        boolean playerHere() {
            return !player.m_9232_() && !player.m_213877_() && !player.m_21224_();
        }

        @Override public boolean isLive() {
            // The deadline and the player are checked on every call, so a hold can stop being live
            // before expire() reaches it.
            return live && System.currentTimeMillis() < until && playerHere();
        }

        @Override public boolean resume() {
            if (!isLive()) {
                // Stale: end it like a deadline, so it is released as unused
                if (live) end(false);
                return false;
            }
            // Ended before again runs. If again starts a new move, newMove() then finds no live
            // hold and does not run this hold's unused action, and a nested resume() returns
            // false.
            end(true);
            again.run();
            return true;
        }

        @Override public void drop() { if (live) end(false); }

        /** Ends the hold exactly once. The unused action runs only when the
         *  hold was not resumed. */
        void end(boolean resumed) {
            if (!live) return;
            live = false;
            // Two-argument remove, so a newer hold under the same id is left in place.
            HELD.remove(player.m_20148_(), this);
            if (!resumed && unused != null) unused.run();
        }
    }
}
