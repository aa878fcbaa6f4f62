/*
 * Builds two Brigadier command trees, "portal" and "portalwarp", for a caller to register. Most
 * portal subcommands act on the portal core the player is looking at. They go through withCore,
 * which finds that core and turns the action's boolean result into 1 or 0. One branch instead
 * starts with a portal-name argument and goes through withRow, which looks the portal up as a
 * PortalRow. The suggestion providers read warps, server names and portal names each time
 * suggestions are requested, so the lists follow the current data. The actual work is done in
 * PortalActions; this class parses arguments and adjusts them, such as turning 1-based indexes
 * into 0-based ones.
 */
package com.tortavik.bsp_teleport.command;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.block.PortalCoreBlockEntity;
import com.tortavik.bsp_teleport.data.PortalRow;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.network.PlayerDirectory;
import com.tortavik.bsp_teleport.portal.PortalActions;
import com.tortavik.bsp_teleport.portal.PortalColour;
import com.tortavik.bsp_teleport.portal.Portals;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Command trees for configuring portals and portal warps. */
public final class PortalCommands {
    /**
     * Only static members live here, so the class is never instantiated.
     */
    private PortalCommands() {
    }

    /**
     * Suggests the names of all warps in the TeleportData for the command source, portal warps
     * included. The list is read on each request, so a newly added warp shows up in the next tab
     * completion.
     */
    private static final SuggestionProvider<CommandSourceStack> WARPS = (ctx, b) ->
            SharedSuggestionProvider.m_82981_(TeleportData.get(ctx.getSource().m_81377_()).warps().stream().map(Warp::name), b);

    /**
     * Suggests only warps whose portal flag is set. Both "dest add portalwarp" and "portalwarp
     * del" use it.
     */
    private static final SuggestionProvider<CommandSourceStack> PORTAL_WARPS = (ctx, b) ->
            SharedSuggestionProvider.m_82981_(TeleportData.get(ctx.getSource().m_81377_()).warps()
                    .stream().filter(Warp::portal).map(Warp::name), b);

    /**
     * Suggests this server's configured name, then the servers known to PlayerDirectory.
     * distinct() keeps the local name from appearing twice if the directory also lists it. The
     * "dest add random <server>" node uses PlayerDirectory alone, so the local name is not offered
     * there.
     */
    private static final SuggestionProvider<CommandSourceStack> SERVERS = (ctx, b) ->
            SharedSuggestionProvider.m_82981_(Stream.concat(Stream.of(TeleportConfig.serverName()),
                    PlayerDirectory.servers().stream()).distinct(), b);

    // Names containing spaces are suggested quoted so they parse as a single string argument.
    private static final SuggestionProvider<CommandSourceStack> PORTAL_NAMES = (ctx, b) ->
            SharedSuggestionProvider.m_82981_(Portals.rows().stream()
                    .map(r -> r.name().contains(" ") ? "\"" + r.name() + "\"" : r.name()).distinct(), b);

    /**
     * Suggests one word per PortalColour, taken from m_7912_. The word typed is turned back into a
     * colour by PortalColour.byName in the "colour" subcommand.
     */
    private static final SuggestionProvider<CommandSourceStack> COLOURS = (ctx, b) ->
            SharedSuggestionProvider.m_82981_(Arrays.stream(PortalColour.values()).map(PortalColour::m_7912_), b);

    /**
     * Callback for subcommands that act on the looked-at core. The context is passed in so the
     * callback can read its own arguments, and returning true means success. A
     * CommandSyntaxException it throws is not caught by withCore.
     */
    private interface CoreAction {
        boolean run(ServerPlayer player, PortalCoreBlockEntity core, CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException;
    }

    /**
     * Callback for subcommands that act on a portal named by an argument. It takes no context
     * because withRow has already read the name.
     */
    private interface RowAction {
        boolean run(ServerPlayer player, PortalRow row) throws CommandSyntaxException;
    }

    private static int withRow(CommandContext<CommandSourceStack> ctx, RowAction action) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // The "portal" argument only exists under the name branch of the tree, so withRow can only
        // be called from nodes beneath it.
        String name = StringArgumentType.getString(ctx, "portal");
        PortalRow row = Portals.rowByName(name);
        // An unknown name sends a translatable message with the typed name filled in and returns 0
        // without running the action. For example, "portal Foo tp" with no row named Foo reports
        // it and stops.
        if (row == null) {
            player.m_5661_(Component.m_237110_("message.bsp_teleport.portal.unknown", new Object[]{name}), false);
            return 0;
        }
        // Brigadier treats the returned int as the command's result, so success is 1 and refusal
        // is 0.
        return action.run(player, row) ? 1 : 0;
    }

    private static int withCore(CommandContext<CommandSourceStack> ctx, CoreAction action) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // When the player is not looking at a portal core, the action is skipped and 0 is
        // returned. Unlike withRow, this method sends no message of its own.
        PortalCoreBlockEntity core = PortalActions.lookedAt(player);
        if (core == null) return 0;
        return action.run(player, core, ctx) ? 1 : 0;
    }

    /** Builds the portal command tree. */
    public static LiteralArgumentBuilder<CommandSourceStack> portal() {
        // In Brigadier, a literal child that matches the input wins over an argument sibling. So
        // "portal info" describes the looked-at core, and a portal whose name equals a subcommand
        // must be typed quoted to reach the name branch. Under "dest", "label" and "del" take a
        // number n of at least 1 and pass n-1, so "dest del 1" removes index 0. "random" with no
        // server passes an empty string. Each greedy "label" or "text" argument is the last node,
        // because it consumes the rest of the line.
        return Commands.m_82127_("portal")
                .then(Commands.m_82127_("info")
                        .executes(ctx -> withCore(ctx, (p, core, c) -> {
                            // Always reports success once a core is found.
                            core.describe(p, true);
                            return true;
                        })))
                .then(Commands.m_82127_("list")
                        .executes(ctx -> {
                            // Needs no looked-at core and always returns 1.
                            PortalActions.listPortals(ctx.getSource().m_81375_());
                            return 1;
                        }))
                .then(Commands.m_82127_("dest")
                        .then(Commands.m_82127_("warp")
                                .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(WARPS)
                                        .executes(ctx -> withCore(ctx, (p, core, c) ->
                                                PortalActions.setWarp(p, core, StringArgumentType.getString(c, "name"))))))
                        .then(Commands.m_82127_("random")
                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setRandom(p, core, "")))
                                .then(Commands.m_82129_("server", StringArgumentType.word()).suggests(SERVERS)
                                        .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setRandom(p, core,
                                                StringArgumentType.getString(c, "server"))))))
                        .then(Commands.m_82127_("here")
                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setHere(p, core))))
                        .then(Commands.m_82127_("none")
                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.clearDestination(p, core))))
                        .then(Commands.m_82127_("add")
                                .then(destAdd("warp", "name", StringArgumentType.word(), WARPS))
                                .then(destAdd("portalwarp", "name", StringArgumentType.word(), PORTAL_WARPS))
                                .then(destAdd("portal", "name", StringArgumentType.string(), PORTAL_NAMES))
                                .then(Commands.m_82127_("here")
                                        .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.addDestination(p, core,
                                                PortalActions.resolve(p, core, "POSITION", ""), "")))
                                        .then(Commands.m_82129_("label", StringArgumentType.greedyString())
                                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.addDestination(p, core,
                                                        PortalActions.resolve(p, core, "POSITION", ""), StringArgumentType.getString(c, "label"))))))
                                .then(Commands.m_82127_("back")
                                        .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.addDestination(p, core,
                                                PortalActions.resolve(p, core, "BACK", ""), "")))
                                        .then(Commands.m_82129_("label", StringArgumentType.greedyString())
                                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.addDestination(p, core,
                                                        PortalActions.resolve(p, core, "BACK", ""), StringArgumentType.getString(c, "label"))))))
                                .then(Commands.m_82127_("random")
                                        .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.addDestination(p, core,
                                                PortalActions.resolve(p, core, "RANDOM", ""), "")))
                                        .then(Commands.m_82129_("server", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(PlayerDirectory.servers(), b))
                                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.addDestination(p, core,
                                                        PortalActions.resolve(p, core, "RANDOM", StringArgumentType.getString(c, "server")), "")))
                                                .then(Commands.m_82129_("label", StringArgumentType.greedyString())
                                                        .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.addDestination(p, core,
                                                                PortalActions.resolve(p, core, "RANDOM", StringArgumentType.getString(c, "server")), StringArgumentType.getString(c, "label"))))))))
                        .then(Commands.m_82127_("label")
                                .then(Commands.m_82129_("n", IntegerArgumentType.integer(1))
                                        .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.labelDestination(p, core,
                                                        IntegerArgumentType.getInteger(c, "n") - 1, StringArgumentType.getString(c, "text")))))))
                        .then(Commands.m_82127_("del")
                                .then(Commands.m_82129_("n", IntegerArgumentType.integer(1))
                                        .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.removeDestination(p, core,
                                                IntegerArgumentType.getInteger(c, "n") - 1)))))
                        .then(Commands.m_82127_("clear")
                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.clearDestinations(p, core))))
                        .then(Commands.m_82127_("list")
                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.listDestinations(p, core)))))
                .then(Commands.m_82127_("colour")
                        .then(Commands.m_82129_("colour", StringArgumentType.word()).suggests(COLOURS)
                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setColour(p, core,
                                        PortalColour.byName(StringArgumentType.getString(c, "colour")))))))
                .then(Commands.m_82127_("name")
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(ctx -> withCore(ctx, (p, core, c) ->
                                        PortalActions.setName(p, core, StringArgumentType.getString(c, "name"))))))
                .then(Commands.m_82127_("arrivalline")
                        .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setArrivalLine(p, core, "")))
                        .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setArrivalLine(p, core,
                                        StringArgumentType.getString(c, "text"))))))
                .then(Commands.m_82127_("arriveonly")
                        .then(Commands.m_82129_("on", BoolArgumentType.bool())
                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setArriveOnly(p, core,
                                        BoolArgumentType.getBool(c, "on"))))))
                .then(Commands.m_82127_("closewhendown")
                        .then(Commands.m_82129_("on", BoolArgumentType.bool())
                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setCloseWhenDown(p, core,
                                        BoolArgumentType.getBool(c, "on"))))))
                .then(Commands.m_82127_("cooldown")
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0, 86400))
                                .executes(ctx -> withCore(ctx, (p, core, c) ->
                                        PortalActions.setCooldown(p, core, IntegerArgumentType.getInteger(c, "seconds"))))))
                .then(Commands.m_82127_("warmup")
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0, PortalCoreBlockEntity.MAX_WARMUP))
                                .executes(ctx -> withCore(ctx, (p, core, c) ->
                                        PortalActions.setWarmup(p, core, IntegerArgumentType.getInteger(c, "seconds"))))))
                .then(Commands.m_82127_("open")
                        .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setOpen(p, core, true))))
                .then(Commands.m_82127_("close")
                        .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setOpen(p, core, false))))
                .then(Commands.m_82127_("lock")
                        .then(Commands.m_82129_("on", BoolArgumentType.bool())
                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setLocked(p, core,
                                        BoolArgumentType.getBool(c, "on"))))))
                .then(Commands.m_82127_("mode")
                        .then(Commands.m_82127_("manual")
                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setManual(p, core))))
                        .then(Commands.m_82127_("redstone")
                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setRedstone(p, core, true)))
                                .then(Commands.m_82129_("openWhenPowered", BoolArgumentType.bool())
                                        .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setRedstone(p, core,
                                                BoolArgumentType.getBool(c, "openWhenPowered"))))))
                        // Times are typed quoted, as "08:00": an unquoted word can't hold the colon.
                        .then(Commands.m_82127_("realclock")
                                .then(Commands.m_82129_("open", StringArgumentType.string()).then(Commands.m_82129_("close", StringArgumentType.string())
                                        .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setRealClock(p, core,
                                                StringArgumentType.getString(c, "open"), StringArgumentType.getString(c, "close")))))))
                        .then(Commands.m_82127_("gameclock")
                                .then(Commands.m_82129_("open", IntegerArgumentType.integer(0, 24000)).then(Commands.m_82129_("close", IntegerArgumentType.integer(0, 24000))
                                        .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setGameClock(p, core,
                                                IntegerArgumentType.getInteger(c, "open"), IntegerArgumentType.getInteger(c, "close"))))))))
                .then(Commands.m_82127_("doors")
                        .then(Commands.m_82127_("blocks")
                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setDoorStyle(p, core, PortalCoreBlockEntity.DoorStyle.BLOCKS))))
                        .then(Commands.m_82127_("rendered")
                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.setDoorStyle(p, core, PortalCoreBlockEntity.DoorStyle.RENDERED)))))
                .then(Commands.m_82129_("portal", StringArgumentType.string()).suggests(PORTAL_NAMES)
                        .then(Commands.m_82127_("tp")
                                .executes(ctx -> withRow(ctx, PortalActions::goTo)))
                        .then(Commands.m_82127_("info")
                                .executes(ctx -> withRow(ctx, (p, row) -> {
                                    p.m_5661_(Component.m_237113_(row.name() + " [" + row.server() + " " + row.world() + " "
                                            + row.x() + "," + row.y() + "," + row.z() + "] " + row.destination().describe()
                                            + (row.arriveOnly() ? " (arrive only)" : "") + ", " + row.status().toLowerCase(Locale.ROOT)
                                            + (row.doors().isEmpty() ? "" : ", doors " + row.doors())), false);
                                    // Printing the summary cannot be refused, so every existing
                                    // row gives 1.
                                    return true;
                                })))
                        .then(Commands.m_82127_("forget")
                                .executes(ctx -> withRow(ctx, PortalActions::forget)))
                        .then(Commands.m_82127_("open")
                                .executes(ctx -> withRow(ctx, (p, row) -> PortalActions.command(p, row, "open"))))
                        .then(Commands.m_82127_("close")
                                .executes(ctx -> withRow(ctx, (p, row) -> PortalActions.command(p, row, "close"))))
                        .then(Commands.m_82127_("lock")
                                .executes(ctx -> withRow(ctx, (p, row) -> PortalActions.command(p, row, "lock"))))
                        .then(Commands.m_82127_("unlock")
                                .executes(ctx -> withRow(ctx, (p, row) -> PortalActions.command(p, row, "unlock")))));
    }

    /** Adds a destination of the given kind to the looked-at portal, with an optional label. */
    private static LiteralArgumentBuilder<CommandSourceStack> destAdd(String kind, String arg,
                                                                       ArgumentType<String> type, SuggestionProvider<CommandSourceStack> suggest) {
        // Builds the node "<kind> <arg> [label]" under "dest add". The kind string is both the
        // literal the player types and the kind passed to resolve. So "dest add portal \"Main
        // Hall\" front" resolves kind "portal" with the name Main Hall and adds it with the label
        // front. Warps use word(), while portal names use string() so a quoted name with spaces
        // parses as one argument, which matches how PORTAL_NAMES quotes its suggestions. resolve
        // runs before addDestination. The two executes differ only in passing an empty label or
        // the one typed. By contrast, the "here", "back" and "random" nodes in the main tree pass
        // the kinds "POSITION", "BACK" and "RANDOM" to resolve.
        return Commands.m_82127_(kind)
                .then(Commands.m_82129_(arg, type).suggests(suggest)
                        .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.addDestination(p, core,
                                PortalActions.resolve(p, core, kind, StringArgumentType.getString(c, arg)), "")))
                        .then(Commands.m_82129_("label", StringArgumentType.greedyString())
                                .executes(ctx -> withCore(ctx, (p, core, c) -> PortalActions.addDestination(p, core,
                                        PortalActions.resolve(p, core, kind, StringArgumentType.getString(c, arg)),
                                        StringArgumentType.getString(c, "label"))))));
    }

    /** Builds the portal warp command tree. */
    public static LiteralArgumentBuilder<CommandSourceStack> portalWarp() {
        // The portalwarp commands act through the player alone and do not use a looked-at core, so
        // they call PortalActions directly rather than through withCore. Only "del" offers
        // suggestions, and it lists only portal warps. For "set" and "del", the boolean result
        // becomes 1 or 0 in the same way as elsewhere.
        return Commands.m_82127_("portalwarp")
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(ctx -> PortalActions.setPortalWarp(ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "name")) ? 1 : 0)))
                .then(Commands.m_82127_("del")
                        .then(Commands.m_82129_("name", StringArgumentType.word()).suggests(PORTAL_WARPS)
                                .executes(ctx -> PortalActions.delPortalWarp(ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "name")) ? 1 : 0)))
                .then(Commands.m_82127_("list")
                        .executes(ctx -> {
                            // The listing has no failure path here, so the command always returns
                            // 1.
                            PortalActions.listPortalWarps(ctx.getSource().m_81375_());
                            return 1;
                        }));
    }
}
