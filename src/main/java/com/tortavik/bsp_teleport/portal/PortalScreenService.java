package com.tortavik.bsp_teleport.portal;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessRule;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.access.OpenHours;
import com.tortavik.bsp_teleport.access.TokenAssignment;
import com.tortavik.bsp_teleport.admin.AdminService;
import com.tortavik.bsp_teleport.block.PortalCoreBlock;
import com.tortavik.bsp_teleport.block.PortalCoreBlockEntity;
import com.tortavik.bsp_teleport.data.PortalRow;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.network.BandPackets;
import com.tortavik.bsp_teleport.network.PlayerDirectory;
import com.tortavik.bsp_teleport.perm.Permissions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side of the portal config screen.
 *
 * <p>Permission model: admins get the full screen; everyone else who may open it gets the same page
 * read-only. Edits are checked here, at the action, so a modified client can't get past it; non-admins
 * may only send OPEN.
 */
public final class PortalScreenService {

    /**
     * Compared against a squared block distance, this allows 64 blocks. A core 65 blocks away
     * along one axis gives 4225, which is more than 4096, so it is rejected.
     */
    private static final double REACH_SQ = 64.0 * 64.0;

    private PortalScreenService() {
    }

    public static boolean mayOpen(ServerPlayer player) {
        return AdminService.mayOpen(player);
    }

    /** Send the page, if the player may open it. */
    public static void open(ServerPlayer player, PortalCoreBlockEntity core) {
        if (mayOpen(player)) {
            BandPackets.sendPortal(player, build(player, core));
        }
    }

    /** The core at {@code pos} if it is loaded, within reach and still a core; {@code null} otherwise. */
    @Nullable
    private static PortalCoreBlockEntity coreAt(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.m_284548_();
        // A position that is not loaded is turned away before its block entity is looked up.
        if (!level.m_46749_(pos) || player.m_20183_().m_123331_(pos) > REACH_SQ) {
            return null;
        }
        return level.m_7702_(pos) instanceof PortalCoreBlockEntity core ? core : null;
    }

    /**
     * Apply {@code action} with {@code arg} to the core at {@code pos}, then resend the page so it
     * reflects the result. Non-admins may only send OPEN; anything else from them is dropped.
     */
    public static void handle(ServerPlayer player, BlockPos pos, PortalScreenAction action, String arg) {
        // Checks run in this order: open permission, then a reachable core, then admin for
        // anything but OPEN. A failed check sends nothing back.
        if (!mayOpen(player)) {
            return;
        }
        PortalCoreBlockEntity core = coreAt(player, pos);
        if (core == null) {
            return;
        }
        if (!Permissions.isAdmin(player) && action != PortalScreenAction.OPEN) {
            return;
        }
        // arg is one value or several packed with ';'; free text (a name, a line, a label) keeps its own ';'.
        String[] parts = arg.split(";", -1);
        String a = parts.length > 0 ? parts[0] : "";
        String b = parts.length > 1 ? parts[1] : "";
        switch (action) {
            case OPEN -> {}
            case DEST_WARP -> PortalActions.setWarp(player, core, a);
            case DEST_RANDOM -> PortalActions.setRandom(player, core, a);
            case DEST_HERE -> PortalActions.setHere(player, core);
            case DEST_LINK -> PortalActions.setLink(player, core, a);
            case DEST_NONE -> PortalActions.clearDestination(player, core);
            case NAME -> PortalActions.setName(player, core, arg);
            case COLOUR -> PortalActions.setColour(player, core, PortalColour.byName(a));
            // Any value other than "rendered" is the block form.
            case DOORS -> PortalActions.setDoorStyle(player, core, "rendered".equalsIgnoreCase(a)
                    ? PortalCoreBlockEntity.DoorStyle.RENDERED : PortalCoreBlockEntity.DoorStyle.BLOCKS);
            case FLIP -> PortalActions.flipFacing(player, core);
            case ARRIVE_ONLY -> PortalActions.setArriveOnly(player, core, Boolean.parseBoolean(a));
            case ARRIVAL_LINE -> PortalActions.setArrivalLine(player, core, arg);
            case MODE_MANUAL -> PortalActions.setManual(player, core);
            case MODE_REDSTONE -> PortalActions.setRedstone(player, core, Boolean.parseBoolean(a));
            case MODE_REAL -> PortalActions.setRealClock(player, core, a);
            // Game-clock times that are blank or not numbers arrive as 0, not as an error.
            case MODE_GAME -> PortalActions.setGameClock(player, core, parseInt(a), parseInt(b));
            case OPEN_NOW -> PortalActions.setOpen(player, core, true);
            case CLOSE_NOW -> PortalActions.setOpen(player, core, false);
            case LOCK -> PortalActions.setLocked(player, core, Boolean.parseBoolean(a));
            case CLOSE_WHEN_DOWN -> PortalActions.setCloseWhenDown(player, core, Boolean.parseBoolean(a));
            case COOLDOWN -> PortalActions.setCooldown(player, core, parseInt(a));
            case WARMUP -> PortalActions.setWarmup(player, core, parseInt(a));
            case RULE_ADD -> {
                // The third and fourth parts are only read for rules. Missing ones become "",
                // which parseInt turns into 0 and parseBoolean into false.
                String c = parts.length > 2 ? parts[2] : "";
                String d = parts.length > 3 ? parts[3] : "";
                AccessRule rule = AccessRule.of(a, b, parseInt(c), Boolean.parseBoolean(d));
                // A TIME rule that failed to parse gets an explanation instead of being added.
                if (rule == null && "TIME".equalsIgnoreCase(a.trim())) {
                    PortalActions.badHours(player);
                    break;
                }
                PortalActions.addRule(player, core, rule);
            }
            case RULE_DEL -> PortalActions.removeRule(player, core, parseInt(a));
            // New destinations start with an empty label, so the list shows their own name.
            case DEST_ADD -> PortalActions.addDestination(player, core, PortalActions.resolve(player, core, a, b), "");
            case DEST_DEL -> PortalActions.removeDestination(player, core, parseInt(a));
            case DEST_UP -> PortalActions.moveDestinationUp(player, core, parseInt(a));
            case DEST_LABEL -> PortalActions.labelDestination(player, core, parseInt(a),
                    parts.length > 1 ? arg.substring(a.length() + 1) : b);
        }
        // The page is resent after every action that passes the checks, including a non-admin
        // OPEN, so the client always sees the server's current state.
        open(player, core);
    }

    /** Snapshot {@code core} for {@code player}. */
    public static PortalScreenData build(ServerPlayer player, PortalCoreBlockEntity core) {
        ServerLevel level = (ServerLevel) core.m_58904_();
        PortalShape.Result shape = core.shape();
        // Width and height are sent as 0 unless there is a shape and the frame reports OK.
        boolean frameOk = shape != null && core.status().frameOk();
        PortalDestination d = core.destination();
        // For a link destination, describe the other portal sharing the link.
        String partner = "";
        // The first other row sharing the link id is used, and partner stays "" when no such row
        // exists.
        if (d.isLink()) {
            for (PortalRow r : Portals.rows()) {
                if (r.linkId().equals(d.target()) && !r.id().equals(core.rowId())) {
                    partner = r.name() + " (" + r.server() + " " + r.x() + "," + r.y() + "," + r.z() + ")";
                    break;
                }
            }
        }
        List<PortalScreenData.WarpEntry> warps = new ArrayList<>();
        for (Warp w : TeleportData.get(player.f_8924_).warps()) {
            warps.add(new PortalScreenData.WarpEntry(w.name(), w.position().server(), w.portal()));
        }
        List<String> servers = new ArrayList<>();
        // The local server always comes first, and the directory's servers are appended once each.
        servers.add(TeleportConfig.serverName());
        for (String s : PlayerDirectory.servers()) {
            if (!servers.contains(s)) {
                servers.add(s);
            }
        }
        List<PortalScreenData.DestEntry> dests = new ArrayList<>();
        for (PortalDestination e : core.destinations()) {
            dests.add(new PortalScreenData.DestEntry(e.kind().name(), e.target(), e.label(),
                    Portals.ownName(e).getString(), Portals.entryStatus(core, e).name()));
        }
        // Every other portal, for the link picker.
        List<PortalScreenData.PortalEntry> portals = new ArrayList<>();
        for (PortalRow r : Portals.rows()) {
            if (!r.id().equals(core.rowId())) {
                portals.add(new PortalScreenData.PortalEntry(r.id(), r.name(), r.server()));
            }
        }
        // This server's portals first, then the others; by name within each group.
        portals.sort(Comparator.comparing(
                        (PortalScreenData.PortalEntry e) -> !e.server().equals(TeleportConfig.serverName()))
                .thenComparing(PortalScreenData.PortalEntry::name, String.CASE_INSENSITIVE_ORDER));
        // readOnly only shapes the client's screen. handle checks admin again for every action.
        return new PortalScreenData(
                core.m_58899_(), !Permissions.isAdmin(player),
                TeleportConfig.serverName(), level.m_46472_().m_135782_().toString(),
                core.name(), core.status().name(),
                Portals.maxSize(), Portals.maxOpening(),
                frameOk ? shape.width() : 0, frameOk ? shape.height() : 0, core.opening().size(),
                d.kind().name(), d.target(), d.describe(), partner,
                core.arriveOnly(),
                core.colour().m_7912_(), core.doorStyle().name(),
                core.m_58900_().m_61143_(PortalCoreBlock.FACING).m_122433_(),
                core.arrivalLine(),
                core.mode().name(), core.openWhenPowered(), core.powered(),
                core.hours().encode(), OpenHours.now(), core.gameOpenAt(), core.gameCloseAt(),
                PortalCoreBlockEntity.zone().getId(),
                core.isLocked(), core.closeWhenDown(), core.cooldownSeconds(),
                core.doorWord(),
                core.lit(),
                warps, servers,
                AccessRule.serializeList(core.rules()),
                tokenFor(player, core),
                dests,
                portals,
                PortalActions.maxDestinations(),
                core.warmupSeconds());
    }

    /** The player's access token for this portal, or 0 if none is assigned. */
    private static int tokenFor(ServerPlayer player, PortalCoreBlockEntity core) {
        // 0 stands for "no token", so an assigned token of 0 looks the same as none.
        TokenAssignment t = AccessService.tokenFor(player.f_8924_, AccessGrant.Kind.PORTAL, core.name());
        return t == null ? 0 : t.token();
    }

    /**
     * Surrounding spaces are trimmed. Blank, non-numeric or out-of-range text gives 0: " 12 "
     * gives 12, while "abc" and "3000000000" give 0.
     */
    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
