// Stand-in for Minecraft's Items: the game's items that the mod names.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_42584_ = register("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42516_ = register("paper", new Item(new Item.Properties()));
    /**
     * A plain item here, so it places nothing, unlike Minecraft's red bed item, which places a
     * bed.
     */
    public static final Item RED_BED = register("red_bed", new Item(new Item.Properties().m_41487_(1)));
    public static final Item REDSTONE_BLOCK = register("redstone_block",
            new BlockItem(Blocks.REDSTONE_BLOCK, new Item.Properties()));

    private static Item register(String name, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", name), item);
        return item;
    }
}
