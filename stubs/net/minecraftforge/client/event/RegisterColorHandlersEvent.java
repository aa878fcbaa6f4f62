// Stand-in for Forge's RegisterColorHandlersEvent: where mods give blocks their tint.
package net.minecraftforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.color.block.BlockColor;
import net.minecraftforge.eventbus.api.Event;

public class RegisterColorHandlersEvent extends Event {
    public static class Block extends RegisterColorHandlersEvent {
        /** What was registered, for the host. */
        public final Map<net.minecraft.world.level.block.Block, BlockColor> colours = new HashMap<>();

        public void register(BlockColor colour, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block block : blocks) colours.put(block, colour);
        }
    }
}
