/*
 * Entry point that wires the mod into Forge at load time: it registers three config specs,
 * publishes TeleportService.INSTANCE as the API implementation, attaches the block, item and tab
 * deferred registers, sets up packets, and subscribes static handlers from many subsystems to
 * Forge events. The class itself holds only the mod id and logger; all runtime state lives in the
 * subsystem classes these handlers belong to. Listeners run by priority, and listeners with the
 * same priority run in the order they are added, so the order of calls below decides, for example,
 * which subsystem sees a login first.
 */
package com.tortavik.bsp_teleport;

import com.mojang.logging.LogUtils;
import com.tortavik.bsp_teleport.access.AccessService;
import com.tortavik.bsp_teleport.access.LoginCheck;
import com.tortavik.bsp_teleport.api.BspTeleportApiSetter;
import com.tortavik.bsp_teleport.command.AdminCommands;
import com.tortavik.bsp_teleport.command.TeleportCommands;
import com.tortavik.bsp_teleport.compat.BspCore;
import com.tortavik.bsp_teleport.compat.BspInventorySync;
import com.tortavik.bsp_teleport.compat.RegionGuard;
import com.tortavik.bsp_teleport.data.ApiSnapshot;
import com.tortavik.bsp_teleport.network.BandPackets;
import com.tortavik.bsp_teleport.network.Messenger;
import com.tortavik.bsp_teleport.portal.PortalChooser;
import com.tortavik.bsp_teleport.portal.PortalWarmup;
import com.tortavik.bsp_teleport.portal.Portals;
import com.tortavik.bsp_teleport.registry.ModBlocks;
import com.tortavik.bsp_teleport.registry.ModItems;
import com.tortavik.bsp_teleport.request.TeleportRequests;
import com.tortavik.bsp_teleport.shop.AccessShops;
import com.tortavik.bsp_teleport.storage.NetworkConfig;
import com.tortavik.bsp_teleport.storage.Storage;
import com.tortavik.bsp_teleport.team.AllyTeleports;
import com.tortavik.bsp_teleport.team.TeamTeleports;
import com.tortavik.bsp_teleport.teleport.HeldMoves;
import com.tortavik.bsp_teleport.teleport.NetworkSpawn;
import com.tortavik.bsp_teleport.teleport.PaidTrips;
import com.tortavik.bsp_teleport.teleport.PendingLandings;
import com.tortavik.bsp_teleport.teleport.PlayerResets;
import com.tortavik.bsp_teleport.teleport.SeasonResets;
import com.tortavik.bsp_teleport.teleport.TeleportService;
import com.tortavik.bsp_teleport.teleport.Teleports;
import com.tortavik.bsp_teleport.util.Scheduler;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(BSPTeleport.MODID)
public class BSPTeleport {
    public static final String MODID = "bsp_teleport";
    /**
     * Shared logger for the whole mod, obtained once through Mojang's logging helper.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Runs once while mods are loading, before any server exists, so every step here only
     * registers configs, registries or callbacks for later events.
     */
    public BSPTeleport(FMLJavaModLoadingContext context) {
        // Server config, common network config (own file name) and client config.
        context.registerConfig(ModConfig.Type.SERVER, TeleportConfig.SPEC);
        // The third argument gives the common network config its own file name instead of the
        // default one derived from the mod id.
        context.registerConfig(ModConfig.Type.COMMON, NetworkConfig.SPEC, "bsp_teleport-network.toml");
        context.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        // Config events fire once for each of the three specs registered above, so
        // TeleportConfig's handler also receives the network and client config events, in every
        // one of the three phases.
        context.getModEventBus().addListener((ModConfigEvent.Loading e) -> TeleportConfig.onConfigEvent(e));
        context.getModEventBus().addListener((ModConfigEvent.Reloading e) -> TeleportConfig.onConfigEvent(e));
        context.getModEventBus().addListener((ModConfigEvent.Unloading e) -> TeleportConfig.onConfigEvent(e));

        // Register the API implementation.
        com.tortavik.bsp_teleport.api.BspTeleportApiSetter.set(
                com.tortavik.bsp_teleport.teleport.TeleportService.INSTANCE);

        // Deferred registers have to be attached to the mod event bus during construction, or they
        // miss the registry events that create the blocks, block entities, items and creative
        // tabs.
        ModBlocks.BLOCKS.register(context.getModEventBus());
        ModBlocks.BLOCK_ENTITIES.register(context.getModEventBus());
        ModItems.ITEMS.register(context.getModEventBus());
        ModItems.TABS.register(context.getModEventBus());

        BandPackets.register();

        // Server-side handlers go on the global Forge bus rather than the mod bus used for configs
        // and registries above.
        MinecraftForge.EVENT_BUS.addListener(NetworkConfig::onAboutToStart);
        MinecraftForge.EVENT_BUS.addListener(Storage::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(Storage::onServerStopping);
        // Login order that follows from these priorities: TeleportService (HIGHEST) runs first,
        // then Storage (HIGH), then the normal-priority handlers of Messenger, PendingLandings,
        // SeasonResets and NetworkSpawn in the order they are added, and finally AccessService
        // (LOW).
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, Storage::onPlayerLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(Storage::onPlayerLoggedOut);
        MinecraftForge.EVENT_BUS.addListener(Storage::onServerTick);

        MinecraftForge.EVENT_BUS.addListener(Messenger::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(Messenger::onServerStopping);
        MinecraftForge.EVENT_BUS.addListener(Messenger::onPlayerLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(Messenger::onPlayerLoggedOut);
        MinecraftForge.EVENT_BUS.addListener(Messenger::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(Scheduler::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(PendingLandings::onPlayerLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(SeasonResets::onLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(PendingLandings::onPlayerLoggedOut);
        MinecraftForge.EVENT_BUS.addListener(PendingLandings::onServerTick);

        MinecraftForge.EVENT_BUS.addListener(Teleports::onServerTick);
        // At LOWEST priority these hurt handlers run after other mods' listeners. Because they are
        // added without the receive-cancelled flag, a hurt event that an earlier listener cancels
        // never reaches them.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, Teleports::onHurt);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, PortalChooser::onHurt);
        MinecraftForge.EVENT_BUS.addListener(PortalChooser::onLoggedOut);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, PortalWarmup::onHurt);
        MinecraftForge.EVENT_BUS.addListener(PortalWarmup::onLoggedOut);
        MinecraftForge.EVENT_BUS.addListener(Teleports::onDeath);
        MinecraftForge.EVENT_BUS.addListener(Teleports::onLoggedOut);
        MinecraftForge.EVENT_BUS.addListener(PaidTrips::onLoggedOut);
        MinecraftForge.EVENT_BUS.addListener(PaidTrips::onLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(PaidTrips::onServerTick);
        // Clearing static state on ServerStoppedEvent keeps a later server started in the same
        // game session from inheriting pending trips, login checks, held moves or cached
        // snapshots.
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> PaidTrips.clear());

        MinecraftForge.EVENT_BUS.addListener(LoginCheck::onNegotiation);
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> LoginCheck.reset());
        // Unlike the surrounding listeners, install runs right away at construction instead of
        // waiting for an event.
        HeldMoves.install();
        MinecraftForge.EVENT_BUS.addListener(HeldMoves::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(HeldMoves::onLoggedOut);
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> HeldMoves.clear());
        // Drop cached API snapshots once the server has stopped.
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> ApiSnapshot.clear());

        // HIGHEST priority puts TeleportService ahead of every other login handler added here.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, TeleportService::onPlayerLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(TeleportService::onPlayerLoggedOut);
        MinecraftForge.EVENT_BUS.addListener(TeleportService::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(NetworkSpawn::onPlayerLoggedIn);
        // On respawn, PlayerResets (normal priority) runs before NetworkSpawn (LOW), even though
        // NetworkSpawn is added first.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, NetworkSpawn::onRespawn);
        MinecraftForge.EVENT_BUS.addListener(PlayerResets::onRespawn);
        MinecraftForge.EVENT_BUS.addListener(TeleportRequests::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(TeamTeleports::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(TeamTeleports::onLoggedOut);
        MinecraftForge.EVENT_BUS.addListener(AllyTeleports::onLoggedOut);
        MinecraftForge.EVENT_BUS.addListener(AccessShops::onLoggedOut);
        MinecraftForge.EVENT_BUS.addListener(Portals::onServerStopping);
        MinecraftForge.EVENT_BUS.addListener(Portals::onServerTick);

        // LOW priority makes AccessService the last of these login handlers, after Storage's
        // HIGH-priority handler and the normal-priority ones.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, AccessService::onPlayerLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(AccessService::onPlayerLoggedOut);
        MinecraftForge.EVENT_BUS.addListener(AccessService::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(AccessService::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(AccessService::onServerStopping);

        // Commands are built when Forge fires its command registration event, not here at
        // construction.
        MinecraftForge.EVENT_BUS.addListener(TeleportCommands::onRegisterCommands);
        MinecraftForge.EVENT_BUS.addListener(AdminCommands::onRegisterCommands);
        MinecraftForge.EVENT_BUS.addListener(AdminCommands::onPermissionNodes);

        // Compatibility integrations with other mods.
        com.tortavik.bsp_teleport.compat.BspCore.init();
        // The compatibility hooks start last, after the API implementation has been set and every
        // listener above is in place.
        com.tortavik.bsp_teleport.compat.RegionGuard.init();
        com.tortavik.bsp_teleport.compat.BspInventorySync.init();
    }
}
