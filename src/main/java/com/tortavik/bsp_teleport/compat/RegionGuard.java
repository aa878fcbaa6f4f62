package com.tortavik.bsp_teleport.compat;

import com.tortavik.bsp_region_guard.api.Border;
import com.tortavik.bsp_region_guard.api.EdgeWorld;
import com.tortavik.bsp_region_guard.api.MineService;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;
import com.tortavik.bsp_region_guard.api.event.RegionTriggerEvent;
import com.tortavik.bsp_region_guard.api.event.RemoteMessageEvent;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_teleport.BSPTeleport;
import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.api.BspTeleportApi;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.api.event.TeleportStartEvent;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.map.MapLayout;
import com.tortavik.bsp_teleport.teleport.HeldMoves;
import com.tortavik.bsp_teleport.teleport.PendingLandings;
import com.tortavik.bsp_teleport.teleport.TeleportKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;

/**
 * Region Guard compatibility. When the mod is absent, every answer is permissive (allow, null or
 * empty). Region Guard classes are referenced only from Impl and MineImpl, which load on first
 * use.
 */
public final class RegionGuard {

    public static final String MODID = "bsp_region_guard";

    /** Message kind of a landing announcement; the payload is "uuid;serialized destination". */
    public static final String KIND_LANDING = "bsp_teleport.landing";

    /**
     * Seconds of protection given to a destination reached through a cross-server
     * Region Guard trigger.
     */
    public static final int TRIGGER_PROTECT_SECONDS = 3;

    /**
     * Read once when this class loads, so ModList must already be filled in by then.
     */
    private static final boolean PRESENT = ModList.get().isLoaded(MODID);

    private RegionGuard() {}

    public static boolean isPresent() {
        return PRESENT;
    }

    /** Subscribes the trigger and remote message listeners when Region Guard is here. */
    public static void init() {
        if (PRESENT) {
            Impl.register();
            BSPTeleport.LOGGER.info("Region Guard found: region flags and triggers are on");
        }
    }

    public static boolean canTeleportFrom(ServerLevel level, BlockPos pos, @Nullable ServerPlayer player) {
        // The short-circuit keeps Impl unloaded whenever Region Guard is absent. The same applies
        // to the other checks below.
        return !PRESENT || Impl.allowsTeleportOut(level, pos, player);
    }

    public static boolean canTeleportTo(ServerLevel level, BlockPos pos, @Nullable ServerPlayer player) {
        return !PRESENT || Impl.allowsTeleportIn(level, pos, player);
    }

    public static boolean canSetHome(ServerLevel level, BlockPos pos, @Nullable ServerPlayer player) {
        return !PRESENT || Impl.allowsSetHome(level, pos, player);
    }

    /**
     * A Region Guard mine hold: the mine's id, the warp {@code /back} should send the
     * player to in order to leave it, and the mine's spawn.
     *
     * @param backWarp the mine's configured {@code backWarp}, or "" to use {@code spawn}.
     * @param spawn    the mine's spawn on this server, or null when there is none.
     */
    public record MineHold(String mineId, String backWarp, @Nullable Position spawn) {}

    /**
     * Tests only: stub the mine lookup, which otherwise needs Region Guard's api. {@code
     * null} restores the real lookup.
     */
    @Nullable
    private static Function<ServerPlayer, MineHold> testMines;

    /**
     * Tests only: stub the whole mine lookup; {@code null} restores the real one.
     */
    public static void mineLookupForTest(@Nullable Function<ServerPlayer, MineHold> lookup) {
        RegionGuard.testMines = lookup;
    }

    /** Set once the mine api has proven absent, so the message is logged exactly once. */
    private static boolean noMines;

    /**
     * The spot a mine hold means for {@code /back}, or {@code null} when the player is not
     * in a mine or the hold has no spot.
     */
    @Nullable
    public static Position mineBackSpot(ServerPlayer player) {
        // A test stub takes precedence over PRESENT, so tests run without Region Guard installed.
        MineHold hold = testMines != null ? testMines.apply(player)
                : PRESENT ? mineHold(player) : null;
        // Warp names are looked up in this server's TeleportData.
        return hold == null ? null : backSpot(hold, name -> TeleportData.get(player.f_8924_).warp(name));
    }

    /**
     * Asks Region Guard which mine holds the player. Installs without the mines api throw
     * a LinkageError; that is noted once and from then on no mine hold is reported.
     */
    @Nullable
    private static MineHold mineHold(ServerPlayer player) {
        // Checked before MineImpl is touched, so after the first LinkageError the mines api is
        // never tried again.
        if (noMines) {
            return null;
        }
        try {
            // A LinkageError means MineImpl's references to the mines api failed to link. Runtime
            // failures are handled inside MineImpl.
            return MineImpl.mineHold(player);
        } catch (LinkageError e) {
            noMines = true;
            BSPTeleport.LOGGER.info("Region Guard has no mines api (older than 0.9.0): /back spots in mines are not moved");
            return null;
        }
    }

    /** The part that needs Region Guard's mines api; loaded only when it is asked. */
    private static final class MineImpl {
        @Nullable
        static MineHold mineHold(ServerPlayer player) {
            try {
                MineService mines = RegionGuardApi.get().mines();
                Optional<String> id = mines.mineHolding(player);
                if (id.isEmpty()) {
                    return null;
                }
                ServerLevel level = player.m_284548_();
                // The spawn is this server's, so it is given this server's name.
                Position spawn = mines.spawn(level, id.get())
                        .map(s -> new Position(TeleportConfig.serverName(), s.dimension(),
                                s.x(), s.y(), s.z(), s.yaw(), s.pitch()))
                        .orElse(null);
                // backWarp is passed on unchanged; "" means use the spawn (see backSpot).
                return new MineHold(id.get(), mines.backWarp(level, id.get()), spawn);
            } catch (RuntimeException e) {
                // Keep the /back spot rather than guess.
                BSPTeleport.LOGGER.warn("Region Guard mine check failed, keeping the /back spot: {}", e.toString());
                return null;
            }
        }
    }

    /**
     * The back spot a mine hold means: the warp named as the mine's {@code backWarp} when
     * it exists here, else the mine's {@code spawn}, else no spot.
     * {@code warps} looks a warp up by name.
     */
    @Nullable
    public static Position backSpot(MineHold hold, Function<String, Warp> warps) {
        // A named warp missing on this server falls through to the spawn. For example, backWarp
        // "exit" with no such warp gives the spawn, or null when there is no spawn.
        if (!hold.backWarp().isEmpty()) {
            Warp warp = warps.apply(hold.backWarp());
            if (warp != null) {
                return warp.position();
            }
        }
        return hold.spawn();
    }

    /**
     * Starts a server transfer for a region trigger. The player goes through the
     * {@link HeldMoves} gate and then to the destination.
     *
     * <p>An access denial re-enters this method once access is granted. {@code resumed}
     * marks a move that is being picked up again.
     */
    public static void triggerMove(ServerPlayer player, Destination destination, String cause, boolean resumed) {
        // A shutdown move is not held by the gate.
        boolean shutdown = "SHUTDOWN".equals(cause);
        // A fresh move supersedes whatever was waiting.
        if (!shutdown) {
            // A shutdown move skips both newMove and the HeldMoves gate.
            HeldMoves.newMove(player);
        }
        // This runs on every entry, resumed ones included, so access is checked again after each
        // resume.
        if (!AccessService.mayEnter(player, destination.server())) {
            // The move waits on its access and resumes here once it is granted.
            AccessService.deny(player, AccessGrant.Kind.SERVER, destination.server(),
                    () -> triggerMove(player, destination, cause, resumed));
            return;
        }
        if (!shutdown) {
            TeleportStartEvent event = new TeleportStartEvent(
                    player, destination, TeleportKind.REGION.name(), cause, resumed);
            HeldMoves.Outcome outcome = HeldMoves.post(
                    event, () -> triggerMove(player, destination, cause, true), null);
            if (outcome == HeldMoves.Outcome.HELD) {
                return;
            }
            if (outcome == HeldMoves.Outcome.REFUSED) {
                // A refusal with an empty reason sends the player nothing.
                if (!event.reason().isEmpty()) {
                    player.m_5661_(Component.m_237113_(event.reason()), false);
                }
                return;
            }
        }
        // Reached only for a shutdown move or one the gate let through.
        BspTeleportApi.get().teleport(player, destination);
    }

    /**
     * The level's border as {@code {minX, minZ, maxX, maxZ}}, or null when the border is
     * unset or Region Guard is absent.
     */
    @Nullable
    public static double[] border(ServerLevel level) {
        return PRESENT ? Impl.border(level) : null;
    }

    /** Region Guard's edge worlds, offered as map worlds. */
    public static List<MapLayout.World> edgeWorlds() {
        return PRESENT ? Impl.edgeWorlds() : List.of();
    }

    /** The server's name as Region Guard calls it, when Region Guard exists. */
    @Nullable
    public static String serverId() {
        return PRESENT ? Impl.serverId() : null;
    }

    /**
     * Warns when this server's name differs from Region Guard's server id.
     */
    public static void checkServerName() {
        String theirs = serverId();
        String ours = TeleportConfig.serverName();
        // A null id (Region Guard absent or failing) never warns.
        if (theirs != null && !theirs.equals(ours)) {
            BSPTeleport.LOGGER.warn("BSP-Teleport's network.serverName is '{}' but "
                    + "Region Guard's storage.serverId is '{}'. They must be equal on every "
                    + "server (and equal to the Velocity server name), or Region Guard's "
                    + "cross-server triggers and edge links will send players to the wrong place.",
                    ours, theirs);
        }
    }

    /** Tells the destination to expect this player under {@link #KIND_LANDING}; false when Region Guard is absent. */
    public static boolean announceLanding(UUID player, Destination destination) {
        // The payload is "uuid;serialized destination", split apart again by onRemoteMessage.
        return PRESENT && Impl.publish(KIND_LANDING, player + ";" + destination.serialize());
    }

    /**
     * Lets players with region access (per {@link AccessService}) past Region Guard's
     * entry flag.
     */
    public static void registerAccessExemption() {
        if (PRESENT) {
            Impl.registerAccessExemption();
        }
    }

    /** Touches Region Guard classes; loaded only when Region Guard is present. */
    private static final class Impl {

        static void register() {
            MinecraftForge.EVENT_BUS.addListener(Impl::onTrigger);
            MinecraftForge.EVENT_BUS.addListener(Impl::onRemoteMessage);
        }

        static void registerAccessExemption() {
            try {
                // Region Guard calls this on each flag check, and the region ids at the position
                // are looked up every time.
                RegionGuardApi.get().regions().addExemption((level, pos, flag, player) ->
                        // Only the entry flag, and only for players.
                        flag == Flags.ENTRY
                                && player instanceof ServerPlayer sp
                                && AccessService.hasRegionAccess(sp, RegionGuardApi.get().regions().regionIdsAt(level, pos)));
            } catch (LinkageError | RuntimeException e) {
                BSPTeleport.LOGGER.warn("Could not register the access exemption with Region Guard: {}",
                        e.toString());
            }
        }

        static boolean allowsTeleportOut(ServerLevel level, BlockPos pos, @Nullable ServerPlayer player) {
            return allows(level, pos, Flags.TELEPORT_OUT, player);
        }

        static boolean allowsTeleportIn(ServerLevel level, BlockPos pos, @Nullable ServerPlayer player) {
            return allows(level, pos, Flags.TELEPORT_IN, player);
        }

        static boolean allowsSetHome(ServerLevel level, BlockPos pos, @Nullable ServerPlayer player) {
            return allows(level, pos, Flags.SET_HOME, player);
        }

        private static boolean allows(ServerLevel level, BlockPos pos, StateFlag flag, @Nullable ServerPlayer player) {
            try {
                return RegionGuardApi.get().regions().allows(level, pos, flag, player);
            } catch (RuntimeException e) {
                // A failing check allows rather than blocks.
                BSPTeleport.LOGGER.warn("Region Guard check failed, allowing: {}", e.toString());
                // Fails open: a broken Region Guard never blocks teleports.
                return true;
            }
        }

        @Nullable
        static List<MapLayout.World> edgeWorlds() {
            try {
                List<MapLayout.World> out = new ArrayList<>();
                for (EdgeWorld w : RegionGuardApi.get().regions().edgeWorlds()) {
                    Map<String, String[]> links = new LinkedHashMap<>();
                    // A side with no target is kept with a null value. LinkedHashMap keeps Region
                    // Guard's order of sides.
                    w.links().forEach((side, t) -> links.put(side,
                            t == null ? null : new String[]{t.server(), t.dimension(), t.side()}));
                    MapLayout.World world = MapLayout.fromEdges(w.server(), w.dimension(),
                            w.border() == null ? 0 : w.border().size(), links);
                    // fromEdges can return null; such worlds are left out.
                    if (world != null) {
                        out.add(world);
                    }
                }
                return out;
            } catch (LinkageError | RuntimeException e) {
                // One failure drops every edge world, not only the one that failed.
                return List.of(); // no edges when Region Guard cannot answer
            }
        }

        static double[] border(ServerLevel level) {
            try {
                Border b = RegionGuardApi.get().regions().border(level);
                return b == null ? null : new double[]{b.minX(), b.minZ(), b.maxX(), b.maxZ()};
            } catch (LinkageError | RuntimeException e) {
                return null;
            }
        }

        @Nullable
        static String serverId() {
            try {
                return RegionGuardApi.get().serverId();
            } catch (LinkageError | RuntimeException e) {
                return null;
            }
        }

        static boolean publish(String kind, String payload) {
            try {
                return RegionGuardApi.get().publish(kind, "", "", payload);
            } catch (RuntimeException e) {
                BSPTeleport.LOGGER.warn("Region Guard publish failed: {}", e.toString());
                // A thrown error counts the same as a refused publish.
                return false;
            }
        }

        static void onTrigger(RegionTriggerEvent event) {
            if (!event.crossServer()) {
                return; // Region Guard handles same-server triggers itself
            }
            // Cancelled before anything else, so Region Guard does not also transfer the player.
            event.setCanceled(true); // stop Region Guard's own transfer
            Destination destination = new Destination(event.destinationServer(), event.destinationWorld(),
                    event.x(), event.y(), event.z(), event.message()).withProtect(TRIGGER_PROTECT_SECONDS);
            triggerMove(event.player(), destination, event.cause().name(), false);
        }

        static void onRemoteMessage(RemoteMessageEvent event) {
            if (!KIND_LANDING.equals(event.kind())) {
                return;
            }
            // The limit of 2 splits only at the first ';', so a destination whose serialized form
            // holds ';' survives. "id;a;b" becomes ["id", "a;b"].
            String[] parts = event.payload().split(";", 2);
            if (parts.length < 2) {
                return;
            }
            UUID uuid;
            Destination destination;
            try {
                uuid = UUID.fromString(parts[0]);
                destination = Destination.parse(parts[1]);
            } catch (IllegalArgumentException e) {
                BSPTeleport.LOGGER.warn("Bad landing message from {}: {}", event.source(), event.payload());
                return;
            }
            // Every server may receive the message; only the one named in the destination records
            // the landing.
            if (destination.server().equals(BspTeleportApi.get().serverName())) {
                PendingLandings.expect(uuid, destination);
            }
        }
    }
}
