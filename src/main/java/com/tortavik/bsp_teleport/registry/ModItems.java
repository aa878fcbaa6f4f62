/*
 * Declares the mod's items and creative tab as deferred registrations: the band, block items for
 * the core, frame, board and shop, and twenty ranked access tokens. Block item suppliers read
 * ModBlocks entries with get(), which works because blocks are registered before items. The tab's
 * content lambda reads every item through get(), so it can only run after item registration.
 */
package com.tortavik.bsp_teleport.registry;

import com.tortavik.bsp_teleport.item.AccessTokenItem;
import com.tortavik.bsp_teleport.item.BandItem;
import com.tortavik.bsp_teleport.item.PortalBlockItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "bsp_teleport");

    /**
     * Creative tabs use a vanilla registry key here rather than a ForgeRegistries entry.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "bsp_teleport");

    /**
     * Unlike the block items, which take only their block, the band gets its own Item.Properties.
     */
    public static final RegistryObject<Item> TELEPORT_BAND =
            ITEMS.register("teleport_band", () -> new BandItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> PORTAL_CORE =
            ITEMS.register("portal_core", () -> new PortalBlockItem(ModBlocks.PORTAL_CORE.get()));

    public static final RegistryObject<Item> PORTAL_FRAME =
            ITEMS.register("portal_frame", () -> new PortalBlockItem(ModBlocks.PORTAL_FRAME.get()));

    public static final RegistryObject<Item> ACCESS_BOARD =
            ITEMS.register("access_board", () -> new PortalBlockItem(ModBlocks.ACCESS_BOARD.get()));

    public static final RegistryObject<Item> ACCESS_SHOP =
            ITEMS.register("access_shop", () -> new PortalBlockItem(ModBlocks.ACCESS_SHOP.get()));

    // Access tokens 1..20, registered as access_token_1 .. access_token_20.
    public static final RegistryObject<Item>[] ACCESS_TOKENS = new RegistryObject[20];

    static {
        // The bound comes from the array length, so resizing ACCESS_TOKENS changes both the token
        // count and the id range.
        for (int i = 0; i < ACCESS_TOKENS.length; i++) {
            // A final per-iteration copy is needed because the lambda cannot capture the changing
            // i; for example, i = 0 gives rank 1 and "access_token_1", and i = 19 gives rank 20
            // and "access_token_20".
            final int rank = i + 1;
            ACCESS_TOKENS[i] = ITEMS.register("access_token_" + rank, () -> new AccessTokenItem(rank));
        }
    }

    // The band is the tab icon; tokens are listed in ascending order.
    public static final RegistryObject<CreativeModeTab> TAB =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.bsp_teleport"))
                    .m_257737_(() -> TELEPORT_BAND.get().m_7968_())
                    .m_257501_((params, out) -> {
                        // The order of these calls sets the order the items appear in the tab.
                        out.m_246326_(TELEPORT_BAND.get());
                        out.m_246326_(PORTAL_CORE.get());
                        out.m_246326_(PORTAL_FRAME.get());
                        out.m_246326_(ACCESS_BOARD.get());
                        out.m_246326_(ACCESS_SHOP.get());
                        // Tokens follow the blocks from rank 1 to 20, since the array was filled
                        // by index.
                        for (RegistryObject<Item> tok : ACCESS_TOKENS) {
                            out.m_246326_(tok.get());
                        }
                    })
                    .m_257652_());

    private ModItems() {
    }
}
