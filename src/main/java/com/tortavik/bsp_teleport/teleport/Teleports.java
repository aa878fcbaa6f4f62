package com.tortavik.bsp_teleport.teleport;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.access.AccessChecks;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.api.BspTeleportApi;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.api.event.TeleportStartEvent;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.compat.RegionGuard;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.perm.Permissions;
import com.tortavik.bsp_teleport.portal.Portals;
import com.tortavik.bsp_teleport.storage.Storage;
import com.tortavik.bsp_teleport.util.Sounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * The teleport pipeline.
 *
 * <p>Every teleport goes through {@link #start}: cooldown, access, raid and region rules, the
 * start event, warm-up, then the move.
 */
public final class Teleports {

    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();
    private static final Map<UUID, Position> BACK = new HashMap<>();

    /** Is there a real cooldown standing between this player and a free teleport? */
    public static boolean cooldownBlocks(ServerPlayer player, TeleportKind kind) {
        // An armed, unexpired skip pass for this kind makes a running cooldown non-blocking.
        return cooldownLeft(player) > 0 && skipFor(player, kind) == null;
    }

    /** A paid cooldown skip for the next teleport of one kind. */
    private record Skip(TeleportKind kind, int price, long until) {}

    /**
     * Runs after the warm-up, right before the move. Exactly one continuation, or the
     * teleport is lost.
     */
    @FunctionalInterface
    public interface BeforeMove {
        /** A null Paid means cancelled or unpaid: the trip is dropped. */
        void run(Consumer<AccessChecks.Paid> continuation);
    }

    /** Armed skip passes. They expire. */
    private static final Map<UUID, Skip> SKIP_NEXT = new HashMap<>();
    /**
     * An armed pass lasts 30 seconds before skipFor sweeps it.
     */
    private static final long SKIP_MS = 30_000;

    /** Players whose before-move hook is still deciding: they cannot start another teleport. */
    private static final Set<UUID> PAYING = new HashSet<>();
    /** Teleports refused by the cooldown, so {@link #payAndRetry} can re-drive them with a paid skip. */
    private static final Map<UUID, Pending> REFUSED = new HashMap<>();
    /**
     * How to re-drive that teleport when the original call was not a {@link #start}
     * ({@link #refuseRandom}: re-runs the random search).
     */
    private static final Map<UUID, BooleanSupplier> RETRY = new HashMap<>();

    /** A teleport warming up (or refused), with the ticks it has left. */
    private record Pending(ServerPlayer player, Destination destination, Component label, TeleportKind kind,
                           @Nullable BeforeMove beforeMove, Vec3 start, int ticksLeft) {
        /**
         * Returns a new record with one tick fewer; the original is left unchanged.
         */
        Pending tick() {
            return new Pending(player, destination, label, kind, beforeMove, start, ticksLeft - 1);
        }
    }

    /**
     * Start a teleport with warm-up.
     *
     * @param beforeMove a hook that may refuse the move, run after the warm-up
     */
    public static boolean start(ServerPlayer player, Destination destination, Component label, TeleportKind kind,
                                @Nullable BeforeMove beforeMove) {
        return start(player, destination, label, kind, beforeMove, false);
    }

    /**
     * @param resumed the move already got its TeleportStartEvent earlier
     */
    public static boolean start(ServerPlayer player, Destination destination, Component label, TeleportKind kind,
                                @Nullable BeforeMove beforeMove, boolean resumed) {
        UUID id = player.m_20148_();
        if (player.m_21224_() || player.m_213877_()) {
            return false;
        }
        HeldMoves.newMove(player);
        // The hook before any skip wrapping, for the held-move continuation.
        final BeforeMove original = beforeMove;
        if (PENDING.containsKey(id) || PAYING.contains(id)) {
            tell(player, "already_waiting");
            return false;
        }

        // Armed skip for this kind.
        Skip skip = skipFor(player, kind);
        if (skip != null) {
            // The skip's price is charged together with the move.
            SKIP_NEXT.remove(id);
            beforeMove = withPrice(player, skip.price(), beforeMove);
        }
        // An armed pass ignores the cooldown entirely for this trip.
        long left = skip != null ? 0 : cooldownLeft(player);
        if (left > 0) {
            int price = TeleportConfig.getOr(TeleportConfig.SKIP_COOLDOWN_COINS, 0);
            if (price > 0) {
                RETRY.remove(id);
                // ticksLeft is 0 because this entry only records what to re-drive; it is never
                // ticked.
                REFUSED.put(id, new Pending(player, destination, label, kind, beforeMove, player.m_20182_(), 0));
                tell(player, "cooldown_pay", left, price);
            } else {
                tell(player, "cooldown", left);
            }
            return false;
        }

        long thief = BspCore.thiefBlockLeft(player);
        if (thief > 0) {
            tell(player, "blocked_thief", thief);
            return false;
        }

        // Access to the destination server; a grant re-runs this start.
        if (!AccessService.mayEnter(player, destination.server())) {
            // The hook without the skip price is passed on, and the skip pass is put back, so the
            // granted re-run prices the skip once and uses the same resumed flag.
            AccessService.deny(player, AccessGrant.Kind.SERVER, destination.server(),
                () -> {
                    rearm(id, skip);
                    start(player, destination, label, kind, original, resumed);
                });
            return false;
        }

        // While being raided, only a random teleport may land near the raid.
        if (kind != TeleportKind.RANDOM && BspCore.beingRaided(player)) {
            int distance = TeleportConfig.getOr(TeleportConfig.RAID_HOME_DISTANCE, 150);
            if (BspCore.nearRaid(player.f_8924_, player.m_20148_(), destination.server(),
                    destination.world(), destination.x(), destination.z(), distance)) {
                tell(player, "blocked_raid", distance);
                return false;
            }
        }

        // Team and ally teleports may not land near any steal.
        if (kind == TeleportKind.TEAM || kind == TeleportKind.ALLY) {
            int distance = TeleportConfig.getOr(TeleportConfig.RAID_HOME_DISTANCE, 150);
            if (BspCore.nearAnySteal(player.f_8924_, destination.server(), destination.world(),
                    destination.x(), destination.z(), distance)) {
                tell(player, "blocked_raid_team", label, distance);
                return false;
            }
        }

        if (!Rules.canTeleportFrom(player.m_284548_(), player.m_20183_(), player)) {
            tell(player, "blocked_out");
            return false;
        }
        if (!destination.crossServer()) {
            ServerLevel target = TeleportService.levelOf(player.f_8924_, destination.world());
            if (target == null) {
                tell(player, "no_world");
                return false;
            }
            if (!Rules.canTeleportTo(target, BlockPos.m_274561_(destination.x(), destination.y(), destination.z()), player)) {
                tell(player, "blocked_in");
                return false;
            }
        }

        // Other mods get their say after the built-in rules but before anything is set:
        // a held move owes no cooldown, no back spot, no charges.
        TeleportStartEvent event = new TeleportStartEvent(player, destination, kind.name(), "", resumed);
        HeldMoves.Outcome outcome = HeldMoves.post(event, () -> {
            // The continuation gets the same skip back.
            rearm(id, skip);
            start(player, destination, label, kind, original, true);
        }, null);
        if (outcome != HeldMoves.Outcome.GO) {
            // Refused: show the other mod's reason, if it gave one.
            if (outcome == HeldMoves.Outcome.REFUSED && !event.reason().isEmpty()) {
                // Held or refused moves stop here before any cooldown, back spot or charge is set.
                player.m_5661_(Component.m_237113_(event.reason()), false);
            }
            return false;
        }

        int warmup = Permissions.has(player, "bsp_teleport.bypass.warmup")
            ? 0 : TeleportConfig.getOr(TeleportConfig.WARMUP_SECONDS, 5);

        Pending pending = new Pending(player, destination, label, kind, beforeMove, player.m_20182_(), warmup * 20);
        // With no warm-up the move happens at once, the moving check is skipped, and nothing
        // enters PENDING.
        if (warmup == 0) {
            finish(pending);
            return true;
        }

        // A player already in motion is refused up front rather than cancelled on the first tick.
        if (TeleportConfig.getOr(TeleportConfig.CANCEL_ON_MOVE, true)
            && (player.m_20142_() || player.m_6069_() || player.m_21255_())) {
            tell(player, "moving");
            return false;
        }

        PENDING.put(id, pending);
        player.m_5661_(Component.m_237110_("message.bsp_teleport.warmup", warmup), true);
        Sounds.countdown(player, warmup, warmup);
        return true;
    }

    /**
     * Runs a random teleport through the gate from the player's own spot. If the cooldown
     * refuses it, {@link #payAndRetry} re-runs the given search instead of the frozen spot.
     */
    public static boolean refuseRandom(ServerPlayer player, BooleanSupplier search) {
        UUID id = player.m_20148_();
        Pending before = REFUSED.get(id);
        boolean started = start(player, Position.of(player).toDestination(""),
            Component.m_237119_(), TeleportKind.RANDOM, null);
        Pending after = REFUSED.get(id);
        // Records are compared by reference, so only a refusal written by this very call gets the
        // search. start clears RETRY before storing a refusal, so the search has to be stored
        // after start returns.
        if (after != null && after != before) {
            RETRY.put(id, search);
        }
        return started;
    }

    /** Puts a removed skip pass back, fresh, for a re-run of the same trip. */
    private static void rearm(UUID id, @Nullable Skip skip) {
        if (skip != null) {
            SKIP_NEXT.put(id, new Skip(skip.kind(), skip.price(), System.currentTimeMillis() + SKIP_MS));
        }
    }

    /** Is there a skip pass for this kind? Expired passes are swept on sight. */
    @Nullable
    private static Skip skipFor(ServerPlayer player, TeleportKind kind) {
        Skip skip = SKIP_NEXT.get(player.m_20148_());
        // A pass for another kind is left armed, not swept.
        if (skip == null || skip.kind() != kind) {
            return null;
        }
        // Only expired passes of the asked kind are removed here.
        if (skip.until() < System.currentTimeMillis()) {
            SKIP_NEXT.remove(player.m_20148_());
            return null;
        }
        return skip;
    }

    /** Charge for a cooldown skip and re-drive the refused teleport. */
    public static boolean payAndRetry(ServerPlayer player) {
        int price = TeleportConfig.getOr(TeleportConfig.SKIP_COOLDOWN_COINS, 0);
        UUID id = player.m_20148_();
        Pending refused = REFUSED.get(id);
        if (price <= 0 || refused == null) {
            tell(player, "tpnow.nothing");
            return false;
        }
        BooleanSupplier retry = RETRY.get(id);
        // The cooldown may have run out meanwhile: nothing to buy.
        if (cooldownLeft(player) <= 0) {
            REFUSED.remove(id);
            RETRY.remove(id);
            return retry != null ? retry.getAsBoolean()
                : start(player, refused.destination(), refused.label(), refused.kind(), refused.beforeMove());
        }
        if (BspCore.coins(player) < price) {
            tell(player, "tpnow.cannot_afford", price);
            return false;
        }

        REFUSED.remove(id);
        RETRY.remove(id);
        // The skip is charged only when the retried teleport actually moves.
        SKIP_NEXT.put(id, new Skip(refused.kind(), price, System.currentTimeMillis() + SKIP_MS));
        boolean started = retry != null ? retry.getAsBoolean()
            : start(player, refused.destination(), refused.label(), refused.kind(), refused.beforeMove());
        if (!started) {
            // A retry that stopped before reaching skipFor would leave the pass armed for a later
            // free trip.
            SKIP_NEXT.remove(id);
        }
        return started;
    }

    /**
     * The cooldown skip is itself a paid trip: it is charged after the inner hook agreed and
     * refunds that hook's charges when it cannot be paid.
     */
    private static BeforeMove withPrice(ServerPlayer player, int price, @Nullable BeforeMove inner) {
        // The inner hook decides first and the skip price is charged only after it agreed. If that
        // payment fails, the inner hook's charges are refunded and the trip is dropped with null.
        return then -> {
            Consumer<AccessChecks.Paid> afterInner = paid -> {
                if (paid == null) {
                    then.accept(null);
                    return;
                }
                if (!BspCore.pay(player, price)) {
                    AccessChecks.refund(player.f_8924_, paid, player);
                    tell(player, "tpnow.cannot_afford", price);
                    then.accept(null);
                    return;
                }
                tell(player, "tpnow.paid", price);
                then.accept(paid.plusCoins(price));
            };
            if (inner == null) {
                // No hook of its own: this IS the paid trip.
                afterInner.accept(new AccessChecks.Paid(player.m_20148_(), "Cooldown skip", 0, 0, List.of()));
            } else {
                inner.run(afterInner);
            }
        };
    }

    public static boolean cancel(ServerPlayer player, String reasonKey) {
        if (PENDING.remove(player.m_20148_()) == null) {
            return false;
        }
        tell(player, reasonKey);
        player.m_5661_(Component.m_237115_("message.bsp_teleport.cancelled"), true);
        Sounds.cancelled(player);
        return true;
    }

    public static boolean isWaiting(ServerPlayer player) {
        return PENDING.containsKey(player.m_20148_());
    }

    /** What the waiting player is warming up for. */
    @Nullable
    public static TeleportKind waitingKind(ServerPlayer player) {
        Pending pending = PENDING.get(player.m_20148_());
        return pending == null ? null : pending.kind();
    }

    /** Lift a player's cooldown, in memory and in storage. */
    static void clearCooldown(UUID id) {
        COOLDOWN_UNTIL.remove(id);
        // Writing 0 to storage means a later restore skips this entry, since 0 is never in the
        // future.
        Storage.cooldownSet(id, 0);
    }

    /** Seconds remaining on the cooldown (0 = bypass or none). */
    public static long cooldownLeft(ServerPlayer player) {
        Long until = COOLDOWN_UNTIL.get(player.m_20148_());
        if (until == null || Permissions.has(player, "bsp_teleport.bypass.cooldown")) {
            return 0;
        }
        // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and 1 ms gives
        // 1. A passed deadline gives at most 0 after truncating division, and the max keeps it
        // from going negative.
        return Math.max(0, (until - System.currentTimeMillis() + 999) / 1000);
    }

    @Nullable
    public static Position back(ServerPlayer player) {
        return BACK.get(player.m_20148_());
    }

    /** Load persisted state for a player. */
    public static void restore(UUID uuid, long cooldownUntil, @Nullable Position back) {
        // Deadlines already in the past are not loaded, so cooldownLeft sees no entry for them.
        if (cooldownUntil > System.currentTimeMillis()) {
            COOLDOWN_UNTIL.put(uuid, cooldownUntil);
        }
        if (back != null) {
            BACK.put(uuid, back);
        }
    }

    /** Remember the spot for {@code /back} (deaths call this too). */
    public static void recordBack(ServerPlayer player) {
        Position here = Portals.backSpot(player);
        // No back spot in restricted worlds.
        if (TeleportConfig.getOr(TeleportConfig.BACK_RESTRICTED_WORLDS, List.of()).contains(here.world())) {
            return;
        }
        // Prefer the region guard's own back spot when there is one.
        Position mine = RegionGuard.mineBackSpot(player);
        if (mine != null) {
            here = mine;
        }
        BACK.put(player.m_20148_(), here);
        Storage.backSet(player.m_20148_(), here);
    }

    private static void finish(Pending pending) {
        ServerPlayer player = pending.player();
        if (player.m_21224_() || player.m_9232_()) {
            return;
        }
        if (pending.beforeMove() == null) {
            move(pending, null);
            return;
        }
        // The hook owns the trip now; no new teleport can start until it has decided.
        UUID id = player.m_20148_();
        // The continuation must be called exactly once. Until then the player stays in PAYING and
        // every start is refused with already_waiting.
        PAYING.add(id);
        pending.beforeMove().run(paid -> {
            PAYING.remove(id);
            if (paid != null) {
                move(pending, paid);
            }
        });
    }

    private static void move(Pending pending, @Nullable AccessChecks.Paid paid) {
        ServerPlayer player = pending.player();
        if (player.m_21224_() || player.m_9232_()) {
            AccessChecks.refund(player.f_8924_, paid, player);
            return;
        }
        // BspCore may adjust the cooldown length.
        int cooldown = BspCore.cooldownSeconds(player,
            TeleportConfig.getOr(TeleportConfig.COOLDOWN_SECONDS, 60));
        // Multiplied as long, so a large configured cooldown cannot overflow int milliseconds.
        long until = System.currentTimeMillis() + cooldown * 1000L;
        // A cooldown of 0 or less stores nothing, and then no clear callback is handed to
        // PaidTrips.
        if (cooldown > 0) {
            COOLDOWN_UNTIL.put(player.m_20148_(), until);
            Storage.cooldownSet(player.m_20148_(), until);
        }

        // The cooldown is already stored at this point. If the move fails, it is cleared again and
        // any charge is refunded.
        if (!BspTeleportApi.get().teleport(player, pending.destination())) {
            // No move happened: neither cooldown nor charge may stand.
            if (cooldown > 0) {
                clearCooldown(player.m_20148_());
            }
            tell(player, "failed");
            AccessChecks.refund(player.f_8924_, paid, player);
            return;
        }
        // Paid trips that leave the server are watched until they land.
        if (paid != null && TeleportService.leavesServer(pending.destination())) {
            UUID id = player.m_20148_();
            PaidTrips.watch(player, paid, pending.destination().server(),
                cooldown > 0 ? () -> clearCooldown(id) : null);
        }

        if (!pending.destination().crossServer()) {
            player.m_5661_(Component.m_237110_("message.bsp_teleport.teleported", pending.label()), false);
        }
    }

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts down, so each server tick decrements once.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
            return;
        }
        boolean cancelOnMove = TeleportConfig.getOr(TeleportConfig.CANCEL_ON_MOVE, true);
        Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Pending> entry = it.next();
            Pending pending = entry.getValue();
            ServerPlayer player = pending.player();

            // Gone or dead players are dropped without any message.
            if (player.m_213877_() || player.m_9232_() || player.m_21224_()) {
                it.remove();
                continue;
            }
            // Movement is measured against the position taken when the warm-up began.
            if (cancelOnMove && player.m_20182_().m_82557_(pending.start()) > 1.0) {
                it.remove();
                tell(player, "cancelled_move");
                player.m_5661_(Component.m_237115_("message.bsp_teleport.cancelled"), true);
                Sounds.cancelled(player);
                continue;
            }

            // The pending starts at warmup * 20 ticks and is finished on the tick that sees 1, so
            // 5 seconds gives 100 ticks. It is removed from PENDING before finish so the hook runs
            // with no pending entry left.
            if (pending.ticksLeft() <= 1) {
                it.remove();
                finish(pending);
                continue;
            }

            Pending next = pending.tick();
            // Pending is immutable, so the entry is replaced in place through the iterator.
            entry.setValue(next);
            // Whole seconds are shown only after the decrement, so a 5-second warm-up shows 4, 3,
            // 2, 1 here, after start already showed 5.
            if (next.ticksLeft() % 20 == 0) {
                int secondsLeft = next.ticksLeft() / 20;
                player.m_5661_(Component.m_237110_("message.bsp_teleport.warmup", secondsLeft), true);
                Sounds.countdown(player, secondsLeft, TeleportConfig.getOr(TeleportConfig.WARMUP_SECONDS, 5));
            }
        }
    }

    public static void onHurt(LivingHurtEvent event) {
        // Cancelled or zero-damage hits do not cancel a warm-up.
        if (event.isCanceled() || event.getAmount() <= 0) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player
            && TeleportConfig.getOr(TeleportConfig.CANCEL_ON_DAMAGE, true)) {
            cancel(player, "cancelled_damage");
        }
    }

    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A death drops the warm-up silently, without the cancel message, before the death spot is
        // recorded.
        PENDING.remove(player.m_20148_());
        recordBack(player);
    }

    public static void forget(UUID id) {
        PENDING.remove(id);
        COOLDOWN_UNTIL.remove(id);
        BACK.remove(id);
        REFUSED.remove(id);
        RETRY.remove(id);
        SKIP_NEXT.remove(id);
    }

    /** Drops the state of every player. */
    public static void forgetAll() {
        PENDING.clear();
        COOLDOWN_UNTIL.clear();
        BACK.clear();
        REFUSED.clear();
        RETRY.clear();
        SKIP_NEXT.clear();
    }

    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().m_20148_());
        // Finished cooldowns serve no purpose in memory; the persisted values are not touched.
        long now = System.currentTimeMillis();
        // This sweeps expired cooldowns of every player, not only the one leaving. A leaver with a
        // running cooldown keeps the in-memory entry.
        COOLDOWN_UNTIL.values().removeIf(until -> until < now);
        Portals.playerLeft(event.getEntity().m_20148_());
        REFUSED.remove(event.getEntity().m_20148_());
        RETRY.remove(event.getEntity().m_20148_());
        SKIP_NEXT.remove(event.getEntity().m_20148_());
        // Clearing PAYING here lets a player whose hook never answered start again after
        // rejoining.
        PAYING.remove(event.getEntity().m_20148_());
    }

    private static void tell(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_("message.bsp_teleport." + key, args), false);
    }

    private Teleports() {
    }
}
