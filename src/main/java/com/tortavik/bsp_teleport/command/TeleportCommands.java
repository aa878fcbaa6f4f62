/*
 * Registers the mod's chat commands on the Forge command-registration event and binds each one to
 * a handler. Most handlers pass the calling player to TeleportActions, AdminActions,
 * TeleportRequests or Teleports, while home editing, warp setting and deletion, spawn setting and
 * public-home lookups are done here. Each change is written to the in-memory TeleportData first
 * and then reported to Storage, so the two stay in step. The suggestion providers feed
 * tab-completion from TeleportData, TeleportRequests and PlayerDirectory. Most handlers return 1
 * on success and 0 on failure, and every failure message goes through fail(), which always returns
 * 0.
 */
package com.tortavik.bsp_teleport.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.tortavik.bsp_teleport.data.Home;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.network.PlayerDirectory;
import com.tortavik.bsp_teleport.perm.Permissions;
import com.tortavik.bsp_teleport.request.TeleportRequests;
import com.tortavik.bsp_teleport.storage.Storage;
import com.tortavik.bsp_teleport.teleport.AdminActions;
import com.tortavik.bsp_teleport.teleport.Rules;
import com.tortavik.bsp_teleport.teleport.TeleportActions;
import com.tortavik.bsp_teleport.teleport.TeleportKind;
import com.tortavik.bsp_teleport.teleport.Teleports;
import com.tortavik.bsp_teleport.util.Icons;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Registers the home, warp, spawn, request and admin teleport commands.
 */
public final class TeleportCommands {
    /**
     * Suggests the names of the caller's own homes. When the source yields no player, nothing is
     * suggested and an empty suggestion set is returned.
     */
    private static final SuggestionProvider<CommandSourceStack> HOMES = (ctx, builder) -> {
        ServerPlayer player = ctx.getSource().m_230896_();
        if (player != null) {
            TeleportData.get(ctx.getSource().m_81377_()).homesOf(player.m_20148_())
                    .forEach(h -> builder.suggest(h.name()));
        }
        return builder.buildFuture();
    };
    /**
     * Offers every warp name on this server, regardless of who is asking, so restricted warps are
     * suggested too.
     */
    private static final SuggestionProvider<CommandSourceStack> WARPS = (ctx, builder) ->
            SharedSuggestionProvider.m_82981_(TeleportData.get(ctx.getSource().m_81377_())
                    .warps().stream().map(Warp::name), builder);
    /**
     * Player names come from TeleportRequests for the current server. The same provider serves
     * both the request commands and the admin commands.
     */
    private static final SuggestionProvider<CommandSourceStack> PLAYERS = (ctx, builder) ->
            SharedSuggestionProvider.m_82970_(TeleportRequests.suggestions(ctx.getSource().m_81377_()), builder);
    /**
     * Server names for the cross-server forms of rtp, tpall and tppos come from PlayerDirectory.
     */
    private static final SuggestionProvider<CommandSourceStack> SERVERS = (ctx, builder) ->
            SharedSuggestionProvider.m_82970_(PlayerDirectory.servers(), builder);

    private TeleportCommands() {
    }

    /**
     * Every root is built with player() or admin(), so its requires check guards the whole tree
     * below it and not just the bare literal.
     */
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();

        // A bare /home passes a null name, which leaves TeleportActions.home to decide which home
        // is meant.
        d.register(player("home")
                .executes(ctx -> home(ctx, null))
                .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(HOMES)
                        .executes(ctx -> home(ctx, StringArgumentType.getString(ctx, "name")))));
        d.register(player("homes").executes(TeleportCommands::homes));
        // A bare /sethome uses the name "home". The "confirm" branch calls the three-argument
        // setHome with true. "replace <old>" hands the old and the new name to replaceHome.
        d.register(player("sethome")
                .executes(ctx -> setHome(ctx, "home"))
                .then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(ctx -> setHome(ctx, StringArgumentType.getString(ctx, "name")))
                        .then(Commands.m_82127_("confirm").executes(ctx -> TeleportActions.setHome(
                                ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "name"), true) ? 1 : 0))
                        .then(Commands.m_82127_("replace").then(Commands.m_82129_("old", StringArgumentType.word())
                                .executes(ctx -> TeleportActions.replaceHome(ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "old"),
                                        StringArgumentType.getString(ctx, "name")) ? 1 : 0)))));
        // There is no bare executes, so /delhome alone fails to parse. Wiping every home needs the
        // two literals "all confirm", so a single slip of the tongue cannot delete them all.
        d.register(player("delhome")
                .then(Commands.m_82127_("all").then(Commands.m_82127_("confirm")
                        .executes(TeleportCommands::delAllHomes)))
                .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(HOMES)
                        .executes(ctx -> delHome(ctx, StringArgumentType.getString(ctx, "name")))));
        // "/edithome <name>" passes the action "show", which matches no case in editHome and so
        // reaches the info display. Each sub-literal passes its own action string. The boolean is
        // turned into a string here and parsed back there.
        d.register(player("edithome")
                .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(HOMES)
                        .executes(ctx -> editHome(ctx, "show", ""))
                        .then(Commands.m_82127_("rename").then(Commands.m_82129_("new", StringArgumentType.word())
                                .executes(ctx -> editHome(ctx, "rename", StringArgumentType.getString(ctx, "new")))))
                        .then(Commands.m_82127_("relocate").executes(ctx -> editHome(ctx, "relocate", "")))
                        .then(Commands.m_82127_("icon").executes(ctx -> editHome(ctx, "icon", "")))
                        .then(Commands.m_82127_("description").then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                .executes(ctx -> editHome(ctx, "description", StringArgumentType.getString(ctx, "text")))))
                        .then(Commands.m_82127_("public").then(Commands.m_82129_("public", BoolArgumentType.bool())
                                .executes(ctx -> editHome(ctx, "public",
                                        Boolean.toString(BoolArgumentType.getBool(ctx, "public"))))))));
        // With only an owner given, homeName is null, and goPublic then teleports to the sole
        // public home or lists them when there are several.
        d.register(player("phome")
                .then(Commands.m_82129_("owner", StringArgumentType.word()).suggests(PLAYERS)
                        .executes(ctx -> publicHome(ctx, StringArgumentType.getString(ctx, "owner"), null))
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(ctx -> publicHome(ctx, StringArgumentType.getString(ctx, "owner"),
                                        StringArgumentType.getString(ctx, "name"))))));
        d.register(player("phomes").executes(TeleportCommands::publicHomes));
        // /warp with no name lists the warps, exactly like /warps.
        d.register(player("warp")
                .executes(TeleportCommands::warps)
                .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(WARPS)
                        .executes(ctx -> warp(ctx, StringArgumentType.getString(ctx, "name")))));
        d.register(player("warps").executes(TeleportCommands::warps));

        // IntegerArgumentType.integer(0) rejects negative costs at parse time, so setWarp never
        // sees one.
        d.register(admin("setwarp")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                        // A warp costs nothing and is unrestricted unless an admin says otherwise.
                        .executes(ctx -> setWarp(ctx, 0, false))
                        .then(Commands.m_82129_("cost", IntegerArgumentType.integer(0))
                                .executes(ctx -> setWarp(ctx, IntegerArgumentType.getInteger(ctx, "cost"), false))
                                .then(Commands.m_82129_("restricted", BoolArgumentType.bool())
                                        .executes(ctx -> setWarp(ctx, IntegerArgumentType.getInteger(ctx, "cost"),
                                                BoolArgumentType.getBool(ctx, "restricted")))))));
        d.register(admin("delwarp")
                .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(WARPS)
                        .executes(ctx -> delWarp(ctx, StringArgumentType.getString(ctx, "name")))));
        d.register(player("spawn").executes(TeleportCommands::spawn));
        d.register(admin("setspawn").executes(TeleportCommands::setSpawn));
        d.register(player("back").executes(TeleportCommands::back));
        // A null server means no server was named, and TeleportActions.rtp decides what that
        // implies.
        d.register(player("rtp")
                .executes(ctx -> rtp(ctx, null))
                .then(Commands.m_82129_("server", StringArgumentType.word()).suggests(SERVERS)
                        .executes(ctx -> rtp(ctx, StringArgumentType.getString(ctx, "server")))));

        // The boolean sent to request() is false for /tpa and true for /tpahere.
        d.register(player("tpa").then(Commands.m_82129_("player", StringArgumentType.word()).suggests(PLAYERS)
                .executes(ctx -> request(ctx, false))));
        d.register(player("tpahere").then(Commands.m_82129_("player", StringArgumentType.word()).suggests(PLAYERS)
                .executes(ctx -> request(ctx, true))));
        // accept returns nothing the command can use, so /tpaccept reports 1 however the request
        // turns out; /tpdeny below does the same.
        d.register(player("tpaccept").executes(ctx -> {
            TeleportRequests.accept(ctx.getSource().m_81375_());
            return 1;
        }));
        d.register(player("tpdeny").executes(ctx -> {
            TeleportRequests.deny(ctx.getSource().m_81375_());
            return 1;
        }));
        // The string "cancelled" is the reason handed to Teleports.cancel. The result is 0 when
        // cancel returns false.
        d.register(player("tpcancel").executes(ctx ->
                Teleports.cancel(ctx.getSource().m_81375_(), "cancelled") ? 1 : 0));
        d.register(player("tpaall").executes(ctx -> {
            TeleportRequests.sendToAll(ctx.getSource().m_81375_());
            return 1;
        }));
        d.register(player("tpignore").executes(ctx ->
                TeleportRequests.toggleIgnore(ctx.getSource().m_81375_()) ? 1 : 0));
        d.register(player("tpnow").executes(ctx ->
                Teleports.payAndRetry(ctx.getSource().m_81375_()) ? 1 : 0));

        // Scope is "here" for the bare form and "all" for the "all" literal; otherwise "from
        // <server>" passes the server name itself as the scope. "to <server>" goes to tpAllTo.
        // There a world and a pos must be given together or not at all.
        d.register(admin("tpall")
                .executes(ctx -> tpAll(ctx, "here"))
                .then(Commands.m_82127_("all").executes(ctx -> tpAll(ctx, "all")))
                .then(Commands.m_82127_("from").then(Commands.m_82129_("server", StringArgumentType.word()).suggests(SERVERS)
                        .executes(ctx -> tpAll(ctx, StringArgumentType.getString(ctx, "server")))))
                .then(Commands.m_82127_("to").then(Commands.m_82129_("server", StringArgumentType.word()).suggests(SERVERS)
                        .executes(ctx -> tpAllTo(ctx, false))
                        .then(Commands.m_82129_("world", StringArgumentType.string())
                                .then(Commands.m_82129_("pos", Vec3Argument.m_120841_())
                                        .executes(ctx -> tpAllTo(ctx, true)))))));
        d.register(admin("tphere").then(Commands.m_82129_("player", StringArgumentType.word()).suggests(PLAYERS)
                .executes(TeleportCommands::tpHere)));
        d.register(admin("tpto").then(Commands.m_82129_("player", StringArgumentType.word()).suggests(PLAYERS)
                .executes(TeleportCommands::tpTo)));
        // A server can only follow a world, so "/tppos <pos> <world> <server>" is the only way to
        // aim at another server.
        d.register(admin("tppos")
                .then(Commands.m_82129_("pos", Vec3Argument.m_120841_())
                        .executes(ctx -> tpPos(ctx, null, null))
                        .then(Commands.m_82129_("world", StringArgumentType.string())
                                .executes(ctx -> tpPos(ctx, StringArgumentType.getString(ctx, "world"), null))
                                .then(Commands.m_82129_("server", StringArgumentType.word()).suggests(SERVERS)
                                        .executes(ctx -> tpPos(ctx, StringArgumentType.getString(ctx, "world"),
                                                StringArgumentType.getString(ctx, "server")))))));
        // Has no suggestion provider, unlike the other player arguments, so the name has to be
        // typed in full.
        d.register(admin("tpoffline").then(Commands.m_82129_("player", StringArgumentType.word())
                .executes(TeleportCommands::tpOffline)));
    }

    /**
     * The scope string is passed through unchanged, and AdminActions.bringAll interprets "here",
     * "all" or a server name.
     */
    private static int tpAll(CommandContext<CommandSourceStack> ctx, String scope) throws CommandSyntaxException {
        return AdminActions.bringAll(ctx.getSource().m_81375_(), scope) ? 1 : 0;
    }

    /** The network-wide send, which the console may run too: to the server's spawn, or to a typed spot there. */
    private static int tpAllTo(CommandContext<CommandSourceStack> ctx, boolean spot) throws CommandSyntaxException {
        // When spot is false, pos stays null and sendEveryone receives a null target. Otherwise
        // the world name is resolved through worldId and packed with the parsed position's
        // components into an AdminActions.Vec. The source stack is passed rather than a player,
        // which is what lets the console run it.
        Vec3 pos = spot ? Vec3Argument.m_120844_(ctx, "pos") : null;
        return AdminActions.sendEveryone(ctx.getSource(), StringArgumentType.getString(ctx, "server"), pos == null ? null
                : new AdminActions.Vec(AdminActions.worldId(StringArgumentType.getString(ctx, "world")),
                        pos.f_82479_, pos.f_82480_, pos.f_82481_)) ? 1 : 0;
    }

    private static int tpHere(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return AdminActions.bringPlayer(ctx.getSource().m_81375_(),
                StringArgumentType.getString(ctx, "player")) ? 1 : 0;
    }

    private static int tpTo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return AdminActions.goToPlayer(ctx.getSource().m_81375_(),
                StringArgumentType.getString(ctx, "player")) ? 1 : 0;
    }

    /**
     * A missing world becomes a null world id and a missing server stays null. goToPosition
     * receives both as they are.
     */
    private static int tpPos(CommandContext<CommandSourceStack> ctx, String world, String server)
            throws CommandSyntaxException {
        Vec3 pos = Vec3Argument.m_120844_(ctx, "pos");
        return AdminActions.goToPosition(ctx.getSource().m_81375_(), pos.f_82479_, pos.f_82480_, pos.f_82481_,
                world == null ? null : AdminActions.worldId(world), server) ? 1 : 0;
    }

    private static int tpOffline(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return AdminActions.goToOffline(ctx.getSource().m_81375_(),
                StringArgumentType.getString(ctx, "player")) ? 1 : 0;
    }

    // Player commands need a player as the source; admin commands check the admin permission
    // for players and the vanilla permission level 2 for other sources.

    private static LiteralArgumentBuilder<CommandSourceStack> player(String name) {
        // Only a source whose entity is a ServerPlayer sees these commands, so the console and
        // command blocks get no player commands at all.
        return Commands.m_82127_(name)
                .requires(src -> src.m_81373_() instanceof ServerPlayer);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> admin(String name) {
        return Commands.m_82127_(name).requires(src -> {
            Entity caller = src.m_81373_();
            // For a player only Permissions.isAdmin counts, so a vanilla permission level grants a
            // player nothing here. Sources with no player entity fall back to the level-2 check.
            return caller instanceof ServerPlayer sp ? Permissions.isAdmin(sp) : src.m_6761_(2);
        });
    }

    private static int home(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return TeleportActions.home(ctx.getSource().m_81375_(), name) ? 1 : 0;
    }

    private static int homes(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TeleportActions.listHomes(ctx.getSource().m_81375_());
        return 1;
    }

    private static int setHome(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return TeleportActions.setHome(ctx.getSource().m_81375_(), name) ? 1 : 0;
    }

    private static int delHome(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return TeleportActions.delHome(ctx.getSource().m_81375_(), name) ? 1 : 0;
    }

    private static int editHome(CommandContext<CommandSourceStack> ctx, String action, String value)
            throws CommandSyntaxException {
        // Edits one of the caller's homes in place: it looks the home up, builds an edited copy,
        // then saves it to TeleportData and Storage.
        ServerPlayer player = ctx.getSource().m_81375_();
        // The typed name is normalised before lookup. The same normalised form is later the key
        // handed to putHome.
        String name = TeleportData.normalise(StringArgumentType.getString(ctx, "name"));
        TeleportData data = TeleportData.get(player.f_8924_);
        Home home = data.home(player.m_20148_(), name);
        if (home == null) {
            return fail(player, "home.unknown", name);
        }
        Home edited;
        // Only the mutating cases fall through to the save below. "show", and any other string no
        // case names, prints the home and returns without writing anything.
        switch (action) {
            case "rename" -> {
                // The new name is checked after normalising. For example, renaming "base" to
                // "base" fails with home.exists, because the home itself is found under that key.
                String newName = TeleportData.normalise(value);
                if (!TeleportData.validName(newName)) {
                    return fail(player, "home.bad_name");
                }
                if (data.home(player.m_20148_(), newName) != null) {
                    return fail(player, "home.exists", newName);
                }
                edited = home.withName(newName);
                // The home lives under a new key, so the old row has to be deleted as well.
                data.deleteHome(player.m_20148_(), name);
                // The old row is removed from both memory and Storage before the edited home is
                // saved. Otherwise Storage would keep a stale home under the old name.
                Storage.homeDeleted(player.m_20148_(), name);
            }
            case "relocate" -> {
                // A home moved somewhere blocked is just as blocked as one set there.
                if (!Rules.canSetHome(player.m_284548_(), player.m_20183_(), player)) {
                    return fail(player, "home.blocked_here");
                }
                edited = home.withPosition(Position.of(player));
            }
            // Text longer than Home.MAX_DESCRIPTION keeps only its first MAX_DESCRIPTION
            // characters. Shorter text is stored unchanged.
            case "description" -> edited = home.withDescription(
                    value.length() > Home.MAX_DESCRIPTION ? value.substring(0, Home.MAX_DESCRIPTION) : value);
            // The value came from Boolean.toString, so parsing it gives back exactly the boolean
            // the player typed.
            case "public" -> edited = home.withPublic(Boolean.parseBoolean(value));
            // The icon is taken from whatever item the player holds at that moment, through
            // Icons.heldItemId.
            case "icon" -> edited = home.withIcon(Icons.heldItemId(player));
            default -> {
                tell(player, "home.info", home.name(), home.position().describe(),
                        home.isPublic() ? "public" : "private",
                        home.description().isEmpty() ? "-" : home.description());
                return 1;
            }
        }
        // All four mutating cases reach this point. The order is memory, then Storage, then the
        // confirmation, which names the edited home, so a rename reports the new name.
        data.putHome(player.m_20148_(), name, edited);
        Storage.homeSaved(player.m_20148_(), edited);
        tell(player, "home.edited", edited.name());
        return 1;
    }

    /**
     * Returns the number of homes removed, so the result is 0 for a player who has none, though
     * the home.deleted_all message is still sent.
     */
    private static int delAllHomes(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        TeleportData data = TeleportData.get(player.f_8924_);
        int count = 0;
        for (Home home : data.homesOf(player.m_20148_())) {
            data.deleteHome(player.m_20148_(), home.name());
            Storage.homeDeleted(player.m_20148_(), home.name());
            count++;
        }
        tell(player, "home.deleted_all", count);
        return count;
    }

    private static int publicHome(CommandContext<CommandSourceStack> ctx, String ownerName, String homeName)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // With Storage enabled, the owner is resolved inside the lookup callback, and the command
        // returns 1 whether or not the owner is found. The failure message comes from the callback
        // instead.
        if (Storage.enabled()) {
            // With storage enabled the owner and their homes are looked up there.
            Storage.lookup(ownerName,
                    found -> {
                        if (found == null) {
                            fail(player, "home.owner_unknown", ownerName);
                            return;
                        }
                        goPublic(player, found.name(), found.homes(), homeName);
                    });
            return 1;
        }
        TeleportData data = TeleportData.get(player.f_8924_);
        // Without Storage, the owner is resolved from this server's TeleportData alone, and a null
        // UUID means no match.
        UUID owner = data.findByName(ownerName);
        if (owner == null) {
            return fail(player, "home.owner_unknown", ownerName);
        }
        // The name shown in messages comes from data.nameOf rather than from what was typed.
        goPublic(player, data.nameOf(owner), data.homesOf(owner), homeName);
        return 1;
    }

    private static void goPublic(ServerPlayer player, String ownerName, List<Home> homes, String homeName) {
        // Private homes are filtered out first, so asking for a private home by name gives
        // home.none_public_named, exactly as an unknown name does.
        List<Home> open = homes.stream().filter(Home::isPublic).collect(Collectors.toList());
        if (open.isEmpty()) {
            fail(player, "home.none_public", ownerName);
            return;
        }
        Home home;
        if (homeName == null) {
            // For example, if an owner has public homes "farm" and "mine", "/phome <owner>" lists
            // "farm, mine" and teleports nowhere. With only "farm" public, it goes straight there.
            if (open.size() > 1) {
                // A disambiguation list, not an error: same outcome either way, so no fail().
                tell(player, "home.public_list_of", ownerName,
                        open.stream().map(Home::name).collect(Collectors.joining(", ")));
                return;
            }
            home = open.get(0);
        } else {
            // The requested name is normalised before being compared with the stored home names.
            String key = TeleportData.normalise(homeName);
            home = open.stream().filter(h -> h.name().equals(key)).findFirst().orElse(null);
            if (home == null) {
                fail(player, "home.none_public_named", ownerName, key);
                return;
            }
        }
        // The label is built as "<owner>'s <home>", and the teleport is started as
        // TeleportKind.HOME, the same kind as for the player's own homes.
        Teleports.start(player, home.position().toDestination(""),
                Component.m_237113_(ownerName + "'s " + home.name()), TeleportKind.HOME, null);
    }

    /**
     * The Storage path always returns 1 and reports an empty list through the callback. The local
     * path returns the number of public homes, or 0 through fail().
     */
    private static int publicHomes(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        if (Storage.enabled()) {
            Storage.publicHomes(publics -> {
                if (publics.isEmpty()) {
                    fail(player, "home.no_public");
                    return;
                }
                tell(player, "home.public_list",
                        publics.stream().map(p -> p.ownerName() + "." + p.home().name())
                                .collect(Collectors.joining(", ")));
            });
            return 1;
        }
        TeleportData data = TeleportData.get(player.f_8924_);
        // Each entry is shown as owner.home, so two public homes read like "Alex.farm, Sam.mine".
        List<Map.Entry<UUID, Home>> list = data.publicHomes();
        if (list.isEmpty()) {
            return fail(player, "home.no_public");
        }
        tell(player, "home.public_list",
                list.stream().map(e -> data.nameOf(e.getKey()) + "." + e.getValue().name())
                        .collect(Collectors.joining(", ")));
        return list.size();
    }

    private static int warps(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        TeleportActions.listWarps(ctx.getSource().m_81375_());
        return 1;
    }

    private static int warp(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return TeleportActions.warp(ctx.getSource().m_81375_(), name) ? 1 : 0;
    }

    private static int setWarp(CommandContext<CommandSourceStack> ctx, int cost, boolean restricted)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // The name is validated as typed, then normalised for the lookup and the stored warp.
        String name = StringArgumentType.getString(ctx, "name");
        if (!TeleportData.validName(name)) {
            return fail(player, "warp.bad_name");
        }
        // Re-setting an existing warp moves it (and updates its price) in place.
        Warp old = TeleportData.get(player.f_8924_).warp(TeleportData.normalise(name));
        // An existing warp keeps its other fields but takes the current position, cost and
        // restricted flag. Re-running a bare "/setwarp <name>" therefore resets its cost to 0 and
        // makes it unrestricted.
        Warp warp = old == null
                ? new Warp(TeleportData.normalise(name), Position.of(player), cost, restricted)
                : old.withPosition(Position.of(player)).withCost(cost).withRestricted(restricted);
        TeleportData.get(player.f_8924_).setWarp(warp);
        Storage.warpSaved(warp);
        // For a restricted warp, the message shows the permission node from Permissions.warpNode;
        // otherwise it shows "-".
        tell(player, "warp.set", warp.name(),
                restricted ? Permissions.warpNode(warp.name()) : "-", cost);
        return 1;
    }

    private static int delWarp(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // deleteWarp receives the raw name and returns false when it removed nothing. Storage and
        // the message use the normalised name.
        if (!TeleportData.get(player.f_8924_).deleteWarp(name)) {
            return fail(player, "warp.unknown", name);
        }
        Storage.warpDeleted(TeleportData.normalise(name));
        tell(player, "warp.deleted", TeleportData.normalise(name));
        return 1;
    }

    private static int spawn(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return TeleportActions.spawn(ctx.getSource().m_81375_()) ? 1 : 0;
    }

    private static int setSpawn(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // The spawn is the admin's current position. It is stored in memory and then in Storage.
        Position spawn = Position.of(player);
        TeleportData.get(player.f_8924_).setSpawn(spawn);
        Storage.spawnSaved(spawn);
        tell(player, "spawn.set");
        return 1;
    }

    private static int back(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return TeleportActions.back(ctx.getSource().m_81375_()) ? 1 : 0;
    }

    private static int rtp(CommandContext<CommandSourceStack> ctx, String server) throws CommandSyntaxException {
        return TeleportActions.rtp(ctx.getSource().m_81375_(), server) ? 1 : 0;
    }

    /**
     * The target name is sent as typed. The command returns 1 whatever TeleportRequests.send makes
     * of it.
     */
    private static int request(CommandContext<CommandSourceStack> ctx, boolean here) throws CommandSyntaxException {
        ServerPlayer from = ctx.getSource().m_81375_();
        TeleportRequests.send(from, StringArgumentType.getString(ctx, "player"), here);
        return 1;
    }

    /**
     * Every key is prefixed with "message.bsp_teleport." and sent as a translatable component with
     * the given arguments filled in.
     */
    private static void tell(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_("message.bsp_teleport." + key, args), false);
    }

    /**
     * Always returns 0, so a handler can return fail(...) directly as its command result.
     */
    private static int fail(ServerPlayer player, String key, Object... args) {
        tell(player, key, args);
        return 0;
    }
}
