/*
 * Carries out the player commands for homes, warps, spawn, back and random teleports. Each action
 * checks its request against TeleportData, permissions, HomeLimits and access rules. A refusal
 * goes through fail, which sends a "message.bsp_teleport." key and returns false. A request that
 * passes is handed to Teleports.start with a destination and a TeleportKind. Home edits change
 * TeleportData first and then mirror the change through Storage.homeSaved or Storage.homeDeleted.
 * Warp trips check permission, rules and cost before they start, check rules and cost again in the
 * arrival callback, and charge only there.
 */
package com.tortavik.bsp_teleport.teleport;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.access.AccessChecks;
import com.tortavik.bsp_teleport.access.AccessGrant;
import com.tortavik.bsp_teleport.access.AccessRule;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.data.Home;
import com.tortavik.bsp_teleport.data.HomeLimits;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.network.Messenger;
import com.tortavik.bsp_teleport.network.PlayerDirectory;
import com.tortavik.bsp_teleport.perm.Permissions;
import com.tortavik.bsp_teleport.storage.Storage;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Home, warp, spawn, back and random teleport actions.
 */
public final class TeleportActions {

    /**
     * Only static helpers; no instances.
     */
    private TeleportActions() {}

    /**
     * Ask to go home. A null name means the only home, or the list of homes
     * when there is more than one.
     */
    public static boolean home(ServerPlayer player, @Nullable String name) {
        TeleportData data = TeleportData.get(player.f_8924_);
        List<Home> homes = data.homesOf(player.m_20148_());
        // A player with no homes is refused before any name is looked at.
        if (homes.isEmpty()) return fail(player, "home.none");

        if (name == null) {
            // With several homes and no name, the list is shown and no teleport starts.
            if (homes.size() > 1) {
                listHomes(player);
                return false;
            }
            // With exactly one home, a missing name means that home.
            name = homes.get(0).name();
        }

        Home home = data.home(player.m_20148_(), name);
        if (home == null) return fail(player, "home.unknown", name);
        // The home's index in the player's list, not its name, decides through HomeLimits.unlocked
        // whether it may be used.
        if (!HomeLimits.unlocked(player, data.homeIndex(player.m_20148_(), name))) {
            return fail(player, "home.locked", home.name());
        }
        // The null last argument starts the trip with no arrival check, unlike warpTrip, which
        // passes a callback.
        return Teleports.start(player, home.position().toDestination(""),
                Component.m_237113_(home.name()), TeleportKind.HOME, null);
    }

    public static void listHomes(ServerPlayer player) {
        List<Home> homes = TeleportData.get(player.f_8924_).homesOf(player.m_20148_());
        if (homes.isEmpty()) { fail(player, "home.none"); return; }
        // Any home at an index at or beyond slots is marked locked; with 2 slots and homes a, b, c
        // the list reads "a, b, c (locked)".
        int slots = HomeLimits.slots(player);
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < homes.size(); i++) {
            if (i > 0) list.append(", ");
            list.append(homes.get(i).name());
            // Homes past the player's slots are locked.
            if (i >= slots) list.append(" (locked)");
        }
        // The message gets the home count, the slot count and the joined list, in that order.
        tell(player, "home.list", homes.size(), slots, list.toString());
    }

    /**
     * Set a home here. An existing name is not moved unless confirmed.
     */
    public static boolean setHome(ServerPlayer player, String name) {
        // The default, move false, makes an existing name ask for confirmation instead of moving
        // it.
        return setHome(player, name, false);
    }

    public static boolean setHome(ServerPlayer player, String name, boolean move) {
        if (!TeleportData.validName(name)) return fail(player, "home.bad_name");
        // The name is validated before it is normalised; the normalised form is used for every
        // later lookup, save and message.
        name = TeleportData.normalise(name);

        TeleportData data = TeleportData.get(player.f_8924_);
        // Whether the name exists is found first, because replacing an existing name does not use
        // up a new slot.
        boolean exists = data.home(player.m_20148_(), name) != null;
        int slots = HomeLimits.slots(player);

        // The spot is checked before any prompt, so a later confirm click is checked again at the
        // block where the player then stands.
        if (!Rules.canSetHome(player.m_284548_(), player.m_20183_(), player)) {
            return fail(player, "home.blocked_here");
        }
        // Moving an existing home needs a confirming click.
        if (exists && !move) {
            // The prompt carries a key that sends "/sethome <name> confirm".
            player.m_5661_(Component.m_237110_("message.bsp_teleport.home.taken",
                    new Object[]{name,
                    chatKey("message.bsp_teleport.home.taken_move", "/sethome " + name + " confirm")}), false);
            return false;
        }
        List<Home> homes = data.homesOf(player.m_20148_());
        // Only a new name counts against the slots; with 3 slots and 3 homes, a new name is
        // refused here.
        if (!exists && homes.size() >= slots) {
            // Full: offer a clickable key to replace each unlocked home.
            List<Component> keys = new ArrayList<>();
            // Keys are offered only for homes below the slot count, so locked homes cannot be
            // picked; with 0 slots there are no keys and the plain "full" message is used.
            for (int i = 0; i < Math.min(slots, homes.size()); i++) {
                keys.add(chatKey(homes.get(i).name(),
                        "/sethome " + name + " replace " + homes.get(i).name()));
            }
            player.m_5661_(Component.m_237110_(keys.isEmpty()
                    ? "message.bsp_teleport.home.full"
                    : "message.bsp_teleport.home.full_pick", new Object[]{slots, name,
                    ComponentUtils.m_178433_(keys, Component.m_237113_(" "))}), false);
            return false;
        }
        Home home = data.setHome(player.m_20148_(), name, Position.of(player));
        Storage.homeSaved(player.m_20148_(), home);
        // The message is chosen by whether the name existed before the save.
        tell(player, exists ? "home.updated" : "home.set", home.name());
        return true;
    }
    /** A gold clickable key that runs the command; labels starting with "message." are translated. */
    public static Component chatKey(String label, String command) {
        // A label starting with "message." is sent as a translation key; any other label, such as
        // a home name, is shown as typed.
        Component text = label.startsWith("message.")
            ? Component.m_237115_(label)
            : Component.m_237113_(label);
        // The label is wrapped in brackets and coloured gold; a click runs the command and
        // hovering shows its text.
        return Component.m_237113_("[").m_7220_(text).m_130946_("]")
            .m_130938_(s -> s.m_131140_(ChatFormatting.GOLD)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                    Component.m_237113_(command))));
    }
    /** Replace an existing home with a new one here, keeping its creation time. */
    public static boolean replaceHome(ServerPlayer player, String oldName, String name) {
        if (!TeleportData.validName(name)) return fail(player, "home.bad_name");
        name = TeleportData.normalise(name);

        TeleportData data = TeleportData.get(player.f_8924_);
        // The old home is looked up by the name as given; only the new name was normalised.
        Home old = data.home(player.m_20148_(), oldName);
        if (old == null) return fail(player, "home.unknown", oldName);
        // Replacing a home with the same name is a move.
        if (old.name().equals(name)) return setHome(player, name, true);
        if (!HomeLimits.unlocked(player, data.homeIndex(player.m_20148_(), old.name()))) {
            return fail(player, "home.replace_locked", old.name());
        }
        // The new name may not belong to another existing home.
        if (data.home(player.m_20148_(), name) != null) return fail(player, "home.exists", name);
        if (!Rules.canSetHome(player.m_284548_(), player.m_20183_(), player)) {
            return fail(player, "home.blocked_here");
        }

        // The new home keeps the old one's creation time and takes the player's current position.
        Home home = new Home(name, Position.of(player), old.createdAt());
        // The entry is put under the old name. Storage then deletes the old row before saving the
        // new one, because the two names differ.
        data.putHome(player.m_20148_(), old.name(), home);
        Storage.homeDeleted(player.m_20148_(), old.name());
        Storage.homeSaved(player.m_20148_(), home);
        tell(player, "home.replaced", old.name(), home.name());
        return true;
    }

    public static boolean delHome(ServerPlayer player, String name) {
        // deleteHome returns false when there is no such home; nothing is written to Storage in
        // that case.
        if (!TeleportData.get(player.f_8924_).deleteHome(player.m_20148_(), name)) {
            return fail(player, "home.unknown", name);
        }
        // Storage and the message both use the normalised name.
        Storage.homeDeleted(player.m_20148_(), TeleportData.normalise(name));
        tell(player, "home.deleted", TeleportData.normalise(name));
        return true;
    }

    /**
     * Change the icon of a home.
     */
    public static boolean setHomeIcon(ServerPlayer player, String name, String icon) {
        TeleportData data = TeleportData.get(player.f_8924_);
        Home home = data.home(player.m_20148_(), name);
        if (home == null) return fail(player, "home.unknown", name);

        // The icon is not validated here; the edited home is written under its existing name.
        Home edited = home.withIcon(icon);
        data.putHome(player.m_20148_(), home.name(), edited);
        Storage.homeSaved(player.m_20148_(), edited);
        tell(player, "home.edited", edited.name());
        return true;
    }

    // ----- warps ----------------------------------------------------------------

    /**
     * Admins and operators warp for free.
     */
    public static boolean warpsFree(ServerPlayer player) {
        // Permissions.isAdmin is checked first, then the operator check on the player.
        return Permissions.isAdmin(player) || player.m_20310_(2);
    }

    /** The warp's cost for this player. */
    public static int costFor(ServerPlayer player, Warp warp) {
        return warpsFree(player) ? 0 : warp.cost();
    }

    /**
     * The warps the player may use, without portal warps. */
    public static List<Warp> usableWarps(ServerPlayer player) {
        // Portal warps are never listed. A restricted warp is listed only when the player holds
        // that warp's permission node.
        return TeleportData.get(player.f_8924_).warps().stream()
                .filter(w -> !w.portal())
                .filter(w -> !w.restricted() || Permissions.has(player, Permissions.warpNode(w.name())))
                .collect(Collectors.toList());
    }

    public static void listWarps(ServerPlayer player) {
        List<Warp> usable = usableWarps(player);
        if (usable.isEmpty()) { fail(player, "warp.none"); return; }
        // A priced warp shows its listed cost, for example "market (5 coins)". This is
        // warp.cost(), not costFor, so free players still see the price.
        tell(player, "warp.list", usable.stream()
                .map(w -> w.cost() > 0 ? w.name() + " (" + costText(w, w.cost()) + ")" : w.name())
                .collect(Collectors.joining(", ")));
    }

    public static boolean warp(ServerPlayer player, String name) {
        Warp warp = TeleportData.get(player.f_8924_).warp(name);
        // For non-admins, a portal warp is reported exactly like a missing one.
        if (warp == null || (warp.portal() && !Permissions.isAdmin(player))) {
            return fail(player, "warp.unknown", name);
        }
        return warpTrip(player, warp, Component.m_237113_(warp.name()), TeleportKind.WARP);
    }

    /**
     * Run a trip to a warp: checks permission, access rules and cost before
     * starting, checks them again on arrival and charges then.
     */
    private static boolean warpTrip(ServerPlayer player, Warp warp, Component label, TeleportKind kind) {
        // Permission is checked here as well as in listing, because spawn reaches warpTrip without
        // going through warp.
        if (warp.restricted() && !Permissions.has(player, Permissions.warpNode(warp.name()))) {
            return fail(player, "warp.no_permission", warp.name());
        }

        int cost = costFor(player, warp);
        AccessChecks.Result rules = AccessChecks.evaluate(player,
                AccessRule.parseList(warp.rules()), AccessGrant.Kind.WARP, warp.name());
        if (!rules.ok()) {
            // An empty refusal text means the rules refused with nothing to say, so no message is
            // sent.
            if (!rules.refusal().getString().isEmpty()) player.m_5661_(rules.refusal(), false);
            return false;
        }
        if (!canAfford(player, warp, cost, rules)) return false;

        // Only the name is kept, so the arrival callback reads the warp as it is then.
        String warpName = warp.name();
        return Teleports.start(player, warp.position().toDestination(""), label, kind, then -> {
            // The warp may have changed or gone while waiting.
            Warp now = TeleportData.get(player.f_8924_).warp(warpName);
            if (now == null) {
                tell(player, "warp.unknown", warpName);
                // Each refusal at arrival passes null to then instead of charging.
                then.accept(null);
                return;
            }
            AccessChecks.Result fresh = AccessChecks.evaluate(player,
                    AccessRule.parseList(now.rules()), AccessGrant.Kind.WARP, now.name());
            if (!fresh.ok()) {
                if (!fresh.refusal().getString().isEmpty()) player.m_5661_(fresh.refusal(), false);
                then.accept(null);
                return;
            }
            // The cost is taken from the current warp, so a price change while waiting is what
            // gets charged.
            int nowCost = costFor(player, now);
            if (!canAfford(player, now, nowCost, fresh)) {
                then.accept(null);
                return;
            }
            // The whole cost is charged in one currency: a pieces warp passes it as pieces with 0
            // coins, any other warp as coins with 0 pieces. The rule costs come from fresh, and
            // then goes on to charge.
            AccessChecks.charge(player, fresh, now.pieces() ? 0 : nowCost, now.pieces() ? nowCost : 0,
                    "Warp " + now.name(), then);
        });
    }

    /**
     * Whether the player can pay the warp's cost plus its access rules' costs; tells them if not.
     */
    private static boolean canAfford(ServerPlayer player, Warp warp, int cost, AccessChecks.Result rules) {
        // Both totals are summed with AccessChecks.sum; a coin warp costing 5 with rules asking 3
        // coins needs 8 coins and 0 pieces.
        int coins = AccessChecks.sum(warp.pieces() ? 0 : cost, rules.coins());
        int pieces = AccessChecks.sum(warp.pieces() ? cost : 0, rules.pieces());
        if (coins > 0 && BspCore.coins(player) < coins) {
            return fail(player, "warp.cannot_afford", coins, BspCore.coins(player));
        }
        long have = BspCore.teleportPieces(player);
        // Each currency is checked only when its total is above 0.
        if (pieces > 0 && have < pieces) {
            return fail(player, "warp.cannot_afford_pieces",
                    BspCore.piecesText(pieces), BspCore.piecesText(have));
        }
        return true;
    }

    /**
     * Whether the player can afford the warp and its coin and piece rules,
     * without telling them.
     */
    public static boolean affords(ServerPlayer player, Warp warp) {
        // This matches canAfford's totals but reads the rule costs straight from the warp's rules.
        // It sends no message, so it can be used just to ask.
        int cost = costFor(player, warp);
        int coins = warp.pieces() ? 0 : cost;
        int pieces = warp.pieces() ? cost : 0;
        // Admins skip the access rules' costs.
        if (!Permissions.isAdmin(player)) {
            for (AccessRule r : AccessRule.parseList(warp.rules())) {
                if (r.kind() == AccessRule.Kind.COINS) coins = AccessChecks.sum(coins, r.count());
                else if (r.kind() == AccessRule.Kind.PIECES) pieces = AccessChecks.sum(pieces, r.count());
            }
        }
        // A total of 0 or less needs no balance at all.
        return (coins <= 0 || BspCore.coins(player) >= coins)
                && (pieces <= 0 || BspCore.teleportPieces(player) >= pieces);
    }

    /** The cost as text, in pieces or coins. */
    public static String costText(Warp warp, int cost) {
        // For example, a coin warp costing 5 gives "5 coins".
        return warp.pieces() ? BspCore.piecesText(cost) : cost + " coins";
    }

    // ----- spawn, back, random ---------------------------------------------------

    @Nullable
    public static Position spawnPosition(ServerPlayer player) {
        return spawnPosition(player.f_8924_);
    }

    /**
     * The network spawn, or this server's own spawn when there is none.
     */
    @Nullable
    public static Position spawnPosition(MinecraftServer server) {
        Position network = NetworkSpawn.position(server);
        // The network spawn wins; this server's spawn is used only when NetworkSpawn.position
        // gives null.
        return network != null ? network : TeleportData.get(server).spawn();
    }

    /**
     * The warp named as the network spawn, if this server has it.
     */
    @Nullable
    public static Warp spawnWarp(MinecraftServer server) {
        // This may be null when this server has no warp by the network spawn's name.
        return TeleportData.get(server).warp(NetworkSpawn.warpName());
    }

    /** Go to the spawn warp, or this server's own spawn when there is no such warp. */
    public static boolean spawn(ServerPlayer player) {
        Warp warp = spawnWarp(player.f_8924_);
        // A spawn warp goes through warpTrip, so its permission, rules and cost apply.
        if (warp != null) return warpTrip(player, warp, Component.m_237115_("message.bsp_teleport.spawn.name"), TeleportKind.SPAWN);

        Position own = TeleportData.get(player.f_8924_).spawn();
        // Without a warp or a spawn of its own, the refusal names the missing warp.
        if (own == null) return fail(player, "spawn.global_missing", NetworkSpawn.warpName());
        // This server's own spawn is free and has no arrival check.
        return Teleports.start(player, own.toDestination(""),
                Component.m_237115_("message.bsp_teleport.spawn.name"), TeleportKind.SPAWN, null);
    }

    public static boolean back(ServerPlayer player) {
        Position back = Teleports.back(player);
        if (back == null) return fail(player, "back.none");

        // No going back to a server that is not online on the network.
        if (!back.isLocal() && Messenger.enabled() && !PlayerDirectory.isOnline(back.server())) {
            return fail(player, "back.server_offline", back.server());
        }
        return Teleports.start(player, back.toDestination(""),
                Component.m_237115_("message.bsp_teleport.back.name"), TeleportKind.BACK, null);
    }

    /**
     * Go to a random spot here, or ask another server on the network to find one.
     */
    public static boolean rtp(ServerPlayer player, @Nullable String server) {
        // An empty name or this server's own name falls through to a random spot here.
        if (server != null && !server.isEmpty() && !server.equals(TeleportConfig.serverName())) {
            if (TeleportConfig.singlePlayer()) {
                return fail(player, "single_player");
            }
            if (!AccessService.mayEnter(player, server)) {
                // The denial gets a callback that runs the same request again.
                AccessService.deny(player,
                        AccessGrant.Kind.SERVER, server, () -> rtp(player, server));
                return false;
            }
            if (Teleports.isWaiting(player) || Teleports.cooldownBlocks(player, TeleportKind.RANDOM)) {
                // A waiting trip or a cooldown is handed to refuseRandom with a retry of the same
                // request.
                return Teleports.refuseRandom(player, () -> rtp(player, server));
            }
            if (!Messenger.enabled()) return fail(player, "rtp.no_network");
            // The target must be a server the directory knows.
            if (!PlayerDirectory.servers().contains(server)) {
                return fail(player, "rtp.server_unknown", server);
            }
            Messenger.requestRandomSpot(player, server);
            tell(player, "rtp.asking", server);
            // True means the request was sent, not that the player has moved.
            return true;
        }

        if (!RandomTeleport.enabled()) return fail(player, "rtp.disabled");
        if (!RandomTeleport.allowedIn(player.m_284548_())) return fail(player, "rtp.wrong_world");
        if (Teleports.isWaiting(player) || Teleports.cooldownBlocks(player, TeleportKind.RANDOM)) {
            return Teleports.refuseRandom(player, () -> rtp(player, server));
        }
        // A null result means no usable spot was found in the player's current level.
        Position spot = RandomTeleport.find(player.m_284548_(), player);
        if (spot == null) {
            return fail(player, "rtp.no_spot");
        }
        return Teleports.start(player, spot.toDestination(""),
                Component.m_237115_("message.bsp_teleport.rtp.name"), TeleportKind.RANDOM, null);
    }

    // ----- feedback ---------------------------------------------------------------

    static void tell(ServerPlayer player, String key, Object... args) {
        // Every key is prefixed with "message.bsp_teleport.", and the args fill its placeholders.
        player.m_5661_(Component.m_237110_("message.bsp_teleport." + key, args), false);
    }

    static boolean fail(ServerPlayer player, String key, Object... args) {
        tell(player, key, args);
        // Always false, so callers can return fail(...) directly as their result.
        return false;
    }

}
