package com.tortavik.bsp_teleport.portal;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.access.AccessRule;
import com.tortavik.bsp_teleport.access.OpenHours;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.block.PortalCoreBlock;
import com.tortavik.bsp_teleport.block.PortalCoreBlockEntity;
import com.tortavik.bsp_teleport.data.PortalRow;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.network.Messenger;
import com.tortavik.bsp_teleport.storage.Storage;
import com.tortavik.bsp_teleport.teleport.TeleportService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The server side of every portal edit: the {@code /bsptp portal} and {@code /bsptp portalwarp}
 * commands, the portal screen and the admin panel all end here.
 *
 * <p>Each edit goes to the core's own setter, then the portal is rescanned so its status, doors,
 * field and row follow. Edits that report back return whether they took effect.
 */
public final class PortalActions {

    private PortalActions() {}

    /** The portal core the player is looking at, within reach; tells the player when there is none. */
    @Nullable
    public static PortalCoreBlockEntity lookedAt(ServerPlayer player) {
        // A block raycast from the eyes, as far as the player may reach, not through fluids.
        HitResult hit = player.m_19907_(player.getBlockReach(), 1.0F, false);
        if (hit.m_6662_() == HitResult.Type.BLOCK && hit instanceof BlockHitResult block
                && player.m_284548_().m_7702_(block.m_82425_()) instanceof PortalCoreBlockEntity core) {
            return core;
        }
        tell(player, "portal.not_looking");
        return null;
    }

    /** Every portal in the shared table, one line each. */
    public static void listPortals(ServerPlayer player) {
        List<PortalRow> rows = new ArrayList<>(Portals.rows());
        if (rows.isEmpty()) {
            tell(player, "portal.list_none");
            return;
        }
        rows.sort(Comparator.comparing(PortalRow::name, String.CASE_INSENSITIVE_ORDER));
        tell(player, "portal.list", rows.size());
        for (PortalRow r : rows) {
            player.m_5661_(Component.m_237113_(r.name() + " [" + r.server() + " " + r.world() + " "
                    + r.x() + "," + r.y() + "," + r.z() + "] " + Portals.summary(r.destinations())
                    + ", " + r.status().toLowerCase(Locale.ROOT)), false);
        }
    }

    // ===== One destination =====

    public static boolean setWarp(ServerPlayer player, PortalCoreBlockEntity core, String name) {
        // An unknown warp was already explained by resolve.
        PortalDestination d = resolve(player, core, "WARP", name);
        return d.isSet() && setOnly(player, core, d);
    }

    /** A random spot on {@code server}; an empty name means this server. */
    public static boolean setRandom(ServerPlayer player, PortalCoreBlockEntity core, String server) {
        return setOnly(player, core, PortalDestination.random(server));
    }

    public static boolean setHere(ServerPlayer player, PortalCoreBlockEntity core) {
        return setOnly(player, core, PortalDestination.position(Position.of(player)));
    }

    public static boolean setLink(ServerPlayer player, PortalCoreBlockEntity core, String linkId) {
        return setOnly(player, core, PortalDestination.link(linkId));
    }

    public static boolean clearDestination(ServerPlayer player, PortalCoreBlockEntity core) {
        return setOnly(player, core, PortalDestination.NONE);
    }

    /** Replace the whole list with this one destination; NONE empties it. */
    private static boolean setOnly(ServerPlayer player, PortalCoreBlockEntity core, PortalDestination d) {
        core.setDestination(d);
        return destinationsEdited(player, core);
    }

    // ===== The destination list =====

    /**
     * The destination that a kind word and a target stand for. Commands send {@code warp}, {@code portalwarp}
     * and {@code portal} (a portal by name); the screen sends {@code WARP}, {@code PORTAL_WARP} and
     * {@code PORTAL} (a portal by row id); both send {@code RANDOM} (a server, empty for this one),
     * {@code POSITION} (where the player stands) and {@code BACK}. An unknown warp or portal is
     * reported and gives NONE, which {@link #addDestination} turns down.
     */
    public static PortalDestination resolve(ServerPlayer player, PortalCoreBlockEntity core, String kind, String target) {
        String word = kind.trim().toUpperCase(Locale.ROOT).replace("_", "");
        switch (word) {
            case "WARP", "PORTALWARP" -> {
                Warp warp = TeleportData.get(player.f_8924_).warp(target);
                if (warp == null) {
                    tell(player, "warp.unknown", target);
                    return PortalDestination.NONE;
                }
                return PortalDestination.warp(warp.name(), word.equals("PORTALWARP"));
            }
            case "PORTAL" -> {
                PortalRow row = Portals.rowById(target);
                if (row == null) row = Portals.rowByName(target);
                if (row == null) {
                    tell(player, "portal.unknown", target);
                    return PortalDestination.NONE;
                }
                return PortalDestination.portal(row.id());
            }
            case "RANDOM" -> {
                return PortalDestination.random(target);
            }
            case "POSITION" -> {
                return PortalDestination.position(Position.of(player));
            }
            case "BACK" -> {
                return PortalDestination.back();
            }
            default -> {
                return PortalDestination.NONE;
            }
        }
    }

    /** Append a destination with its label, up to {@link #maxDestinations()}. */
    public static boolean addDestination(ServerPlayer player, PortalCoreBlockEntity core,
                                         PortalDestination d, String label) {
        // An unset destination was already explained by resolve.
        if (!d.isSet()) return false;
        int max = maxDestinations();
        if (!core.addDestination(d.withLabel(label), max)) {
            return core.destinations().size() >= max
                    ? fail(player, "portal.dest_full", max)
                    : fail(player, "portal.dest_duplicate");
        }
        return destinationsEdited(player, core);
    }

    /** Label the entry at {@code index} (0-based); an empty label shows its own name again. */
    public static boolean labelDestination(ServerPlayer player, PortalCoreBlockEntity core, int index, String label) {
        if (!core.setDestinationLabel(index, label)) return fail(player, "portal.dest_no_such", index + 1);
        return destinationsEdited(player, core);
    }

    public static boolean removeDestination(ServerPlayer player, PortalCoreBlockEntity core, int index) {
        if (!core.removeDestination(index)) return fail(player, "portal.dest_no_such", index + 1);
        return destinationsEdited(player, core);
    }

    public static boolean moveDestinationUp(ServerPlayer player, PortalCoreBlockEntity core, int index) {
        if (!core.moveDestinationUp(index)) return false;
        return destinationsEdited(player, core);
    }

    public static boolean clearDestinations(ServerPlayer player, PortalCoreBlockEntity core) {
        core.setDestinations(List.of());
        return destinationsEdited(player, core);
    }

    /** The list numbered from 1, as the commands count, with each entry's status. */
    public static boolean listDestinations(ServerPlayer player, PortalCoreBlockEntity core) {
        List<PortalDestination> list = core.destinations();
        tell(player, "portal.destination", core.describeDestinations());
        for (int i = 0; i < list.size(); i++) {
            PortalDestination d = list.get(i);
            player.m_5661_(Component.m_237113_((i + 1) + ". " + Portals.labelOf(d).getString()
                    + " (" + d.describe() + "), "
                    + Portals.entryStatus(core, d).name().toLowerCase(Locale.ROOT)), false);
        }
        return true;
    }

    /** Most destinations one portal may list, from the server config. */
    public static int maxDestinations() {
        return TeleportConfig.getOr(TeleportConfig.PORTAL_MAX_DESTINATIONS, PortalDestination.DEFAULT_MAX);
    }

    /** Status, doors and row follow the new list, and the player sees the summary. */
    private static boolean destinationsEdited(ServerPlayer player, PortalCoreBlockEntity core) {
        Portals.rescan(core);
        tell(player, "portal.destination", core.describeDestinations());
        return true;
    }

    // ===== Look =====

    /** A new name: not blank, at most {@link PortalNames#MAX} long, and no other portal's. */
    public static boolean setName(ServerPlayer player, PortalCoreBlockEntity core, String name) {
        String n = name.trim();
        if (n.isEmpty() || n.length() > PortalNames.MAX) return fail(player, "portal.bad_name", PortalNames.MAX);
        if (Portals.nameTaken(n, core)) return fail(player, "portal.name_taken", n);
        core.setName(n);
        return updated(player, core);
    }

    public static boolean setColour(ServerPlayer player, PortalCoreBlockEntity core, PortalColour colour) {
        core.setColour(colour);
        return updated(player, core);
    }

    /** The line shown on arrival; empty clears it. */
    public static boolean setArrivalLine(ServerPlayer player, PortalCoreBlockEntity core, String line) {
        core.setArrivalLine(line);
        return updated(player, core);
    }

    public static boolean setArriveOnly(ServerPlayer player, PortalCoreBlockEntity core, boolean on) {
        core.setArriveOnly(on);
        return updated(player, core);
    }

    public static boolean setCooldown(ServerPlayer player, PortalCoreBlockEntity core, int seconds) {
        core.setCooldownSeconds(seconds);
        return updated(player, core);
    }

    public static boolean setWarmup(ServerPlayer player, PortalCoreBlockEntity core, int seconds) {
        core.setWarmupSeconds(seconds);
        return updated(player, core);
    }

    /** Turn the core round, so the portal's exit moves to its other side. */
    public static boolean flipFacing(ServerPlayer player, PortalCoreBlockEntity core) {
        BlockState state = core.m_58900_();
        Direction facing = state.m_61143_(PortalCoreBlock.FACING);
        core.m_58904_().m_7731_(core.m_58899_(), state.m_61124_(PortalCoreBlock.FACING, facing.m_122424_()), 3);
        return updated(player, core);
    }

    /** Shape, status, doors, field and row follow the core; the player hears which portal changed. */
    private static boolean updated(ServerPlayer player, PortalCoreBlockEntity core) {
        Portals.rescan(core);
        tell(player, "portal.updated", core.name());
        return true;
    }

    // ===== Doors =====

    /** Open or close now; like the row command, this puts the portal in manual mode. */
    public static boolean setOpen(ServerPlayer player, PortalCoreBlockEntity core, boolean open) {
        core.setOpen(open);
        core.setMode(PortalCoreBlockEntity.Mode.MANUAL);
        return doorsEdited(player, core);
    }

    public static boolean setLocked(ServerPlayer player, PortalCoreBlockEntity core, boolean locked) {
        core.setLocked(locked);
        return doorsEdited(player, core);
    }

    public static boolean setCloseWhenDown(ServerPlayer player, PortalCoreBlockEntity core, boolean on) {
        core.setCloseWhenDown(on);
        return doorsEdited(player, core);
    }

    public static boolean setDoorStyle(ServerPlayer player, PortalCoreBlockEntity core, PortalCoreBlockEntity.DoorStyle style) {
        core.setDoorStyle(style);
        return doorsEdited(player, core);
    }

    public static boolean setManual(ServerPlayer player, PortalCoreBlockEntity core) {
        core.setMode(PortalCoreBlockEntity.Mode.MANUAL);
        return doorsEdited(player, core);
    }

    public static boolean setRedstone(ServerPlayer player, PortalCoreBlockEntity core, boolean openWhenPowered) {
        core.setRedstone(openWhenPowered);
        return doorsEdited(player, core);
    }

    /** Open from {@code open} to {@code close}, each as HH:MM on the real clock. */
    public static boolean setRealClock(ServerPlayer player, PortalCoreBlockEntity core, String open, String close) {
        return setRealClock(player, core, open + "-" + close);
    }

    /** Open in the windows of an encoded hours text such as "08:00-12:00,13:00-20:00". */
    public static boolean setRealClock(ServerPlayer player, PortalCoreBlockEntity core, String hours) {
        OpenHours parsed = OpenHours.parse(hours);
        if (parsed == null) {
            badHours(player);
            return false;
        }
        core.setRealClock(parsed);
        return doorsEdited(player, core);
    }

    /** Open between two ticks of the in-game day. */
    public static boolean setGameClock(ServerPlayer player, PortalCoreBlockEntity core, int openAt, int closeAt) {
        core.setGameClock(openAt, closeAt);
        return doorsEdited(player, core);
    }

    /** Hours text that does not read; 4 is the most windows, as the admin panel says it. */
    public static void badHours(ServerPlayer player) {
        tell(player, "portal.bad_hours", 4);
    }

    /** The doors follow the new setting, and the player sees what they do now. */
    private static boolean doorsEdited(ServerPlayer player, PortalCoreBlockEntity core) {
        Portals.rescan(core);
        tell(player, "portal.doors", core.describeDoors());
        return true;
    }

    // ===== Access rules =====

    /** Add a rule to the portal's own rules; a TIME rule joins the existing hours. */
    public static void addRule(ServerPlayer player, PortalCoreBlockEntity core, @Nullable AccessRule rule) {
        if (rule == null) {
            tell(player, "access.rule_bad", 4);
            return;
        }
        List<AccessRule> rules = core.rules();
        List<AccessRule> next = AccessRule.add(rules, rule);
        if (next == null) {
            refuseRule(player, rules, rule);
            return;
        }
        core.setRules(next);
        tell(player, "portal.updated", core.name());
    }

    public static void removeRule(ServerPlayer player, PortalCoreBlockEntity core, int index) {
        List<AccessRule> rules = core.rules();
        if (index < 0 || index >= rules.size()) return;
        rules.remove(index);
        core.setRules(rules);
        tell(player, "portal.updated", core.name());
    }

    /**
     * Why {@link AccessRule#add} turned the rule down: a TIME rule whose hours do not join the
     * hours already there, or no room for another rule.
     */
    public static void refuseRule(ServerPlayer player, List<AccessRule> rules, AccessRule rule) {
        if (rule.kind() == AccessRule.Kind.TIME && rules.stream().anyMatch(r -> r.hours() != null)) {
            badHours(player);
        } else {
            tell(player, "portal.rules_full", AccessRule.MAX);
        }
    }

    // ===== Stored rows =====

    /** Take the admin to the portal, on whichever server it stands. */
    public static boolean goTo(ServerPlayer player, PortalRow row) {
        // In front of the opening, or on top of the core while the frame is not good.
        Destination to = row.exit() != null ? row.exit()
                : new Destination(row.server(), row.world(), row.x() + 0.5, row.y() + 1, row.z() + 0.5, "");
        if (!TeleportService.INSTANCE.teleport(player, to)) return fail(player, "failed");
        return true;
    }

    /** Drop a row from the shared table. */
    public static boolean forget(ServerPlayer player, PortalRow row) {
        Portals.forgetRow(player.f_8924_, row, "forgotten by " + player.m_36316_().getName());
        Portals.destinationsChanged();
        tell(player, "portal.forgotten", row.name());
        return true;
    }

    /** Open, close, lock or unlock a portal here, or ask its own server to. */
    public static boolean command(ServerPlayer player, PortalRow row, String command) {
        boolean done = row.server().equals(TeleportConfig.serverName())
                ? Portals.applyCommand(player.f_8924_, row.id(), command)
                : Messenger.portalCommand(row.server(), row.id(), command);
        if (!done) return fail(player, "portal.command_failed", command, row.name());
        tell(player, "portal.command_done", command, row.name());
        return true;
    }

    // ===== Portal warps =====

    /** Set a warp where the player stands, flagged for portals; an existing warp moves here. */
    public static boolean setPortalWarp(ServerPlayer player, String name) {
        if (!TeleportData.validName(name)) return fail(player, "warp.bad_name");
        TeleportData data = TeleportData.get(player.f_8924_);
        Warp old = data.warp(TeleportData.normalise(name));
        Warp warp = (old == null
                ? new Warp(TeleportData.normalise(name), Position.of(player), 0, false)
                : old.withPosition(Position.of(player))).withPortal(true);
        data.setWarp(warp);
        Storage.warpSaved(warp);
        Portals.destinationsChanged();
        tell(player, "portal.warp_set", warp.name());
        return true;
    }

    /** Delete a warp flagged for portals; other warps are left to /delwarp. */
    public static boolean delPortalWarp(ServerPlayer player, String name) {
        TeleportData data = TeleportData.get(player.f_8924_);
        Warp warp = data.warp(name);
        if (warp == null || !warp.portal()) return fail(player, "warp.unknown", name);
        data.deleteWarp(name);
        Storage.warpDeleted(TeleportData.normalise(name));
        Portals.destinationsChanged();
        tell(player, "warp.deleted", TeleportData.normalise(name));
        return true;
    }

    public static void listPortalWarps(ServerPlayer player) {
        List<String> names = TeleportData.get(player.f_8924_).warps().stream()
                .filter(Warp::portal).map(Warp::name).sorted().collect(Collectors.toList());
        if (names.isEmpty()) {
            tell(player, "warp.none");
            return;
        }
        tell(player, "warp.list", String.join(", ", names));
    }

    // ===== Messages =====

    /** Chat line to the player; keys are given without the message.bsp_teleport. prefix. */
    private static void tell(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_("message.bsp_teleport." + key, args), false);
    }

    /** Always false, so callers can return its result directly. */
    private static boolean fail(ServerPlayer player, String key, Object... args) {
        tell(player, key, args);
        return false;
    }
}
