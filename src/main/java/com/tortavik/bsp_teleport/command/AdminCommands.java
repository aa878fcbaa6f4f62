/*
 * Registers the /mainserver command and the /bsptp command tree, and declares a boolean permission
 * node for admin use. The bsptp root's requires check lets player sources in through
 * AdminService.mayOpen and other sources at permission level 2. Its subcommands report status,
 * reload config, move the network spawn warp, list and send players across servers, and mount the
 * portal and access subtrees. onPermissionNodes must receive the node-gathering event and
 * onRegisterCommands the command-registration event for any of this to take effect.
 */
package com.tortavik.bsp_teleport.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.admin.AdminService;
import com.tortavik.bsp_teleport.data.Position;
import com.tortavik.bsp_teleport.data.TeleportData;
import com.tortavik.bsp_teleport.data.Warp;
import com.tortavik.bsp_teleport.storage.Storage;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * The {@code /bsptp} admin commands, open to players that {@link AdminService} allows and to other
 * sources with permission level 2.
 */
public final class AdminCommands {
    /**
     * Node key bsp_teleport with name admin, BOOLEAN typed; its default resolver returns false for
     * every player, UUID and context.
     */
    private static final net.minecraftforge.server.permission.nodes.PermissionNode<Boolean> ADMIN_NODE =
            new net.minecraftforge.server.permission.nodes.PermissionNode<>("bsp_teleport",
                    "admin", net.minecraftforge.server.permission.nodes.PermissionTypes.BOOLEAN,
                    (player, uuid, context) -> false);

    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private AdminCommands() {
    }

    /** Registers the admin permission node, which defaults to false. */
    public static void onPermissionNodes(
            net.minecraftforge.server.permission.events.PermissionGatherEvent.Nodes event) {
        // The node must be added during this gather event to be known to the permission system.
        event.addNodes(ADMIN_NODE);
    }

    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // mainserver sits at top level, outside /bsptp, so the admin requires check does not gate
        // it; it keeps its own player-only check.
        event.getDispatcher().register(AccessCommands.mainServer());
        // A player source is judged only by AdminService.mayOpen, whatever its permission level;
        // consoles and command blocks need level 2.
        event.getDispatcher().register(Commands.m_82127_("bsptp")
                .requires(src -> src.m_81373_() instanceof ServerPlayer p ? AdminService.mayOpen(p)
                        : src.m_6761_(2))
                .then(Commands.m_82127_("admin").executes(ctx -> {
                    AdminService.open(ctx.getSource().m_81375_());
                    return 1;
                }))
                .then(Commands.m_82127_("reload").executes(ctx -> {
                    // The second argument is true here but false for status and players.
                    TeleportConfig.reload(ctx.getSource().m_81377_());
                    ctx.getSource().m_288197_(
                            () -> Component.m_237115_("message.bsp_teleport.admin.reloaded"), true);
                    return 1;
                }))
                .then(Commands.m_82127_("status").executes(AdminCommands::status))
                .then(Commands.m_82127_("setnetworkspawn").executes(AdminCommands::setNetworkSpawn))
                .then(PortalCommands.portal())
                .then(AccessCommands.access())
                .then(PortalCommands.portalWarp())
                .then(Commands.m_82127_("players").executes(AdminCommands::players))
                .then(Commands.m_82127_("send").then(Commands.m_82129_("player", EntityArgument.player())
                        .then(Commands.m_82129_("server", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(
                                        com.tortavik.bsp_teleport.network.PlayerDirectory.servers(), b))
                                .executes(AdminCommands::send)))));
    }

    /**
     * Prints three lines: this server's name from the API, the storage status and the messaging
     * status.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        src.m_288197_(() -> Component.m_237113_("This server: "
                + com.tortavik.bsp_teleport.api.BspTeleportApi.get().serverName()), false);
        src.m_288197_(() -> Component.m_237113_("Storage: "
                + com.tortavik.bsp_teleport.storage.Storage.status(src.m_81377_())), false);
        src.m_288197_(() -> Component.m_237113_("Messaging: "
                + com.tortavik.bsp_teleport.network.Messenger.status()), false);
        return 1;
    }

    /**
     * PlayerDirectory.describe supplies the whole text about other servers.
     */
    private static int players(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().m_288197_(() -> Component
                .m_237113_("Other servers: " + com.tortavik.bsp_teleport.network.PlayerDirectory.describe()), false);
        return 1;
    }

    /**
     * Network spawn is an ordinary warp under the normalised name from NetworkSpawn.warpName. An
     * existing warp keeps its other fields and only moves to the player's position; a new one is
     * created with 0 and false. The warp is written to TeleportData first, then passed to
     * Storage.warpSaved.
     */
    private static int setNetworkSpawn(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String name = TeleportData.normalise(com.tortavik.bsp_teleport.teleport.NetworkSpawn.warpName());
        Warp old = TeleportData.get(player.f_8924_).warp(name);
        Warp warp = old == null ? new Warp(name, Position.of(player), 0, false) : old.withPosition(Position.of(player));
        TeleportData.get(player.f_8924_).setWarp(warp);
        Storage.warpSaved(warp);
        ctx.getSource().m_288197_(
                () -> Component.m_237110_("message.bsp_teleport.networkspawn.set", name), true);
        // After the spawn is set, a warning is sent when access control is enabled and this
        // server's name, compared case-insensitively, is among the restricted servers.
        if (com.tortavik.bsp_teleport.access.AccessService.enabled() && com.tortavik.bsp_teleport.access.AccessService
                .restricted(player.f_8924_).stream()
                .anyMatch(s -> s.equalsIgnoreCase(com.tortavik.bsp_teleport.TeleportConfig.serverName()))) {
            ctx.getSource().m_288197_(
                    () -> Component.m_237115_("message.bsp_teleport.networkspawn.restricted"), false);
        }
        return 1;
    }

    /**
     * The server argument suggests names from PlayerDirectory but accepts any single word.
     */
    private static int send(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        String server = StringArgumentType.getString(ctx, "server");
        // Single-player mode sends nobody anywhere and says so.
        if (TeleportConfig.singlePlayer()) {
            ctx.getSource().m_81352_(Component.m_237115_("message.bsp_teleport.single_player"));
            return 0;
        }
        // The reply names the player and the server as typed, and the result follows the API's
        // boolean.
        boolean ok = com.tortavik.bsp_teleport.api.BspTeleportApi.get().sendToServer(player, server);
        ctx.getSource().m_288197_(() -> Component
                .m_237113_((ok ? "Sent " : "Could not send ") + player.m_36316_().getName() + " to " + server),
                true);
        return ok ? 1 : 0;
    }
}
