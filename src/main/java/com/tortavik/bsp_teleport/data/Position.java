package com.tortavik.bsp_teleport.data;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.api.Destination;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A location on one of the shared servers, tagged with the server it is on.
 */
public record Position(String server, String world, double x, double y, double z, float yaw, float pitch) {

    /**
     * Stamped with this server's name, so the position is local when read back here.
     */
    public static Position of(ServerPlayer player) {
        return new Position(
                TeleportConfig.serverName(),
                player.m_9236_().m_46472_().m_135782_().toString(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_());
    }

    /**
     * Whether this position is on this server. Always true in single player,
     * where there is nowhere else for it to be.
     */
    public boolean isLocal() {
        // In single player the stored server name is never compared, so any name counts as local.
        return TeleportConfig.singlePlayer() || server.equals(TeleportConfig.serverName());
    }

    /** The block containing this position */
    public BlockPos blockPos() {
        return BlockPos.m_274561_(x, y, z);
    }

    /** The dimension this lives in, or null if it isn't one we can move a player into */
    @Nullable
    public ServerLevel level(MinecraftServer server) {
        // A position on another server has no dimension here; this returns null rather than a
        // level on this server.
        if (!isLocal()) return null;

        ResourceLocation id = ResourceLocation.m_135820_(world);
        // A world string that yields no id gives null instead of an error.
        if (id == null) return null;

        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    /** The same spot as a {@link Destination}; the server is left blank when it is this one */
    public Destination toDestination(String message) {
        return new Destination(isLocal() ? "" : server, world, x, y, z, yaw, pitch, message);
    }

    /** "120, 64, -45 (minecraft:overworld)" — block coordinates, no false precision */
    public String describe() {
        // Math.floor rounds toward negative infinity, so -45.3 becomes -46, the block actually
        // occupied. A plain int cast would give -45.
        String where = (int) Math.floor(x) + ", " + (int) Math.floor(y) + ", " + (int) Math.floor(z);
        return isLocal() ? where + " (" + world + ")" : where + " (" + world + " on " + server + ")";
    }

    public String serialize() {
        // parse splits on ";", so server and world names must not contain it or the fields shift.
        // Example: "lobby;minecraft:overworld;120.5;64.0;-45.3;90.0;0.0".
        return String.join(";", server, world,
                Double.toString(x), Double.toString(y), Double.toString(z),
                Float.toString(yaw), Float.toString(pitch));
    }

    /**
     * Reverses {@link #serialize}.
     */
    public static Position parse(String text) {
        // The limit of 7 leaves any further ";" inside the pitch field. Fewer than seven parts is
        // rejected here. Bad numbers throw NumberFormatException, which is also an
        // IllegalArgumentException.
        String[] p = text.split(";", 7);
        if (p.length < 7) throw new IllegalArgumentException("Not a position: " + text);
        return new Position(
                p[0], p[1],
                Double.parseDouble(p[2]), Double.parseDouble(p[3]), Double.parseDouble(p[4]),
                Float.parseFloat(p[5]), Float.parseFloat(p[6]));
    }

    /** A destination as a position; a blank server means this one */
    public static Position fromDestination(Destination d) {
        return new Position(
                d.server().isEmpty() ? TeleportConfig.serverName() : d.server(),
                d.world(), d.x(), d.y(), d.z(),
                // Without a facing, the rotation defaults to zero
                d.hasFacing() ? d.yaw() : 0f, d.hasFacing() ? d.pitch() : 0f);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Server", server);
        tag.m_128359_("World", world);
        tag.m_128347_("X", x);
        tag.m_128347_("Y", y);
        tag.m_128347_("Z", z);
        tag.m_128350_("Yaw", yaw);
        tag.m_128350_("Pitch", pitch);
        return tag;
    }

    /**
     * These keys must match save() exactly, and Home reads them from its own flat tag.
     */
    public static Position load(CompoundTag tag) {
        return new Position(
                tag.m_128461_("Server"), tag.m_128461_("World"),
                tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"),
                tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
    }
}
