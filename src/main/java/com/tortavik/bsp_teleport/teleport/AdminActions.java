package com.tortavik.bsp_teleport.teleport;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.api.BspTeleportApi;
import com.tortavik.bsp_teleport.api.Destination;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.network.Messenger;
import com.tortavik.bsp_teleport.network.PlayerDirectory;
import com.tortavik.bsp_teleport.storage.Storage;
import com.tortavik.bsp_teleport.util.ServerText;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Admin teleport actions: bringing players to the admin, sending everyone to a
 * server, and going to players, positions or last offline positions.
 */
public final class AdminActions {
    private AdminActions() {}

    /**
     * The admin's position including its server name, so other servers can use it.
     */
    private static Destination hereForOthers(ServerPlayer admin) {
        // Unlike toDestination(""), this keeps the admin's server name in the destination.
        Position p = Position.of(admin);
        return new Destination(p.server(), p.world(), p.x(), p.y(), p.z(),
                p.yaw(), p.pitch(), "");
    }

    /** Brings players to the admin: {@code here} this server, {@code all} every server, or a server name. */
    public static boolean bringAll(ServerPlayer admin, String scope) {
        Destination here = Position.of(admin).toDestination("");
        String by = admin.m_36316_().getName();
        int moved = 0;
        // "all" moves this server's players here first, then asks the network for the rest.
        if (scope.equals("here") || scope.equals("all")) {
            // Loops over a copy, so changes to the player list while players are moved do not
            // disturb the loop.
            for (ServerPlayer p : new ArrayList<>(admin.f_8924_.m_6846_().m_11314_())) {
                if (p != admin && BspTeleportApi.get().teleport(p, here)) {
                    p.m_5661_(Component.m_237110_("message.bsp_teleport.admin.moved", by), false);
                    moved++;
                }
            }
        }
        // In single player only this server's players can be moved.
        if (!scope.equals("here") && TeleportConfig.singlePlayer()) {
            if (scope.equals("all")) { tell(admin, "admin.moved_all", moved); return true; }
            return fail(admin, "single_player");
        }
        if (!scope.equals("here")) {
            // A null server tells moveAll to use every server.
            String server = scope.equals("all") ? null : scope;
            if (!Messenger.enabled()) return fail(admin, "admin.no_network");
            if (server != null && !PlayerDirectory.isOnline(server)) {
                return fail(admin, "admin.server_offline", server);
            }
            Messenger.moveAll(server, hereForOthers(admin), by, by);
            tell(admin, "admin.moved_all_remote", server == null ? "every server" : server);
        }
        // The count covers only this server's players, so it is 0 for a named server.
        tell(admin, "admin.moved_all", moved);
        return true;
    }

    /**
     * Sends every player to a server: to a typed spot there if given, otherwise to
     * its spawn, or to the server itself when no spawn is known.
     */
    public static boolean sendEveryone(CommandSourceStack src, String to, @Nullable Vec spot) {
        MinecraftServer mc = src.m_81377_();
        // A console source has no player and is reported as "Server".
        ServerPlayer admin = src.m_81373_() instanceof ServerPlayer p ? p : null;
        String by = admin != null ? admin.m_36316_().getName() : "Server";

        if (TeleportConfig.singlePlayer()) return refuse(src, "single_player");
        if (!Messenger.enabled()) return refuse(src, "admin.no_network");
        // The spelling is normalized before the online check and before it is used in messages.
        String server = properServer(to);
        if (!PlayerDirectory.isOnline(server)) return refuse(src, "admin.server_offline", server);

        if (spot != null) {
            // A spot on this server has to name a loaded world.
            if (server.equals(TeleportConfig.serverName())
                    && TeleportService.levelOf(mc, spot.world()) == null) {
                return refuse(src, "no_world");
            }
            moveEveryone(src, admin, by,
                    new Position(server, spot.world(), spot.x(), spot.y(), spot.z(), 0, 0),
                    null, true);
            return true;
        }

        // The spawn arrives in a callback. True is returned at once and the outcome is reported
        // later.
        Storage.spawnOf(server, spawn -> {
            if (spawn != null) {
                moveEveryone(src, admin, by,
                        new Position(server, spawn.world(), spawn.x(), spawn.y(), spawn.z(),
                                spawn.yaw(), spawn.pitch()),
                        server, false);
                return;
            }
            // No spawn known: send everyone to the server itself.
            int sent = 0;
            // When the target is this server, local players stay and only the other servers are
            // told.
            if (!server.equals(TeleportConfig.serverName())) {
                for (ServerPlayer p : new ArrayList<>(mc.m_6846_().m_11314_())) {
                    if (p != admin && BspTeleportApi.get().sendToServer(p, server)) {
                        p.m_5661_(Component.m_237110_("message.bsp_teleport.admin.moved", by), false);
                        sent++;
                    }
                }
            }
            Messenger.sendAllEverywhere(server, by);
            // A final copy for use inside the lambda.
            int count = sent;
            src.m_288197_(() -> ServerText.msg("admin.sent_everyone", server, count), true);
        });
        return true;
    }

    /** A typed spot: world and coordinates. */
    public record Vec(String world, double x, double y, double z) {}

    /** Moves every player, on this server and on the others, to one place. */
    private static void moveEveryone(CommandSourceStack src, @Nullable ServerPlayer admin, String by,
            Position where, @Nullable String skip, boolean typed) {
        boolean local = where.server().equals(TeleportConfig.serverName());
        // A typed spot carries no facing.
        Destination here = new Destination(local ? "" : where.server(),
                where.world(), where.x(), where.y(), where.z(), typed ? Float.NaN : where.yaw(),
                typed ? Float.NaN : where.pitch(), "");

        int moved = 0;
        // Local players are skipped only when skip is set and the target is this server.
        if (skip == null || !local) {
            for (ServerPlayer p : new ArrayList<>(src.m_81377_().m_6846_().m_11314_())) {
                if (p != admin && BspTeleportApi.get().teleport(p, here)) {
                    p.m_5661_(Component.m_237110_("message.bsp_teleport.admin.moved", by), false);
                    moved++;
                }
            }
        }
        // Other servers get the full server name, even when the target is this server.
        Destination there = new Destination(where.server(), here.world(),
                here.x(), here.y(), here.z(), here.yaw(), here.pitch(), "");
        Messenger.moveAll(null, there, by, admin != null ? by : "", skip == null ? "" : skip);
        int count = moved;
        // Coordinates are floored, not truncated: x = -0.5 is shown as -1 and 12.9 as 12.
        String at = (int) Math.floor(where.x()) + " " + (int) Math.floor(where.y()) + " "
                + (int) Math.floor(where.z());
        src.m_288197_(() -> ServerText.msg(
                typed ? "admin.sent_everyone_spot" : "admin.sent_everyone",
                where.server(), count, at), true);
    }

    /** Reports a refusal to the command source. */
    private static boolean refuse(CommandSourceStack src, String key, Object... args) {
        src.m_81352_(ServerText.msg(key, args));
        return false;
    }

    /** The server name in its known spelling, or the typed one if unknown. */
    static String properServer(String typed) {
        // This server's own name is matched first, then the directory's names. An unknown name is
        // kept as typed.
        if (TeleportConfig.serverName().equalsIgnoreCase(typed)) return TeleportConfig.serverName();
        for (String s : PlayerDirectory.servers()) if (s.equalsIgnoreCase(typed)) return s;
        return typed;
    }

    /**
     * The typed world as a world id; blank or missing means the overworld.
     */
    public static String worldId(@Nullable String typed) {
        if (typed == null || typed.isBlank()) return "minecraft:overworld";
        // For example, " Nether " becomes "the_nether"-style "minecraft:the_nether", "foo" becomes
        // "minecraft:foo", and "mod:dim" is kept as is.
        String t = typed.strip().toLowerCase(Locale.ROOT);
        return switch (t) {
            case "overworld" -> "minecraft:overworld";
            case "nether", "the_nether" -> "minecraft:the_nether";
            case "end", "the_end" -> "minecraft:the_end";
            default -> t.contains(":") ? t : "minecraft:" + t;
        };
    }

    /** Sends every player on {@code from} to {@code to}. */
    public static boolean sendAll(ServerPlayer admin, String from, String to) {
        // An empty target, or one equal to the source, returns false without telling the admin.
        if (to.isEmpty() || to.equals(from)) return false;
        if (TeleportConfig.singlePlayer()) return fail(admin, "single_player");
        // The directory is only trusted while the network is on.
        if (!PlayerDirectory.isOnline(to) && Messenger.enabled()) {
            return fail(admin, "admin.server_offline", to);
        }
        if (!from.equals(TeleportConfig.serverName())) {
            // Another server's players are sent by that server.
            if (!Messenger.enabled()) return fail(admin, "admin.no_network");
            Messenger.sendAllFrom(from, to, admin.m_36316_().getName());
            tell(admin, "admin.sent_all_remote", from, to);
            return true;
        }
        int sent = 0;
        for (ServerPlayer p : new ArrayList<>(admin.f_8924_.m_6846_().m_11314_())) {
            if (p != admin && BspTeleportApi.get().sendToServer(p, to)) {
                p.m_5661_(Component.m_237110_("message.bsp_teleport.admin.moved",
                        admin.m_36316_().getName()), false);
                sent++;
            }
        }
        tell(admin, "admin.sent_all", sent, to);
        return true;
    }

    /**
     * Brings one player to the admin: directly if they are here, otherwise over the
     * network. Unknown names fail.
     */
    public static boolean bringPlayer(ServerPlayer admin, String name) {
        Destination here = Position.of(admin).toDestination("");
        ServerPlayer target = Messenger.find(admin.f_8924_, name);
        if (target != null) {
            // The teleport's result is not checked; the admin is told the player was brought
            // either way.
            BspTeleportApi.get().teleport(target, here);
            target.m_5661_(Component.m_237110_("message.bsp_teleport.admin.moved",
                    admin.m_36316_().getName()), false);
            tell(admin, "admin.brought", target.m_5446_());
            return true;
        }
        // A player not found here must be known to the directory.
        if (PlayerDirectory.serverOf(name) == null) {
            return fail(admin, "request.unknown_player", name);
        }
        Messenger.forceMove(name, hereForOthers(admin), admin.m_36316_().getName(), "");
        tell(admin, "admin.brought", Component.m_237113_(name));
        return true;
    }

    /** Goes to a player: directly if they are here, otherwise by asking the network for their position. */
    public static boolean goToPlayer(ServerPlayer admin, String name) {
        ServerPlayer target = Messenger.find(admin.f_8924_, name);
        if (target != null) {
            if (!BspTeleportApi.get().teleport(admin, Position.of(target).toDestination(""))) {
                return fail(admin, "failed");
            }
            tell(admin, "teleported", target.m_5446_());
            return true;
        }
        if (PlayerDirectory.serverOf(name) == null) {
            return fail(admin, "request.unknown_player", name);
        }
        // True only means the ask was sent; the teleport follows when the position arrives.
        Messenger.askPosition(admin, name);
        tell(admin, "admin.asking", name);
        return true;
    }

    /** Goes to a position, on this server or another one. */
    public static boolean goToPosition(ServerPlayer admin, double x, double y, double z,
            @Nullable String world, @Nullable String server) {
        // With no world given, the admin's current dimension is used.
        String w = world == null ? admin.m_9236_().m_46472_().m_135782_().toString() : world;
        // This server's own name is treated the same as no server.
        String s = (server == null || server.equals(TeleportConfig.serverName())) ? "" : server;
        if (!s.isEmpty() && Messenger.enabled() && !PlayerDirectory.isOnline(s)) {
            return fail(admin, "admin.server_offline", s);
        }
        if (!BspTeleportApi.get().teleport(admin, new Destination(s, w, x, y, z, ""))) {
            return fail(admin, "failed");
        }
        return true;
    }

    /** Goes to a player's last offline position, from storage if enabled, otherwise from the world data. */
    public static boolean goToOffline(ServerPlayer admin, String name) {
        if (Storage.enabled()) {
            // The lookup answers in a callback, so true is returned before it finishes and
            // failures are reported from inside the callback.
            Storage.lookup(name, found -> {
                if (found == null || found.offline() == null) {
                    fail(admin, "admin.no_offline", name);
                    return;
                }
                BspTeleportApi.get().teleport(admin, found.offline().toDestination(""));
                tell(admin, "teleported", Component.m_237113_(found.name() + "'s last position"));
            });
            return true;
        }
        TeleportData data = TeleportData.get(admin.f_8924_);
        UUID uuid = data.findByName(name);
        Position where = uuid == null ? null : data.offline(uuid);
        if (where == null) return fail(admin, "admin.no_offline", name);
        BspTeleportApi.get().teleport(admin, where.toDestination(""));
        tell(admin, "teleported", Component.m_237113_(name + "'s last position"));
        return true;
    }

    private static void tell(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_("message.bsp_teleport." + key, args), false);
    }

    private static boolean fail(ServerPlayer player, String key, Object... args) {
        tell(player, key, args);
        return false;
    }
}
