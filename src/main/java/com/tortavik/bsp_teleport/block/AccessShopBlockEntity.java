/*
 * Holds one shop's display name, message and up to ENTRIES_MAX entries on the controller part, and
 * saves them to NBT and sends them to clients. configure is the write path: it caps the input,
 * marks the entity for saving, sends a block update and re-registers the shop with AccessShops
 * when on a server level. The same writeSettings output feeds both saving (m_183515_) and the
 * client update tag (m_5995_), and m_142466_ reads it back only when a Name key is present.
 */
package com.tortavik.bsp_teleport.block;

import com.tortavik.bsp_teleport.registry.ModBlocks;
import com.tortavik.bsp_teleport.shop.AccessShops;
import com.tortavik.bsp_teleport.shop.ShopEntry;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The shop's settings, held by the controller part: a name, a message and a
 * bounded list of entries.
 */
public class AccessShopBlockEntity extends BlockEntity {
    /**
     * configure applies these caps; on load, readEntries also applies ENTRIES_MAX, while the name
     * and message are taken as stored.
     */
    public static final int NAME_MAX = 24;
    public static final int MESSAGE_MAX = 80;
    public static final int ENTRIES_MAX = 36;
    private String name = "Access Shop";
    private String message = "ACCESS TOKENS. Right-click to buy.";
    private List<ShopEntry> entries = new ArrayList<>();

    public AccessShopBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ACCESS_SHOP_ENTITY.get(), pos, state);
    }

    public String name() {
        return name;
    }

    public String message() {
        return message;
    }

    /**
     * Callers get an unmodifiable copy, so changes must go through configure to be saved and
     * synced.
     */
    public List<ShopEntry> entries() {
        return List.copyOf(entries);
    }

    /** Trims and caps the settings, then syncs and re-registers the shop. */
    public void configure(String name, String message, List<ShopEntry> entries) {
        // A blank name falls back to the default; a 30-character name keeps only its first 24
        // characters. The message has no fallback and may end up empty.
        String trimmedName = name.strip();
        this.name = trimmedName.isEmpty() ? "Access Shop"
                : trimmedName.length() > NAME_MAX ? trimmedName.substring(0, NAME_MAX) : trimmedName;
        String trimmedMessage = message.strip();
        this.message = trimmedMessage.length() > MESSAGE_MAX
                ? trimmedMessage.substring(0, MESSAGE_MAX) : trimmedMessage;
        // Entries past the 36th are dropped, and each kept entry is replaced by its clean()
        // result.
        List<ShopEntry> cleaned = new ArrayList<>();
        for (ShopEntry entry : entries) {
            if (cleaned.size() < ENTRIES_MAX) {
                cleaned.add(entry.clean());
            }
        }
        this.entries = cleaned;
        // The dirty mark gets the new settings saved; the flag-3 block update makes the server
        // resend this entity's data to clients.
        m_6596_();
        if (f_58857_ instanceof ServerLevel server) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
            AccessShops.remember(server, f_58858_, this);
        }
    }

    /**
     * Inflating a one-block box by 2 on every side gives a 5×5×5 box centred on the controller.
     */
    @Override
    public AABB getRenderBoundingBox() {
        // The shop's model reaches past the controller block.
        return new AABB(f_58858_).m_82400_(2.0);
    }

    @Override
    protected void m_183515_(net.minecraft.nbt.CompoundTag tag) {
        super.m_183515_(tag);
        writeSettings(tag);
    }

    /** Writes the name, message and entries into the tag. */
    public void writeSettings(net.minecraft.nbt.CompoundTag tag) {
        tag.m_128359_("Name", name);
        tag.m_128359_("Message", message);
        ListTag list = new ListTag();
        entries.forEach(entry -> list.add(entry.save()));
        tag.m_128365_("Entries", list);
    }

    @Override
    public void m_142466_(net.minecraft.nbt.CompoundTag tag) {
        super.m_142466_(tag);
        // Only touch the settings if they're actually there.
        if (tag.m_128441_("Name")) {
            // Message and Entries have no checks of their own, so a tag with Name but without them
            // yields an empty message and no entries.
            name = tag.m_128461_("Name");
            message = tag.m_128461_("Message");
            entries = readEntries(tag);
        }
    }

    /**
     * This is static, so a settings tag can be parsed without a block entity; entries that are not
     * compound tags are not returned by the list read, and anything past ENTRIES_MAX is ignored.
     */
    public static List<ShopEntry> readEntries(CompoundTag tag) {
        List<ShopEntry> out = new ArrayList<>();
        // 10 = compound tags
        for (Tag entryTag : tag.m_128437_("Entries", 10)) {
            if (out.size() < ENTRIES_MAX) {
                out.add(ShopEntry.load((CompoundTag) entryTag));
            }
        }
        return out;
    }

    @Override
    public CompoundTag m_5995_() {
        // Adding the full settings to the update tag lets chunk loading and update packets carry
        // the name, message and entries to the client.
        CompoundTag tag = super.m_5995_();
        m_183515_(tag);
        return tag;
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from this entity's update tag, so it carries the same settings as
        // m_5995_.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Nullable
    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
