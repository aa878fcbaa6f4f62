/*
 * Registers the client's mod-bus handlers: key mappings, block entity renderers, and a block
 * colour for portal fields. During client setup it also hooks the HUD overlays, the movement
 * freeze and a logout cleanup onto the Forge game bus. The cleanup resets the world-bound client
 * state so that none of it carries into the next world.
 */
package com.tortavik.bsp_teleport.client;

import com.tortavik.bsp_teleport.block.PortalFieldBlock;
import com.tortavik.bsp_teleport.registry.ModBlocks;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-side mod bus registration: key mappings, setup listeners, block entity renderers and block colours. */
@Mod.EventBusSubscriber(modid = "bsp_teleport", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientSetup {

    private ClientSetup() {}

    @SubscribeEvent
    public static void onKeys(RegisterKeyMappingsEvent event) {
        BandClient.onRegisterKeys(event);
    }

    @SubscribeEvent
    public static void onSetup(FMLClientSetupEvent event) {
        BandClient.onClientSetup(event);
        HomeServersBoard.register();
        // These are game-bus events, so they are added to MinecraftForge.EVENT_BUS here rather
        // than being picked up by this mod-bus subscriber.
        MinecraftForge.EVENT_BUS.addListener(AccessHud::onOverlay);
        MinecraftForge.EVENT_BUS.addListener(PortalWarmupHud::onOverlay);
        // Freezes movement input while a departure hold is active.
        MinecraftForge.EVENT_BUS.addListener(ClientDeparture::onMovementInput);
        // Everything that came with the world is dropped on logging out.
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            // Without this, a later world would start enabled with stale grants, tokens and board
            // counts until its first sync.
            ClientAccess.clear();
            PortalWarmupHud.clear();
            // The hold stores an absolute game tick, so if it were left set, a world whose game
            // time is lower could keep movement frozen well past the intended hold.
            ClientDeparture.clear();
        });
    }

    @SubscribeEvent
    public static void onRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlocks.PORTAL_CORE_ENTITY.get(), PortalCoreRenderer::new);
        event.registerBlockEntityRenderer(ModBlocks.ACCESS_BOARD_ENTITY.get(), AccessBoardRenderer::new);
        event.registerBlockEntityRenderer(ModBlocks.ACCESS_SHOP_ENTITY.get(), AccessShopRenderer::new);
    }

    /** The tint comes from the block state's colour, not from the biome. */
    @SubscribeEvent
    public static void onBlockColours(RegisterColorHandlersEvent.Block event) {
        // Every tint index gets the same colour, read from the state's COLOUR property; level and
        // position are ignored.
        event.register((state, level, pos, tintIndex) -> state.m_61143_(PortalFieldBlock.COLOUR).tint(),
                ModBlocks.PORTAL_FIELD.get());
    }
}
