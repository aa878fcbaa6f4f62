// Stand-in for BSP-Core's board registry: boards registered by id, their rows made on each read.
package com.tortavik.bsp_core.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Registering an id already held replaces its board; each board's rows come from its supplier when
 * read.
 */
public final class BspBoards {

    public record BoardLine(Component text, @Nullable Component value, ItemStack icon) {
        public static BoardLine of(Component text, @Nullable Component value, ItemStack icon) {
            return new BoardLine(text, value, icon);
        }
    }

    public record Board(Component title, Supplier<List<BoardLine>> lines) {
    }

    /** The registered boards, by id. */
    public static final Map<ResourceLocation, Board> BOARDS = new ConcurrentHashMap<>();

    private BspBoards() {
    }

    public static void register(ResourceLocation id, Component title, Supplier<List<BoardLine>> lines) {
        BOARDS.put(id, new Board(title, lines));
    }
}
