package com.tortavik.bsp_teleport.compat;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_core.api.BspBoards;
import com.tortavik.bsp_core.api.BspPlayers;
import com.tortavik.bsp_core.api.BspStorage;
import com.tortavik.bsp_core.api.BspStoreCredit;
import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.api.BspTotems;
import com.tortavik.bsp_core.api.BspTransfer;
import com.tortavik.bsp_core.api.BspZones;
import com.tortavik.bsp_core.api.event.RecallEvent;
import com.tortavik.bsp_core.api.event.SeasonEvent;
import com.tortavik.bsp_core.api.event.TeamEvent;
import com.tortavik.bsp_core.api.event.TotemEvent;
import com.tortavik.bsp_core.totem.TotemUpgrades;
import com.tortavik.bsp_teleport.BSPTeleport;
import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.band.BandService;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.network.Messenger;
import com.tortavik.bsp_teleport.storage.Storage;
import com.tortavik.bsp_teleport.team.AllyTeleports;
import com.tortavik.bsp_teleport.team.TeamTeleports;
import com.tortavik.bsp_teleport.teleport.PlayerResets;
import com.tortavik.bsp_teleport.teleport.SeasonResets;

import java.sql.Driver;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * The glue to BSP-Core: permissions, coins and PIECES, store credit, totem buffs, zones,
 * raids, transfers, season ends, teams and alliances.
 *
 * <p>Parts of the BSP-Core API that an older BSP-Core may lack are reached through small
 * nested classes or by class name, so a missing part shows up as a caught
 * {@link LinkageError} or a failed lookup rather than a crash.
 */
public final class BspCore {

    /** The class name of BSP-Core's shaded MySQL driver. */
    public static final String MYSQL_DRIVER = "com.tortavik.bsp_core.shaded.mysql.cj.jdbc.Driver";

    /** BSP-Core's JDBC driver, or null when this BSP-Core does not offer one. */
    @Nullable
    public static Driver jdbcDriver() {
        try {
            // Calling into the nested class here means BspStorage is resolved only on this call. A
            // BSP-Core without it then fails with a LinkageError inside this try instead of when
            // BspCore loads.
            return StorageApi.driver();
        } catch (LinkageError e) {
            return null;
        }
    }

    /** The {@code BspStorage} touch, isolated so a missing API fails inside the caller's try. */
    private static final class StorageApi {
        static Driver driver() {
            // An empty result becomes null, the same as a missing API.
            return BspStorage.jdbcDriver().orElse(null);
        }
    }

    private BspCore() {
    }

    /**
     * Install the BSP-Core hooks.
     */
    public static void init() {
        // Season end: season reset or full wipe.
        MinecraftForge.EVENT_BUS.addListener(BspCore::onSeasonEnded);
        // Steal invincibility for the thief.
        MinecraftForge.EVENT_BUS.addListener(BspCore::onStealEnded);
        // The cross-server /recall hand-off.
        MinecraftForge.EVENT_BUS.addListener(BspCore::onRecall);
        // Team teleport requests.
        MinecraftForge.EVENT_BUS.addListener(BspCore::onTeamTeleport);
        // The team keys of the locator-bar band mirror membership as it changes.
        MinecraftForge.EVENT_BUS.addListener(BspCore::onTeamCreated);
        MinecraftForge.EVENT_BUS.addListener(BspCore::onTeamJoined);
        MinecraftForge.EVENT_BUS.addListener(BspCore::onTeamLeft);
        MinecraftForge.EVENT_BUS.addListener(BspCore::onTeamLeaderChanged);
        MinecraftForge.EVENT_BUS.addListener(BspCore::onTeamDisbanded);
        // Alliances: ally teleports and the member keys of the band.
        MinecraftForge.EVENT_BUS.addListener(BspCore::onAllyTeleport);
        MinecraftForge.EVENT_BUS.addListener(BspCore::onAllied);
        MinecraftForge.EVENT_BUS.addListener(BspCore::onAllianceLeft);
        MinecraftForge.EVENT_BUS.addListener(BspCore::onAllianceBroken);
        // Tell BSP-Core that team and ally teleports are handled here.
        BspTeams.teleportsHandledBy("bsp_teleport");
        BspTeams.allyTeleportsHandledBy("bsp_teleport");
        // The player reset and season wipe listeners are installed by class name once the
        // server starts.
        MinecraftForge.EVENT_BUS.addListener((ServerStartingEvent e) -> listenForResets(RESET_EVENT));
        MinecraftForge.EVENT_BUS.addListener((ServerStartingEvent e) -> listenForWipes(WIPED_EVENT));
    }

    /**
     * The name of the player-reset event class on the bus, found reflectively so a
     * BSP-Core without it never touches the class.
     */
    public static final String RESET_EVENT =
            "com.tortavik.bsp_core.api.event.PlayerResetEvent$Forgotten";

    /** The bus listeners installed so far, by event class name, at most one each. */
    private static final Set<String> RESET_LISTENING = ConcurrentHashMap.newKeySet();

    /** Whether the player-reset event listener is installed. */
    public static boolean resetListening() {
        return resetListening(RESET_EVENT);
    }

    /** Whether a listener for {@code className} is installed. */
    public static boolean resetListening(String className) {
        return RESET_LISTENING.contains(className);
    }

    /**
     * Install the forget-this-player listener for a player-reset event, by class name.
     *
     * <p>The event's server, player, name, reset time and origin flag are read through its
     * getters by reflection, so a BSP-Core without the event never loads a class that does
     * not exist. Idempotent per class: a second call for the same one installs nothing.
     */
    public static synchronized boolean listenForResets(String className) {
        // The check here and the add at the end run under the class lock, so two callers cannot
        // install two listeners for one class.
        if (RESET_LISTENING.contains(className)) {
            return true;
        }
        Class<? extends Event> type;
        java.lang.reflect.Method server;
        java.lang.reflect.Method player;
        java.lang.reflect.Method name;
        java.lang.reflect.Method resetMs;
        java.lang.reflect.Method origin;
        try {
            // The class is loaded without being initialized, so a failed check below runs none of
            // its static code.
            Class<?> found = Class.forName(className, false, BspCore.class.getClassLoader());
            // A class that is not a bus event is not recorded in RESET_LISTENING, so a later call
            // looks it up again.
            if (!Event.class.isAssignableFrom(found)) {
                return false;
            }
            type = found.asSubclass(Event.class);
            server = found.getMethod("getServer");
            player = found.getMethod("getPlayer");
            name = found.getMethod("getName");
            resetMs = found.getMethod("getResetMs");
            origin = found.getMethod("isOrigin");
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            // No usable event class in this BSP-Core: a player reset does not reach here.
            if (RESET_EVENT.equals(className)) {
                BSPTeleport.LOGGER.info("This BSP-Core has no player reset event: "
                        + "/bsp player reset will not reach BSP-Teleport");
            }
            return false;
        }
        // The event type is passed explicitly because the lambda's parameter type is only Event.
        // False means cancelled events are not received.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, type, e -> {
            try {
                // A getter returning the wrong type fails the cast, and a null Long or Boolean
                // fails unboxing. Both throw RuntimeExceptions, which are caught below.
                PlayerResets.forget((MinecraftServer) server.invoke(e),
                        (UUID) player.invoke(e), (String) name.invoke(e),
                        ((Long) resetMs.invoke(e)).longValue(),
                        ((Boolean) origin.invoke(e)).booleanValue());
            } catch (ReflectiveOperationException | RuntimeException ex) {
                // Logged, so a failing cleanup does not break the event.
                BSPTeleport.LOGGER.error("Could not forget a reset player: {}", ex.toString());
            }
        });
        // The class is recorded only after the listener is on the bus. A lookup that failed
        // earlier leaves no record.
        RESET_LISTENING.add(className);
        BSPTeleport.LOGGER.info("Listening for player resets ({})", className);
        return true;
    }

    /**
     * Read a boolean getter off an event by name, without referencing its class; false when
     * the getter is missing or fails.
     */
    public static boolean flag(Object event, String getter) {
        try {
            // Boolean.TRUE.equals gives false for a null result or one that is not a Boolean, as
            // well as for false. Only public getters are found.
            return Boolean.TRUE.equals(event.getClass().getMethod(getter).invoke(event));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Read a long getter off an event by name; 0 when the getter is missing, fails or is not a long. */
    public static long longValue(Object event, String getter) {
        try {
            // Only a boxed Long counts. An Integer result gives 0 and is not widened.
            return event.getClass().getMethod(getter).invoke(event) instanceof Long l ? l : 0L;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return 0L;
        }
    }

    /** Whether the season-reset wipe listener is installed. */
    public static boolean wipeListening() {
        return resetListening(WIPED_EVENT);
    }

    /** The name of the season-reset wipe event class, found reflectively like the reset event. */
    public static final String WIPED_EVENT =
            "com.tortavik.bsp_core.api.event.SeasonEvent$Wiped";

    /**
     * Install the listener that places a player wiped by the season reset. Reached by class
     * name, like the reset listener, so a BSP-Core without the event never loads a class
     * that does not exist. Idempotent per class.
     */
    public static synchronized boolean listenForWipes(String className) {
        // This shares RESET_LISTENING with the reset listener. The keys are event class names, so
        // the two never collide.
        if (RESET_LISTENING.contains(className)) {
            return true;
        }
        Class<? extends Event> type;
        java.lang.reflect.Method player;
        try {
            Class<?> found = Class.forName(className, false, BspCore.class.getClassLoader());
            if (!Event.class.isAssignableFrom(found)) {
                return false;
            }
            type = found.asSubclass(Event.class);
            player = found.getMethod("getPlayer");
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            // No usable event class in this BSP-Core: a season reset does not reach here.
            if (WIPED_EVENT.equals(className)) {
                BSPTeleport.LOGGER.info("This BSP-Core has no season reset: "
                        + "/bsp season reset will not reach BSP-Teleport");
            }
            return false;
        }
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, type, e -> {
            try {
                Object invoked = player.invoke(e);
                // A null player, or one that is not a ServerPlayer, is skipped without logging.
                if (invoked instanceof ServerPlayer p) {
                    // A missing or failing isNewPlayer getter reads as false.
                    SeasonResets.onWiped(p, flag(e, "isNewPlayer"));
                }
            } catch (ReflectiveOperationException | RuntimeException ex) {
                BSPTeleport.LOGGER.error(
                        "Could not place a player wiped by the season reset: {}", ex.toString());
            }
        });
        RESET_LISTENING.add(className);
        BSPTeleport.LOGGER.info("Listening for season reset wipes ({})", className);
        return true;
    }

    /**
     * One board row: a text, an optional value and an icon.
     */
    public record BoardEntry(Component text, @Nullable Component value, ItemStack icon) {
    }

    /**
     * Register a board with BSP-Core's board registry, best effort: a BSP-Core without the
     * board API logs a warning and the board is not registered. The rows are produced from
     * {@code lines} each time the board asks for them.
     */
    public static void registerBoard(ResourceLocation id, Component title,
                                     Supplier<List<BoardEntry>> lines) {
        try {
            // A BSP-Core without BspBoards fails inside Boards with a LinkageError, caught here.
            Boards.register(id, title, lines);
        } catch (LinkageError e) {
            BSPTeleport.LOGGER.warn("This BSP-Core has no board API (needs 1.4.0 or newer); "
                    + "the {} board is not registered", id);
        }
    }

    /** The {@code bsp_core.api.BspBoards} touch, isolated like the rest of this class. */
    private static final class Boards {
        static void register(ResourceLocation id, Component title,
                             Supplier<List<BoardEntry>> lines) {
            BspBoards.register(id, title, () -> {
                // The supplier runs each time the board asks for rows, so the rows reflect the
                // state at that moment.
                List<BoardEntry> entries = lines.get();
                List<BspBoards.BoardLine> out = new ArrayList<>(entries.size());
                for (BoardEntry e : entries) {
                    out.add(BspBoards.BoardLine.of(e.text(), e.value(), e.icon()));
                }
                return out;
            });
        }
    }

    // --- permissions ----------------------------------------------------------------------

    /** True when BSP-Core counts the player as an admin. */
    public static boolean isAdmin(Player player) {
        return BspPlayers.isAdmin(player);
    }

    /**
     * True when the profile is an admin: when BSP-Core's {@link BSPConfig#ADMINS} list is set,
     * only a name on it (ignoring case) counts; when the list is empty, op level 2 or more does.
     */
    public static boolean isAdminProfile(MinecraftServer server, GameProfile profile) {
        List<? extends String> admins = BSPConfig.getOr(BSPConfig.ADMINS, List.<String>of());
        // An empty admin list falls back to op level.
        if (admins.isEmpty()) {
            return server.m_129944_(profile) >= 2;
        }
        for (String name : admins) {
            // A profile matching no listed name is not an admin, whatever its op level.
            if (name.equalsIgnoreCase(profile.getName())) {
                return true;
            }
        }
        return false;
    }

    /** True when BSP-Core counts the player as a moderator. */
    public static boolean isModerator(Player player) {
        return BspPlayers.isModerator(player);
    }

    // --- coins ----------------------------------------------------------------------------

    public static int coins(ServerPlayer player) {
        return BspPlayers.coinValue(player);
    }

    /** Charge coins. A non-positive amount always succeeds, free. */
    public static boolean pay(ServerPlayer player, int value) {
        // The coin check and charge are skipped entirely for a non-positive value.
        return value <= 0 || BspPlayers.payCoins(player, value);
    }

    // --- PIECES ---------------------------------------------------------------------------

    /** The bank party that teleport charges and refunds are booked under. */
    private static final String BANK_PARTY = "BSP Teleport";

    /** The player's PIECES balance. */
    public static long pieces(ServerPlayer player) {
        return BspBank.balance(player.f_8924_, player.m_20148_());
    }

    /**
     * Charge PIECES from the bank under the "BSP Teleport" party; {@code then} gets whether
     * the charge went through. A non-positive amount always succeeds, free.
     */
    public static void payPieces(ServerPlayer player, long pieces, String reason,
                                 Consumer<Boolean> then) {
        // A non-positive amount calls then at once and skips the bank. Otherwise then runs
        // whenever the bank calls it back.
        if (pieces <= 0) {
            then.accept(true);
            return;
        }
        BspBank.charge(player.f_8924_, player.m_20148_(), pieces, BANK_PARTY, reason, then);
    }

    /** Best effort: give pieces back to the player, logging a warning when that fails. */
    public static void refundPieces(MinecraftServer server, UUID player, long pieces, String reason) {
        // Nothing is credited and nothing is logged for a non-positive amount.
        if (pieces > 0) {
            BspBank.credit(server, player, pieces, BANK_PARTY, reason,
                    ok -> {
                        if (!ok) {
                            BSPTeleport.LOGGER.warn("Could not give {} pieces back to {} ({})",
                                    pieces, player, reason);
                        }
                    });
        }
    }

    // --- the store-credit payment ----------------------------------------------------------

    /**
     * A settled teleport charge: the part paid from store credit, the part paid from the
     * bank, the ticket name, the credit left, whether a ticket was spent, and BSP-Core's
     * receipt for a refund. The receipt is null for a bank-only payment, where
     * {@link #refundTeleportPieces} returns the bank part.
     */
    public record Payment(long credit, long bank, String ticketName, long creditLeft,
                          boolean ticketSpent, @Nullable Object receipt) {
        static Payment bankOnly(long pieces) {
            // A null receipt is what sends a refund of this payment to the bank.
            return new Payment(0, pieces, "", 0, false, null);
        }

        /** The whole charge, credit and bank together. */
        public long total() {
            return credit + bank;
        }
    }

    /** Set once store credit turned out to be missing, so the downgrade is logged once. */
    private static volatile boolean creditMissing;

    private static void noCredit(LinkageError e) {
        // Once set, creditMissing is never cleared. Store credit is not tried again for the rest
        // of the run, and every teleport price goes to the bank.
        if (!creditMissing) {
            creditMissing = true;
            BSPTeleport.LOGGER.info("BSP-Core has no store credit (needs 1.14.0): "
                    + "teleport prices are paid from the bank ({})", e.toString());
        }
    }

    /**
     * What the player can spend on a teleport: the store-credit amount when BSP-Core has
     * store credit, the bank balance otherwise or when the credit check fails.
     */
    public static long teleportPieces(ServerPlayer player) {
        // This skips the Credit class entirely once store credit is known to be missing.
        if (!creditMissing) {
            try {
                return Credit.spendable(player);
            } catch (LinkageError e) {
                noCredit(e);
            } catch (RuntimeException e) {
                // The credit check failed: count the bank only.
                BSPTeleport.LOGGER.warn("Store credit check failed for {}, counting the bank only: {}",
                        player.m_36316_().getName(), e.toString());
            }
        }
        // This is also reached after a RuntimeException from the credit check. That path leaves
        // creditMissing unset, so the next call tries store credit again.
        return pieces(player);
    }

    /**
     * Charge a teleport through store credit when BSP-Core has it, otherwise as a plain
     * {@link #payPieces}. {@code then} gets the payment, or null when the charge failed.
     */
    public static void payTeleportPieces(ServerPlayer player, long pieces, String reason,
                                         Consumer<Payment> then) {
        // A free teleport reports a zero bank-only payment right away and charges nothing. Its
        // refund is then a no-op.
        if (pieces <= 0) {
            then.accept(Payment.bankOnly(0));
            return;
        }
        if (!creditMissing) {
            try {
                // The payment reaches the caller only through the callback. Returning here keeps
                // the bank fallback from charging a second time.
                Credit.charge(player, pieces, reason, then);
                return;
            } catch (LinkageError e) {
                noCredit(e);
            }
        }
        // A failed bank charge hands null to the caller, the same as a failed store-credit charge.
        payPieces(player, pieces, reason,
                ok -> then.accept(ok ? Payment.bankOnly(pieces) : null));
    }

    /**
     * Best-effort return of what a payment took: through its store-credit receipt when it
     * has one, otherwise the bank part back to the bank.
     */
    public static void refundTeleportPieces(MinecraftServer server, UUID player,
                                            Payment payment, String reason) {
        // A receipt exists only when store credit took the payment. Otherwise only the bank part
        // is returned, and it equals the whole charge for a bank-only payment.
        if (payment.receipt() != null) {
            Credit.refund(server, payment.receipt(), reason);
        } else {
            refundPieces(server, player, payment.bank(), reason);
        }
    }

    /** The {@code BspStoreCredit} touch for teleport use, isolated like the rest of this class. */
    private static final class Credit {
        /**
         * This field is set when Credit is first used. If BspStoreCredit is missing, that first
         * use throws a LinkageError, and every caller below catches LinkageError.
         */
        private static final BspStoreCredit.Use USE = BspStoreCredit.Use.TELEPORT;

        static long spendable(ServerPlayer player) {
            return BspStoreCredit.spendable(player, USE);
        }

        static void charge(ServerPlayer player, long pieces, String reason,
                           Consumer<Payment> then) {
            // A null receipt means the charge failed and becomes a null Payment. Otherwise the
            // receipt is kept so the refund can go back through store credit.
            BspStoreCredit.charge(player, pieces, USE, BANK_PARTY, reason, receipt -> then.accept(
                    receipt == null ? null : new Payment(receipt.credit(), receipt.bank(),
                            receipt.ticketName(), receipt.creditLeft(), receipt.ticketSpent(),
                            receipt)));
        }

        static void refund(MinecraftServer server, Object receipt, String reason) {
            // Only charge above creates a Payment with a non-null receipt, and that receipt always
            // comes from BspStoreCredit.
            BspStoreCredit.refund(server, (BspStoreCredit.Receipt) receipt, reason);
        }

        static ItemStack testTicket(ServerPlayer player, long pieces) {
            return BspStoreCredit.testTicket(player, pieces, USE);
        }
    }

    /**
     * A test teleport ticket for a price: from store credit when BSP-Core has it, EMPTY
     * when it does not.
     */
    public static ItemStack testTeleportTicket(ServerPlayer player, long pieces) {
        try {
            return Credit.testTicket(player, pieces);
        } catch (LinkageError e) {
            noCredit(e);
            // This is the empty stack, matching the documented contract for a BSP-Core without
            // store credit.
            return ItemStack.f_41583_;
        }
    }

    /**
     * Pay out coins. Skipped for non-positive amounts.
     */
    public static void giveCoins(ServerPlayer player, int value) {
        // Zero or negative payouts never reach BSP-Core.
        if (value > 0) {
            BspPlayers.giveCoins(player, value);
        }
    }

    /**
     * Copper coins as PIECES at BSP-Core's pieces-per-copper rate, 1000 when the setting
     * is missing; negative amounts count as 0.
     */
    public static long coinsAsPieces(int copper) {
        long rate;
        try {
            // A BSPConfig without this setting throws a LinkageError on the field access, which
            // falls back to 1000.
            rate = BSPConfig.getOr(BSPConfig.BANK_PIECES_PER_COPPER, 1000);
        } catch (LinkageError e) {
            rate = 1000;
        }
        // Multiplying by the long rate widens the sum, so a large copper amount cannot overflow
        // int. For example, 5 copper at 1000 gives 5000 pieces. A rate of 0 or less counts as 1,
        // and -3 copper counts as 0.
        return Math.max(0, copper) * Math.max(1, rate);
    }

    /** The PIECES amount in the bank's notation. */
    public static String piecesText(long pieces) {
        return BspBank.format(pieces);
    }

    // --- totems ---------------------------------------------------------------------------

    /** Extra home slots from the player's Totem buffs. */
    public static int extraHomeSlots(ServerPlayer player) {
        return BspTotems.highestLevel(player, TotemUpgrades.Buff.EXTRA_HOMES);
    }

    /** The swift-travel level, capped at 3. */
    public static int swiftTravelLevel(ServerPlayer player) {
        // Levels above 3 count as 3, matching the cap in cooldownSeconds.
        return Math.min(3, BspTotems.highestLevel(player, TotemUpgrades.Buff.SWIFT_TRAVEL));
    }

    /**
     * A cooldown scaled down by the player's swift travel (25/50/75% off), rounded up.
     */
    public static int cooldownSeconds(ServerPlayer player, int base) {
        int level = Math.min(3, BspTotems.highestLevel(player, TotemUpgrades.Buff.SWIFT_TRAVEL));
        // The cap of 3 keeps the factor at 0.25 or more. Rounding up keeps a positive base above
        // 0. For example, base 60 gives 45, 30 and 15 at levels 1 to 3, and base 7 at level 2
        // gives ceil(3.5) = 4.
        return level <= 0 ? base : (int) Math.ceil(base * (1.0 - 0.25 * level));
    }

    // --- zones ----------------------------------------------------------------------------

    /** Whether no zone blocks teleporting away from {@code pos}. */
    public static boolean canTeleportFrom(ServerLevel level, net.minecraft.core.BlockPos pos,
                                          @Nullable ServerPlayer player) {
        return !BspZones.isBlocked(level, pos, "teleport_out");
    }

    /** Whether no zone blocks teleporting onto {@code pos}. */
    public static boolean canTeleportTo(ServerLevel level, net.minecraft.core.BlockPos pos,
                                        @Nullable ServerPlayer player) {
        return !BspZones.isBlocked(level, pos, "teleport_in");
    }

    /** Whether no zone blocks setting a home at {@code pos}. */
    public static boolean canSetHome(ServerLevel level, net.minecraft.core.BlockPos pos,
                                     @Nullable ServerPlayer player) {
        return !BspZones.isBlocked(level, pos, "set_home");
    }

    // --- raids ----------------------------------------------------------------------------

    /**
     * Whether any of the player's Totems is being stolen on any server.
     */
    public static boolean beingRaided(ServerPlayer player) {
        return beingRaided(player.f_8924_, player.m_20148_());
    }

    /** Whether any of the owner's Totems is being stolen on any server. */
    public static boolean beingRaided(MinecraftServer server, UUID owner) {
        return !BspTotems.stealsAnywhere(server, owner).isEmpty();
    }

    /**
     * Whether a steal of one of the owner's Totems is within {@code distance} blocks
     * (horizontally) of a position on {@code targetServer}; "" means this server.
     */
    public static boolean nearRaid(MinecraftServer server, UUID owner, String targetServer,
                                   String dimensionId, double x, double z, int distance) {
        // An empty target resolves to this server's own name, which is then compared with the
        // aliased steal server ids.
        String target = targetServer.isEmpty() ? com.tortavik.bsp_teleport.TeleportConfig.serverName()
                : targetServer;
        for (BspTotems.StealAnywhere steal : BspTotems.stealsAnywhere(server, owner)) {
            // Steal server ids go through the aliases first, because the target is a proxy server
            // name.
            if (proxyNameFor(steal.serverId()).equals(target)
                    && steal.dimension().m_135782_().toString().equals(dimensionId)) {
                var pos = steal.pos();
                // Distances are measured from the block centre, hence the 0.5. The comparison is
                // strict. With distance 10 and a steal at block 0,0, the position x = 10.5, z =
                // 0.5 is 10 blocks away and is not near.
                double dx = pos.m_123341_() + 0.5 - x;
                double dz = pos.m_123343_() + 0.5 - z;
                // The distance is widened to double before squaring, so a large int distance
                // cannot overflow.
                if (dx * dx + dz * dz < (double) distance * distance) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The same check for a position in {@code level} on this server. */
    public static boolean nearRaid(ServerPlayer player, ServerLevel level, double x, double z,
                                   int distance) {
        return nearRaid(player.f_8924_, player.m_20148_(), "",
                level.m_46472_().m_135782_().toString(), x, z, distance);
    }

    // --- any steal nearby -------------------------------------------------------------------

    /**
     * Whether any steal, of any owner's Totem, is within {@code distance} blocks
     * (horizontally) of a position on {@code targetServer}; "" means this server.
     */
    public static boolean nearAnySteal(MinecraftServer server, String targetServer,
                                       String dimensionId, double x, double z, int distance) {
        String target = targetServer.isEmpty() ? com.tortavik.bsp_teleport.TeleportConfig.serverName()
                : targetServer;
        for (BspTotems.StealAnywhere steal : BspTotems.stealsAnywhere(server)) {
            if (proxyNameFor(steal.serverId()).equals(target)
                    && steal.dimension().m_135782_().toString().equals(dimensionId)) {
                var pos = steal.pos();
                double dx = pos.m_123341_() + 0.5 - x;
                double dz = pos.m_123343_() + 0.5 - z;
                if (dx * dx + dz * dz < (double) distance * distance) {
                    return true;
                }
            }
        }
        return false;
    }

    // --- thief invincibility ----------------------------------------------------------------

    /** Seconds of steal invincibility left for the player on this server, 0 when none. */
    public static long thiefBlockLeft(ServerPlayer player) {
        Long until = THIEF_UNTIL.get(player.m_20148_());
        if (until == null) {
            return 0;
        }
        long left = until - System.currentTimeMillis();
        if (left <= 0) {
            // Expired entries are removed only when read here. A thief who never asks keeps an
            // entry.
            THIEF_UNTIL.remove(player.m_20148_());
            return 0;
        }
        // The seconds round up. 1 ms left shows as 1 second, 1000 ms as 1, and 1001 ms as 2.
        return (left + 999) / 1000;
    }

    /** When each successful thief's invincibility ends, in epoch milliseconds. */
    private static final Map<UUID, Long> THIEF_UNTIL = new ConcurrentHashMap<>();

    private static void onStealEnded(TotemEvent.StealEnded event) {
        if (!event.isSuccess()) {
            return;
        }
        // A missing setting or 0 means thieves get no invincibility.
        int seconds = BSPConfig.getOr(BSPConfig.STEAL_INVINCIBILITY_SECONDS, 0);
        if (seconds > 0) {
            // A later successful steal replaces the earlier end time. The long multiply keeps
            // large second counts from overflowing int.
            THIEF_UNTIL.put(event.getThief(),
                    System.currentTimeMillis() + seconds * 1000L);
        }
    }

    // --- transfers ------------------------------------------------------------------------

    /** Mark the player as transferring, through {@code BspTransfer}. */
    public static void beginTransfer(ServerPlayer player) {
        BspTransfer.beginTransfer(player);
    }

    /** Clear the player's transfer mark, through {@code BspTransfer}. */
    public static void endTransfer(ServerPlayer player) {
        BspTransfer.endTransfer(player);
    }

    /** Whether the player is transferring right now. */
    public static boolean isTransferring(UUID player) {
        return BspTransfer.isTransferring(player);
    }

    // --- season end -----------------------------------------------------------------------

    /**
     * A season ended. A season reset is handed to {@link SeasonResets}; a full reset wipes
     * every home from the saved data and the storage; any other end changes nothing.
     */
    public static void onSeasonEnded(SeasonEvent.Ended event) {
        // A season reset is checked first and returns. An event flagged as both a season reset and
        // a full reset gets only the season reset.
        if (BspCore.flag(event, "isSeasonReset")) {
            SeasonResets.apply(event.getServer(), event.getEndedNumber(),
                    BspCore.flag(event, "isOrigin"), BspCore.longValue(event, "getResetMs"));
            return;
        }
        if (!event.isFullReset()) {
            return;
        }
        // The saved data is cleared first and the storage second. Players are told only after both
        // calls have been made.
        TeleportData.get(event.getServer()).clearHomes();
        Storage.wipeHomes();
        Messenger.homesWiped();
        BSPTeleport.LOGGER.info("Season {} ended with a full reset: every home wiped",
                event.getEndedNumber());
    }

    // --- the cross-server recall ------------------------------------------------------------

    /**
     * A recall to another server: send the owner there through the proxy, and mark the
     * event handled when the send went out.
     */
    private static void onRecall(RecallEvent.CrossServer event) {
        // This also returns for an owner who is not online on this server, leaving the event
        // unhandled.
        if (!(event.getOwner() instanceof ServerPlayer owner)) {
            return; // the owner is not a player on this server
        }
        String target = proxyNameFor(event.getTargetServer());
        if (com.tortavik.bsp_teleport.api.BspTeleportApi.get().sendToServer(owner, target)) {
            event.setHandled();
        }
        // A failed send stays unhandled.
    }

    // --- teams ------------------------------------------------------------------------------

    /**
     * A player's team: id, name, colour, leader and members.
     */
    public record TeamInfo(UUID id, String name, int colour, UUID leader, List<UUID> members) {
    }

    /** The player's team, empty when the player has none. */
    public static Optional<TeamInfo> teamOf(MinecraftServer server, UUID player) {
        return BspTeams.teamOf(server, player).map(t -> {
            // A team or ally without a colour gets DEFAULT_TEAM_COLOUR.
            Integer rgb = t.colour() == null ? null : t.colour().m_126665_();
            return new TeamInfo(t.id(), t.name(), rgb == null ? DEFAULT_TEAM_COLOUR : rgb,
                    t.leader(), t.members());
        });
    }

    /** Every member of a team across the network, with server names and presence. */
    public static List<TeamTeleports.Mate> teamMembers(MinecraftServer server, UUID teamId) {
        List<TeamTeleports.Mate> out = new ArrayList<>();
        for (BspTeams.Member m : BspTeams.members(server, teamId)) {
            // A member online here gets this server's configured name. An empty server id stays
            // empty and is not passed through the aliases.
            String where = m.onlineHere() ? TeleportConfig.serverName()
                    : m.server().isEmpty() ? "" : proxyNameFor(m.server());
            out.add(new TeamTeleports.Mate(m.uuid(), m.name(), m.leader(),
                    m.onlineHere(), where, m.seenMs()));
        }
        return out;
    }

    /**
     * A request to teleport to a teammate: handled here when it names both a player on this
     * server and a target.
     */
    private static void onTeamTeleport(TeamEvent.TeleportRequest event) {
        ServerPlayer player = event.getPlayer();
        // Without a player here and a target, the event is left unhandled.
        if (player == null || event.getTarget() == null) {
            return;
        }
        // The request is marked handled before the teleport starts, whether or not the teleport
        // succeeds.
        event.setHandled();
        TeamTeleports.go(player, event.getTarget());
    }

    // --- team changes -----------------------------------------------------------------------

    /** The colour used for a team that has none. */
    private static final int DEFAULT_TEAM_COLOUR = 0x19D3B0;

    /**
     * Team membership changed: refresh the band for the team's members and the player the
     * event names.
     */
    private static void onTeamCreated(TeamEvent.Created event) {
        teamChanged(event, event.getLeader());
    }

    private static void onTeamJoined(TeamEvent.Joined event) {
        teamChanged(event, event.getPlayer());
    }

    private static void onTeamLeft(TeamEvent.Left event) {
        teamChanged(event, event.getPlayer());
    }

    private static void onTeamLeaderChanged(TeamEvent.LeaderChanged event) {
        teamChanged(event, null);
    }

    private static void onTeamDisbanded(TeamEvent.Disbanded event) {
        teamChanged(event, null);
    }

    private static void teamChanged(TeamEvent event, @Nullable UUID also) {
        // The named player goes in first. The set drops the duplicate when that player is also a
        // current member.
        LinkedHashSet<UUID> who = new LinkedHashSet<>();
        if (also != null) {
            who.add(also);
        }
        // The leaving player is not a member any more and is only refreshed because the event
        // names them. When the team lookup is empty, only the named player is refreshed.
        BspTeams.team(event.getServer(), event.getTeamId())
                .ifPresent(t -> who.addAll(t.members()));
        BandService.refreshTeam(event.getServer(), who);
    }

    // --- alliances --------------------------------------------------------------------------

    /** Whether the two players' teams are allied. */
    public static boolean allied(MinecraftServer server, UUID a, UUID b) {
        return BspTeams.allied(server, a, b);
    }

    /** The name of the player's alliance, empty when not allied. */
    public static String allianceName(MinecraftServer server, UUID player) {
        return BspTeams.allianceOf(server, player).map(BspTeams.Alliance::name).orElse("");
    }

    /**
     * Whether the player is stealing a Totem right now, anywhere on the network.
     */
    public static boolean isStealing(MinecraftServer server, UUID player) {
        for (BspTotems.StealAnywhere steal : BspTotems.stealsAnywhere(server)) {
            if (player.equals(steal.thief())) {
                return true;
            }
        }
        return false;
    }

    /** The player's allies across the network. */
    public static List<AllyTeleports.Ally> allies(MinecraftServer server, UUID player) {
        List<AllyTeleports.Ally> out = new ArrayList<>();
        for (BspTeams.Ally a : BspTeams.allies(server, player)) {
            boolean here = server.m_6846_().m_11259_(a.uuid()) != null;
            // A player found in this server's player list counts as here, whatever server id
            // BSP-Core reports.
            String where = here ? TeleportConfig.serverName()
                    : a.server().isEmpty() ? "" : proxyNameFor(a.server());
            Integer rgb = a.colour() == null ? null : a.colour().m_126665_();
            out.add(new AllyTeleports.Ally(a.uuid(), a.name(), a.teamName(),
                    rgb == null ? DEFAULT_TEAM_COLOUR : rgb, here, where, a.dimension(),
                    a.pos().orElse(null), a.seenMs()));
        }
        return out;
    }

    /**
     * A request to teleport to an ally: always marked handled, and asked when it names both
     * a player on this server and a target.
     */
    private static void onAllyTeleport(TeamEvent.AllyTeleportRequest event) {
        ServerPlayer player = event.getPlayer();
        // An ally request is marked handled even when it lacks a player here or a target, and is
        // then dropped.
        event.setHandled();
        if (player != null && event.getTarget() != null) {
            AllyTeleports.ask(player, event.getTarget());
        }
    }

    // --- alliance changes -------------------------------------------------------------------

    private static void onAllied(TeamEvent.Allied event) {
        allianceChanged(event.getServer());
    }

    private static void onAllianceLeft(TeamEvent.AllianceLeft event) {
        allianceChanged(event.getServer());
    }

    private static void onAllianceBroken(TeamEvent.AllianceBroken event) {
        allianceChanged(event.getServer());
    }

    /** Alliances changed: recheck ally teleports, then refresh the band for everyone online. */
    private static void allianceChanged(MinecraftServer server) {
        // Ally teleports are rechecked before the band is refreshed.
        AllyTeleports.recheck(server);
        List<UUID> online = new ArrayList<>();
        // An alliance change can affect any team, so every online player's band is refreshed.
        server.m_6846_().m_11314_().forEach(p -> online.add(p.m_20148_()));
        BandService.refreshTeam(server, online);
    }

    /**
     * Map a BSP-Core server id to the proxy's server name, using the
     * {@code server_aliases} entries ({@code id=name}). Without a matching entry the id
     * passes through unchanged.
     */
    static String proxyNameFor(String bspCoreServerId) {
        for (String alias : TeleportConfig.getOr(TeleportConfig.SERVER_ALIASES, List.<String>of())) {
            // This requires an '=' after a non-empty id, so entries without one, or starting with
            // '=', are ignored. Both sides are trimmed, and the first match wins. For example,
            // "lobby-1 = Lobby" maps lobby-1 to Lobby.
            int eq = alias.indexOf('=');
            if (eq > 0 && alias.substring(0, eq).trim().equals(bspCoreServerId)) {
                return alias.substring(eq + 1).trim();
            }
        }
        // Without a matching alias, BSP-Core's id is used as the proxy name.
        return bspCoreServerId;
    }

    /**
     * One line describing a steal of the player's Totem anywhere on the network:
     * "thief at x y z on server". Empty when nothing is being stolen.
     */
    public static Optional<String> describeSteal(ServerPlayer player) {
        // When several Totems are being stolen, only the first steal reported is described.
        return BspTotems.stealsAnywhere(player.f_8924_, player.m_20148_()).stream()
                .findFirst()
                .map(s -> s.thiefName() + " at " + s.pos().m_123344_()
                        + " on " + proxyNameFor(s.serverId()));
    }

}
