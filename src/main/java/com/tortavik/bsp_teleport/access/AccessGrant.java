package com.tortavik.bsp_teleport.access;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * One player's claim on one target.
 *
 * @param player    the holder
 * @param kind      what kind of target, see {@link Kind}
 * @param target    the target's name
 * @param tier      see {@link Tier}
 * @param expiresMs absolute end time for RENT (System.currentTimeMillis)
 * @param grantedMs when it was granted
 */
public record AccessGrant(
    UUID player, Kind kind, String target, Tier tier,
    long expiresMs, long grantedMs) {

    /** What the grant opens. */
    public enum Kind {
        /** A server. */
        SERVER,
        /** A region. */
        REGION,
        /** A portal. */
        PORTAL,
        /** A warp. */
        WARP
    }

    /** How the grant is held. */
    public enum Tier {
        /** The player's main server; permanent. */
        MAIN,
        /** Permanent. */
        FULL,
        /** A time rental: runs out at {@code expiresMs}. */
        RENT
    }

    /** Whether the grant is currently valid. */
    public boolean active(long now) {
        // Non-RENT tiers never expire. A RENT grant stops being active once now reaches expiresMs.
        return tier != Tier.RENT || expiresMs > now;
    }

    /** Remaining rental time; {@link Long#MAX_VALUE} for permanent tiers. */
    public long remainingMs(long now) {
        // Clamped at 0 so an expired rental never reports negative time.
        return tier == Tier.RENT ? Math.max(0, expiresMs - now) : Long.MAX_VALUE;
    }

    /** Human "time left" string ("2d 3h", "23h 15m", "9m"). */
    public static String describeLeft(long remainingMs) {
        // Rounding up makes 1 ms show "1m" and 90_000 ms show "2m". 93_600_000 ms (26h) gives "1d
        // 2h", because minutes are dropped once there are days.
        long totalMin = (remainingMs + 59_999) / 60_000; // round up to the minute
        long days = totalMin / 1440;
        long hours = totalMin % 1440 / 60;
        long mins = totalMin % 60;
        if (days > 0) {
            return days + "d " + hours + "h";
        }
        if (hours > 0) {
            return hours + "h " + mins + "m";
        }
        return mins + "m";
    }

    /** True when this grant is for the same kind+target (target ignoring case). */
    public boolean sameThing(Kind kind, String target) {
        // Kind must match exactly. Only the target name ignores case.
        return this.kind == kind && this.target.equalsIgnoreCase(target);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Player", player);
        tag.m_128359_("Kind", kind.name());
        tag.m_128359_("Target", target);
        tag.m_128359_("Tier", tier.name());
        tag.m_128356_("Expires", expiresMs);
        tag.m_128356_("Granted", grantedMs);
        return tag;
    }

    /**
     * valueOf throws on a Kind or Tier name that is not in the enums, so renaming a constant
     * breaks loading of saved tags.
     */
    public static AccessGrant load(CompoundTag tag) {
        return new AccessGrant(
            tag.m_128342_("Player"),
            Kind.valueOf(tag.m_128461_("Kind")),
            tag.m_128461_("Target"),
            Tier.valueOf(tag.m_128461_("Tier")),
            tag.m_128454_("Expires"),
            tag.m_128454_("Granted"));
    }

    /**
     * Only the end time changes. The tier is kept even when it is not RENT.
     */
    public AccessGrant withExpiry(long newExpiresMs) {
        return new AccessGrant(
            player, kind, target, tier, newExpiresMs, grantedMs);
    }
}
