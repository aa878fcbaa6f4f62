/*
 * Holds a portal core's settings and door state, saves and loads them as tag data, and sends a
 * synced copy to clients for drawing. On the server, setScan stores the frame shape, opening cells
 * and status, and setSegments stores the door rows. modeOpen, wantsOpen and doorTarget then
 * combine mode, lock and status into how many cells the doors should cover, and stepDoors records
 * each step. On the client, handleUpdateTag reloads the saved fields plus the door rectangles, and
 * visualProgress smooths between the last two steps. Each destination edit swaps in a new
 * immutable list rather than changing the old one.
 */
package com.tortavik.bsp_teleport.block;

import com.tortavik.bsp_teleport.TeleportConfig;
import com.tortavik.bsp_teleport.access.OpenHours;
import com.tortavik.bsp_teleport.data.PortalRow;
import com.tortavik.bsp_teleport.portal.PortalColour;
import com.tortavik.bsp_teleport.portal.PortalDestination;
import com.tortavik.bsp_teleport.portal.PortalShape;
import com.tortavik.bsp_teleport.portal.Portals;
import com.tortavik.bsp_teleport.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Block entity at a portal's core, holding its settings: name, colour, lock, doors,
 * opening mode and the destinations it leads to.
 */
public class PortalCoreBlockEntity extends BlockEntity {
    /** Ticks one door step takes to animate. */
    public static final int STEP_TICKS = 2;
    /** Default name. */
    public static final String DEFAULT_NAME = "Portal";

    /**
     * Used when the Name key is missing on load.
     */
    private String name = DEFAULT_NAME;
    private PortalColour colour = PortalColour.DEFAULT;
    private DoorStyle doorStyle = DoorStyle.BLOCKS;
    private boolean locked;
    /**
     * Saved in every mode, so switching back to MANUAL restores the last manual choice.
     */
    private boolean open = true; // manual mode only
    private Mode mode = Mode.MANUAL;
    private boolean openWhenPowered = true;     // redstone mode: open with a signal, or without
    private OpenHours hours = OpenHours.ALL_DAY; // real clock mode: daily open windows
    /**
     * Compared by inWindow against the level's day time modulo 24000; equal values mean always
     * open.
     */
    private int gameOpenAt, gameCloseAt;        // game clock mode: ticks into the day
    /**
     * Ranges from 0, meaning no door cells and fully open, up to maxProgress, where each row's two
     * halves meet; setSegments pulls it down when rows shrink.
     */
    private int doorProgress;                   // blocks shown closed on each side right now
    private boolean closeWhenDown = true;       // shut while the destination is not ready
    private boolean arriveOnly;
    /**
     * Load also falls back to 5 when the key is missing, and the setter never stores a negative.
     */
    private int cooldownSeconds = 5;
    private int warmupSeconds;
    private boolean playerOwned;
    /** Where this portal jumps to. */
    private List<PortalDestination> destinations = List.of();
    private String arrivalLine = "";
    /**
     * Zero means not yet stamped; markCreated fills it only while it is still zero.
     */
    private long createdMs;
    /**
     * The getter and setter both copy, so callers never hold the stored list itself.
     */
    private List<com.tortavik.bsp_teleport.access.AccessRule> rules = new ArrayList<>();
    /** The row last recorded for this portal; kept in memory only. */
    @Nullable
    private PortalRow lastRow;

    // ---- Server only ----
    private boolean powered;
    /**
     * Not saved; stays empty until setSegments is called, so maxProgress is 0 before that.
     */
    private List<Segment> segments = List.of();

    // ---- Synced: doors and shape ----
    private int doorPrev;
    /**
     * Game time of the last stepDoors; together with doorPrev it drives the interpolation in
     * visualProgress.
     */
    private long doorChangedAt;
    /**
     * Filled only by handleUpdateTag from the Rects list sent in the sync tag.
     */
    private List<int[]> clientRects = List.of(); // [colMin, colMax, rowMin, rowMax]
    private boolean clientAlongX = true;
    private int clientFixed;
    /**
     * Cached bounds, cleared on every update tag so the next getRenderBoundingBox call rebuilds
     * them from fresh rectangles.
     */
    @Nullable
    private AABB renderBox;

    public PortalCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.PORTAL_CORE_ENTITY.get(), pos, state);
    }

    /**
     * Registers with Portals only when f_58857_ is a ServerLevel, so client copies never enter
     * that index.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (this.f_58857_ instanceof ServerLevel) {
            Portals.register(this);
        }
    }

    /**
     * Undoes onLoad under the same ServerLevel check, so the index drops this entity once it goes
     * away.
     */
    @Override
    public void m_7651_() {
        super.m_7651_();
        if (this.f_58857_ instanceof ServerLevel) {
            Portals.forget(this);
        }
    }

    /**
     * Writes every persisted setting under its own key. doorPrev and doorChangedAt are left out
     * here and only travel in the sync tag built by m_5995_.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("Name", this.name);
        tag.m_128359_("Colour", this.colour.m_7912_());
        tag.m_128359_("DoorStyle", this.doorStyle.name());
        tag.m_128379_("Locked", this.locked);
        tag.m_128379_("Open", this.open);
        tag.m_128379_("CloseWhenDown", this.closeWhenDown);
        tag.m_128405_("Cooldown", this.cooldownSeconds);
        tag.m_128405_("Warmup", this.warmupSeconds);
        tag.m_128379_("PlayerOwned", this.playerOwned);
        tag.m_128365_("Destinations", PortalDestination.saveAll(this.destinations));
        tag.m_128379_("ArriveOnly", this.arriveOnly);
        tag.m_128359_("ArrivalLine", this.arrivalLine);
        tag.m_128356_("Created", this.createdMs);
        tag.m_128359_("Rules", com.tortavik.bsp_teleport.access.AccessRule.serializeList(this.rules));
        tag.m_128359_("Mode", this.mode.name());
        tag.m_128379_("OpenWhenPowered", this.openWhenPowered);
        tag.m_128359_("OpenHours", this.hours.encode());
        // OpenAt/CloseAt keep the first window in the older two-number form.
        OpenHours.Window first = this.hours.windows().get(0);
        // The modulo keeps both numbers below 1440; for example, a stored 1500 is written as 60.
        tag.m_128405_("OpenAt", first.open() % 1440);
        tag.m_128405_("CloseAt", first.close() % 1440);
        tag.m_128405_("GameOpenAt", this.gameOpenAt);
        tag.m_128405_("GameCloseAt", this.gameCloseAt);
        tag.m_128405_("DoorProgress", this.doorProgress);
    }

    /**
     * Missing keys fall back to the field defaults: Open, CloseWhenDown and OpenWhenPowered read
     * as true unless stored false, Cooldown as 5, and Name as DEFAULT_NAME.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.name = tag.m_128441_("Name") ? tag.m_128461_("Name") : DEFAULT_NAME;
        this.colour = PortalColour.byName(tag.m_128461_("Colour"));
        try {
            // valueOf throws IllegalArgumentException on an unknown or empty name, which is caught
            // to fall back to BLOCKS.
            this.doorStyle = DoorStyle.valueOf(tag.m_128461_("DoorStyle"));
        } catch (IllegalArgumentException ignored) {
            this.doorStyle = DoorStyle.BLOCKS;
        }
        this.locked = tag.m_128471_("Locked");
        // Only an explicit false closes it, so data without the key loads open.
        this.open = !tag.m_128441_("Open") || tag.m_128471_("Open");
        this.closeWhenDown = !tag.m_128441_("CloseWhenDown") || tag.m_128471_("CloseWhenDown");
        this.cooldownSeconds = tag.m_128441_("Cooldown") ? tag.m_128451_("Cooldown") : 5;
        this.warmupSeconds = tag.m_128451_("Warmup");
        this.playerOwned = tag.m_128471_("PlayerOwned");
        // The list key wins over the older singular Destination key when both are present.
        if (tag.m_128441_("Destinations")) {
            // 10: compound tags
            this.destinations = List.copyOf(PortalDestination.loadAll(tag.m_128437_("Destinations", 10)));
        } else if (tag.m_128441_("Destination")) {
            // Old singular destination: one item in the list.
            PortalDestination old = PortalDestination.load(tag.m_128469_("Destination"));
            // An unset old destination becomes an empty list rather than a list holding an unset
            // entry.
            this.destinations = old.isSet() ? List.of(old) : List.of();
        } else {
            this.destinations = List.of();
        }
        this.arriveOnly = tag.m_128471_("ArriveOnly");
        this.arrivalLine = tag.m_128461_("ArrivalLine");
        this.createdMs = tag.m_128454_("Created");
        this.rules = com.tortavik.bsp_teleport.access.AccessRule.parseList(tag.m_128461_("Rules"));
        try {
            // Same fallback as DoorStyle: an unreadable Mode name loads as MANUAL.
            this.mode = Mode.valueOf(tag.m_128461_("Mode"));
        } catch (IllegalArgumentException ignored) {
            this.mode = Mode.MANUAL;
        }
        this.openWhenPowered = !tag.m_128441_("OpenWhenPowered") || tag.m_128471_("OpenWhenPowered");
        this.hours = readHours(tag);
        this.gameOpenAt = tag.m_128451_("GameOpenAt");
        this.gameCloseAt = tag.m_128451_("GameCloseAt");
        this.doorProgress = tag.m_128451_("DoorProgress");
        // Setting doorPrev equal to doorProgress makes visualProgress report the loaded value at
        // once instead of animating toward it.
        this.doorPrev = this.doorProgress;
    }

    /**
     * Builds the client sync tag by adding doorPrev, doorChangedAt and the door rectangles to the
     * saved fields. Shape keys are added only while a scan result exists and its status says the
     * frame is ok.
     */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = this.m_187482_();
        tag.m_128405_("DoorPrev", this.doorPrev);
        tag.m_128356_("DoorChangedAt", this.doorChangedAt);
        if (this.shape != null && this.status.frameOk()) {
            // AlongX and Fixed let the client place the column and row numbers of each rectangle
            // in the world.
            tag.m_128379_("AlongX", this.shape.axis() == PortalShape.Axis.X);
            tag.m_128405_("Fixed", this.shape.fixed());
            ListTag rects = new ListTag();
            for (int[] r : rects()) {
                rects.add(new IntArrayTag(r));
            }
            tag.m_128365_("Rects", rects);
        }
        return tag;
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * Reuses the load method for the shared fields, then reads the sync-only ones. The order
     * matters: m_142466_ sets doorPrev to doorProgress, and the following line overwrites it with
     * the sent value, which keeps the door animation's starting point.
     */
    @Override
    public void handleUpdateTag(CompoundTag tag) {
        this.m_142466_(tag);
        this.doorPrev = tag.m_128451_("DoorPrev");
        this.doorChangedAt = tag.m_128454_("DoorChangedAt");
        this.clientAlongX = tag.m_128471_("AlongX");
        this.clientFixed = tag.m_128451_("Fixed");
        List<int[]> rects = new ArrayList<>();
        // 11: int array tags
        for (Tag t : tag.m_128437_("Rects", 11)) {
            rects.add(((IntArrayTag) t).m_128648_());
        }
        this.clientRects = rects;
        // Forces getRenderBoundingBox to rebuild from the new rectangles.
        this.renderBox = null;
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet) {
        // A packet without a tag leaves the entity unchanged.
        if (packet.m_131708_() != null) {
            this.handleUpdateTag(packet.m_131708_());
        }
    }

    /** The door segments as (column range, row range) rectangles for the renderer. */
    private List<int[]> rects() {
        List<int[]> out = new ArrayList<>();
        // Without a shape the column is taken from z.
        boolean alongX = this.shape != null && this.shape.axis() == PortalShape.Axis.X;
        for (Segment seg : this.segments) {
            // Columns come from the first and last cell, so cells are expected in column order.
            int minU = alongX ? seg.cells().get(0).m_123341_() : seg.cells().get(0).m_123343_();
            int maxU = alongX ? seg.cells().get(seg.size() - 1).m_123341_() : seg.cells().get(seg.size() - 1).m_123343_();
            // Merge with the previous rectangle when this row spans the same columns right above it.
            int[] last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (last != null && last[0] == minU && last[1] == maxU && last[3] == seg.y() - 1) {
                last[3] = seg.y(); // same column span and contiguous: grow the rectangle upward
                continue;
            }
            out.add(new int[]{minU, maxU, seg.y(), seg.y()});
        }
        return out;
    }

    public List<int[]> clientRects() {
        return this.clientRects;
    }

    public boolean clientAlongX() {
        return this.clientAlongX;
    }

    public int clientFixed() {
        return this.clientFixed;
    }

    /** Smoothly interpolated doors progress for rendering. */
    public double visualProgress(float partialTick) {
        // With no level, or no step still pending, the stored value is exact.
        if (this.f_58857_ == null || this.doorPrev == this.doorProgress) {
            return this.doorProgress;
        }
        // The result is clamped to 0..1, so the move finishes after STEP_TICKS. Example: prev 2,
        // progress 3, changed at tick 100, now 101 with partialTick 0.5 gives frac 0.75, so 2.75
        // is returned.
        double frac = Math.max(0, Math.min(1, (this.f_58857_.m_46467_() - this.doorChangedAt + partialTick)
                / (double) STEP_TICKS));
        return this.doorPrev + (this.doorProgress - this.doorPrev) * frac;
    }

    /**
     * Joins the core block with each door rectangle; the +1.0 on the upper ends covers the last
     * block of each range. Along X, the rectangle spans x columns and y rows at z = clientFixed;
     * otherwise it spans z columns at x = clientFixed.
     */
    public AABB getRenderBoundingBox() {
        if (this.renderBox == null) {
            AABB box = new AABB(this.f_58858_);
            for (int[] r : this.clientRects) {
                AABB rect = this.clientAlongX
                        ? new AABB(r[0], r[2], this.clientFixed, r[1] + 1.0, r[3] + 1.0, this.clientFixed + 1.0)
                        : new AABB(this.clientFixed, r[2], r[0], this.clientFixed + 1.0, r[3] + 1.0, r[1] + 1.0);
                box = box.m_82367_(rect);
            }
            this.renderBox = box;
        }
        return this.renderBox;
    }

    public String name() {
        return this.name;
    }

    public PortalColour colour() {
        return this.colour;
    }

    public DoorStyle doorStyle() {
        return this.doorStyle;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public boolean isOpen() {
        return this.open;
    }

    public boolean closeWhenDown() {
        return this.closeWhenDown;
    }

    public int cooldownSeconds() {
        return this.cooldownSeconds;
    }

    public int warmupSeconds() {
        return this.warmupSeconds;
    }

    public boolean playerOwned() {
        return this.playerOwned;
    }

    /** First (or only) destination - what most code means by "where this goes". */
    public PortalDestination destination() {
        // Returns NONE when the list is empty, so callers get an object rather than an index
        // error.
        return this.destinations.isEmpty() ? PortalDestination.NONE : this.destinations.get(0);
    }

    public List<PortalDestination> destinations() {
        return this.destinations;
    }

    public boolean arriveOnly() {
        return this.arriveOnly;
    }

    public String arrivalLine() {
        return this.arrivalLine;
    }

    public long createdMs() {
        return this.createdMs;
    }

    @Nullable
    public PortalRow lastRow() {
        return this.lastRow;
    }

    public void setLastRow(@Nullable PortalRow row) {
        this.lastRow = row;
    }

    /** The id of this portal's row, built from server name, dimension and position. */
    public String rowId() {
        // Uses an empty dimension string when the entity has no level.
        return PortalRow.idOf(
                com.tortavik.bsp_teleport.TeleportConfig.serverName(),
                this.f_58857_ == null ? "" : this.f_58857_.m_46472_().m_135782_().toString(),
                this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_());
    }

    public void markCreated(long now) {
        if (this.createdMs == 0) {
            this.createdMs = now;
            this.m_6596_();
        }
    }

    public void setDestination(PortalDestination destination) {
        // Passing an unset destination clears the whole list.
        this.destinations = destination.isSet() ? List.of(destination) : List.of();
        this.m_6596_();
    }

    /** Replace the whole list, skipping unset entries. */
    public void setDestinations(List<PortalDestination> destinations) {
        // Order is kept; only unset entries are dropped.
        List<PortalDestination> out = new ArrayList<>();
        for (PortalDestination d : destinations) {
            if (d.isSet()) out.add(d);
        }
        this.destinations = List.copyOf(out);
        this.m_6596_();
    }

    /** Add one to the end of the list. Refuses duplicates and going over the cap. */
    public boolean addDestination(PortalDestination destination, int max) {
        // Unset input and a full list are rejected before the duplicate scan; for example, with
        // max 3 and three entries, it returns false. Duplicates are judged by samePlace, not by
        // equality.
        if (!destination.isSet() || this.destinations.size() >= max) {
            return false;
        }
        for (PortalDestination d : this.destinations) {
            if (d.samePlace(destination)) return false;
        }
        List<PortalDestination> out = new ArrayList<>(this.destinations);
        out.add(destination);
        this.destinations = List.copyOf(out);
        this.m_6596_();
        return true;
    }

    public boolean removeDestination(int index) {
        // An out-of-range index returns false and changes nothing.
        if (index < 0 || index >= this.destinations.size()) return false;
        List<PortalDestination> out = new ArrayList<>(this.destinations);
        out.remove(index);
        this.destinations = List.copyOf(out);
        this.m_6596_();
        return true;
    }

    /** Swap an entry with the one above it. */
    public boolean moveDestinationUp(int index) {
        // Index 0 has nothing above it and returns false. Example: [A,B,C] with index 2 becomes
        // [A,C,B].
        if (index <= 0 || index >= this.destinations.size()) return false;
        List<PortalDestination> out = new ArrayList<>(this.destinations);
        PortalDestination d = out.remove(index);
        out.add(index - 1, d);
        this.destinations = List.copyOf(out);
        this.m_6596_();
        return true;
    }

    public boolean setDestinationLabel(int index, String label) {
        if (index < 0 || index >= this.destinations.size()) return false;
        List<PortalDestination> out = new ArrayList<>(this.destinations);
        out.set(index, out.get(index).withLabel(label));
        this.destinations = List.copyOf(out);
        this.m_6596_();
        return true;
    }

    public void setName(String name) {
        this.name = name;
        this.m_6596_();
    }

    public void setColour(PortalColour colour) {
        this.colour = colour;
        this.m_6596_();
    }

    public void setArriveOnly(boolean arriveOnly) {
        this.arriveOnly = arriveOnly;
        this.m_6596_();
    }

    public void setCloseWhenDown(boolean closeWhenDown) {
        this.closeWhenDown = closeWhenDown;
        this.m_6596_();
    }

    public void setCooldownSeconds(int seconds) {
        // Negative input is stored as 0.
        this.cooldownSeconds = Math.max(0, seconds);
        this.m_6596_();
    }

    /** Longest allowed warmup, in seconds. */
    public static final int MAX_WARMUP = 30;

    public void setWarmupSeconds(int seconds) {
        // Clamped to 0..MAX_WARMUP; for example, 45 becomes 30 and -3 becomes 0.
        this.warmupSeconds = Math.max(0, Math.min(MAX_WARMUP, seconds));
        this.m_6596_();
    }

    public void setArrivalLine(String line) {
        this.arrivalLine = line;
        this.m_6596_();
    }

    /** Where that destination stands right now. */
    public com.tortavik.bsp_teleport.portal.PortalStatus destinationStatus() {
        // Asks Portals on each call, separate from the status field that setScan stores.
        return com.tortavik.bsp_teleport.portal.Portals.destinationStatus(this);
    }

    public List<com.tortavik.bsp_teleport.access.AccessRule> rules() {
        return new ArrayList<>(this.rules);
    }

    public void setRules(List<com.tortavik.bsp_teleport.access.AccessRule> rules) {
        this.rules = new ArrayList<>(rules);
        this.m_6596_();
    }

    public Mode mode() {
        return this.mode;
    }

    public boolean openWhenPowered() {
        return this.openWhenPowered;
    }

    /** The daily windows this portal is open in real clock mode. */
    public OpenHours hours() {
        return this.hours;
    }

    /**
     * Reads the clock. Prefers the OpenHours string; otherwise the older OpenAt/CloseAt
     * pair becomes one window, and equal numbers mean always open.
     */
    private static OpenHours readHours(CompoundTag tag) {
        OpenHours read = tag.m_128441_("OpenHours") ? OpenHours.parse(tag.m_128461_("OpenHours")) : null;
        if (read != null) {
            return read;
        }
        int open = tag.m_128451_("OpenAt");
        int close = tag.m_128451_("CloseAt");
        read = open == close ? null : OpenHours.of(List.of(new OpenHours.Window(open, close)));
        return read == null ? OpenHours.ALL_DAY : read;
    }

    public int gameOpenAt() {
        return this.gameOpenAt;
    }

    public int gameCloseAt() {
        return this.gameCloseAt;
    }

    /** Server-only: whether redstone is feeding this portal right now. Not saved. */
    public boolean powered() {
        return this.powered;
    }

    /**
     * Returns whether the value changed. It is not saved, so m_6596_ is not called.
     */
    public boolean setPowered(boolean powered) {
        boolean changed = this.powered != powered;
        this.powered = powered;
        return changed;
    }

    public void setOpen(boolean open) {
        this.open = open;
        this.m_6596_();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        this.m_6596_();
    }

    public void setDoorStyle(DoorStyle style) {
        this.doorStyle = style;
        this.m_6596_();
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        this.m_6596_();
    }

    public void setRedstone(boolean openWhenPowered) {
        // Switches the mode as well as the polarity.
        this.mode = Mode.REDSTONE;
        this.openWhenPowered = openWhenPowered;
        this.m_6596_();
    }

    /** Switches to real clock mode with these open hours, replacing the old ones. */
    public void setRealClock(OpenHours hours) {
        this.mode = Mode.REAL_CLOCK;
        this.hours = hours;
        this.m_6596_();
    }

    public void setGameClock(int openAt, int closeAt) {
        // Switches to GAME_CLOCK as well as storing both ends.
        this.mode = Mode.GAME_CLOCK;
        this.gameOpenAt = openAt;
        this.gameCloseAt = closeAt;
        this.m_6596_();
    }

    /** Whether the current mode has the portal open, ignoring lock and destination status. */
    public boolean modeOpen() {
        return switch (this.mode) {
            case MANUAL -> this.open;
            // Open when the powered state matches openWhenPowered: powered with true, or unpowered
            // with false.
            case REDSTONE -> this.powered == this.openWhenPowered;
            case REAL_CLOCK -> this.hours.isOpen(OpenHours.now());
            case GAME_CLOCK -> {
                // Day time modulo 24000 gives the tick within the current day; with no level it
                // uses 0.
                int t = this.f_58857_ == null ? 0 : (int) (this.f_58857_.m_46468_() % 24000L);
                yield inWindow(t, this.gameOpenAt, this.gameCloseAt);
            }
        };
    }

    public static java.time.ZoneId zone() {
        return OpenHours.zone();
    }

    /** Open-close, wrapping past the end of the day; equal ends mean always open. */
    public static boolean inWindow(int now, int open, int close) {
        if (open == close) {
            return true;
        }
        return open < close ? now >= open && now < close : now >= open || now < close;
    }

    /** Human description of where this goes. */
    public String describeDestinations() {
        return Portals.summary(this.destinations);
    }

    /** Doors exist once the frame is good and there is somewhere to go. */
    public boolean hasDoors() {
        // Uses the status from the last setScan.
        return this.status.frameOk() && !this.destinations.isEmpty();
    }

    /** Open: unlocked, open by its mode, and the destination ready unless close-when-down is off. */
    public boolean wantsOpen() {
        // Lock and mode are checked first; after that the status must be READY, unless
        // closeWhenDown is off.
        if (this.locked || !this.modeOpen()) {
            return false;
        }
        return this.status == com.tortavik.bsp_teleport.portal.PortalStatus.READY
                || !this.closeWhenDown;
    }

    /**
     * Returns 0, meaning no door cells, both when the doors should be open and when there are no
     * doors; otherwise it returns the fully closed progress.
     */
    public int doorTarget() {
        if (!this.hasDoors() || this.wantsOpen()) {
            return 0;
        }
        return this.maxProgress();
    }

    /** How far the doors need to travel to meet in the middle, for the longest row. */
    public int maxProgress() {
        int max = 0;
        for (Segment seg : this.segments) {
            max = Math.max(max, (seg.size() + 1) / 2);
        }
        return max;
    }

    public int doorProgress() {
        return this.doorProgress;
    }

    /**
     * doorPrev must be copied before doorProgress is overwritten, or the client would have no
     * starting point to interpolate from.
     */
    public void stepDoors(int progress) {
        this.doorPrev = this.doorProgress;
        this.doorProgress = progress;
        this.doorChangedAt = this.f_58857_ == null ? 0 : this.f_58857_.m_46467_();
        this.m_6596_();
        if (this.f_58857_ != null) {
            // Calls m_7260_ with the unchanged state, passing 2.
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
        }
    }

    /** Game time of the last door step; zero if the doors have not moved. */
    public long doorChangedAtOrZero() {
        return this.doorChangedAt;
    }

    public boolean doorsMoving() {
        return this.doorProgress != this.doorTarget();
    }

    public List<Segment> segments() {
        return this.segments;
    }

    /**
     * If the longest row shrinks, progress is clamped, and doorPrev is set to match so no
     * animation runs; for example, progress 3 with a new maximum of 2 becomes 2.
     */
    public void setSegments(List<Segment> segments) {
        this.segments = segments;
        if (this.doorProgress > this.maxProgress()) {
            this.doorProgress = this.maxProgress();
            this.doorPrev = this.doorProgress;
        }
        if (this.f_58857_ != null) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
        }
    }

    /** Whether the doors are fully open and staying open, so the portal may be drawn lit. */
    public boolean lit() {
        // A DOWN destination still counts as lit only when closeWhenDown is off; any other status,
        // or doors not fully open and settled, returns false.
        if (!this.hasDoors() || this.doorProgress != 0 || this.doorTarget() != 0) {
            return false;
        }
        return this.status == com.tortavik.bsp_teleport.portal.PortalStatus.READY
                || (this.status == com.tortavik.bsp_teleport.portal.PortalStatus.DOWN && !this.closeWhenDown);
    }

    /** "open" / "opening" / "closing" / "closed" / "locked", or empty without doors. */
    public String doorWord() {
        if (!this.hasDoors()) {
            return "";
        }
        // The lock check comes first, so a locked portal reads "locked" whatever its doors show.
        // At full progress with a target of 0 it reads "opening", not "closed".
        return this.locked ? "locked"
                : this.doorProgress == 0 && this.doorTarget() == 0 ? "open"
                : this.doorProgress == this.maxProgress() && this.doorTarget() != 0 ? "closed"
                : this.doorTarget() == 0 ? "opening" : "closing";
    }

    /** What the doors are doing and when they decide to. */
    public String describeDoors() {
        String doors = this.doorWord().isEmpty() ? "none" : this.doorWord();
        String modeText = switch (this.mode) {
            case MANUAL -> "manual";
            case REDSTONE -> "redstone, " + (this.openWhenPowered ? "open" : "closed")
                    + " when powered" + (this.powered ? " (powered now)" : "");
            case REAL_CLOCK -> "real clock " + this.hours.describe() + " (" + zone().getId() + ")";
            case GAME_CLOCK -> "game clock " + this.gameOpenAt + " to " + this.gameCloseAt;
        };
        return doors + ", mode " + modeText + ", doors " + this.doorStyle.name().toLowerCase(java.util.Locale.ROOT)
                + (this.closeWhenDown ? ", close when down" : "");
    }

    public static String hhmm(int minute) {
        // Example: 545 becomes "09:05".
        return String.format(java.util.Locale.ROOT, "%02d:%02d", minute / 60, minute % 60);
    }

    /** How the doors are shown: as blocks or rendered. */
    public enum DoorStyle {
        BLOCKS,
        RENDERED
    }

    /** What opens and shuts the portal. */
    public enum Mode {
        MANUAL,       // you open and shut it yourself
        REDSTONE,     // a redstone signal, or the lack of one
        REAL_CLOCK,   // open hours on the real-world clock
        GAME_CLOCK    // between two ticks of the in-game day
    }

    // ---- Server only ----
    @Nullable
    private com.tortavik.bsp_teleport.portal.PortalShape.Result shape;
    private java.util.Set<BlockPos> opening = java.util.Set.of();
    private com.tortavik.bsp_teleport.portal.PortalStatus status =
            com.tortavik.bsp_teleport.portal.PortalStatus.NO_FRAME;

    /** One row of door cells across the opening, at height y; the doors close in from both ends. */
    public record Segment(int y, java.util.List<BlockPos> cells) {
        public int size() {
            return this.cells.size();
        }

        /** Cells covered from the left side of this row for a given door progress. */
        public int leftCells(int progress) {
            return Math.min(progress, (this.size() + 1) / 2);
        }

        public int rightCells(int progress) {
            return Math.min(progress, this.size() / 2);
        }
    }

    /** Stores the latest scan result. Does not mark the block entity as changed. */
    public void setScan(com.tortavik.bsp_teleport.portal.PortalShape.Result shape,
                        java.util.Set<BlockPos> opening,
                        com.tortavik.bsp_teleport.portal.PortalStatus status) {
        this.shape = shape;
        this.opening = opening;
        this.status = status;
    }

    @Nullable
    public com.tortavik.bsp_teleport.portal.PortalShape.Result shape() {
        return this.shape;
    }

    public java.util.Set<BlockPos> opening() {
        return this.opening;
    }

    public com.tortavik.bsp_teleport.portal.PortalStatus status() {
        return this.status;
    }

    /**
     * Non-admins get only an open or closed line based on lit. Admins get the status line coloured
     * green for READY, gold for a good frame that is not ready, and red otherwise, followed by
     * size, destination and door lines.
     */
    public void describe(ServerPlayer player, boolean admin) {
        if (!admin) {
            // Non-admins only hear whether it is open or closed.
            player.m_5661_(
                    Component.m_237110_("message.bsp_teleport.portal." + (this.lit() ? "open" : "closed"), this.name),
                    true);
            return;
        }
        // TOO_BIG fills its message with the configured size and opening limits, falling back to
        // 24 and 300.
        Component line = this.status == com.tortavik.bsp_teleport.portal.PortalStatus.TOO_BIG
                ? Component.m_237110_(this.status.key(),
                TeleportConfig.getOr(TeleportConfig.PORTAL_MAX_SIZE, 24),
                com.tortavik.bsp_teleport.TeleportConfig.getOr(
                        com.tortavik.bsp_teleport.TeleportConfig.PORTAL_MAX_OPENING, 300))
                : Component.m_237115_(this.status.key());
        ChatFormatting colour = this.status == com.tortavik.bsp_teleport.portal.PortalStatus.READY
                ? ChatFormatting.GREEN
                : this.status.frameOk() ? ChatFormatting.GOLD : ChatFormatting.RED;
        player.m_213846_(Component.m_237110_("message.bsp_teleport.portal.info",
                Component.m_237113_(this.name).m_130940_(ChatFormatting.AQUA),
                line.m_6881_().m_130940_(colour)));
        // The size line needs a scan result with a good frame, the same condition used for the
        // sync rectangles.
        if (this.shape != null && this.status.frameOk()) {
            player.m_213846_(Component.m_237110_("message.bsp_teleport.portal.size",
                    this.shape.width(), this.shape.height(), this.opening.size())
                    .m_130940_(ChatFormatting.GRAY));
        }
        player.m_213846_(Component.m_237110_("message.bsp_teleport.portal.destination",
                this.describeDestinations() + (this.arriveOnly ? " (arrive only)" : ""))
                .m_130940_(ChatFormatting.GRAY));
        player.m_213846_(Component.m_237110_("message.bsp_teleport.portal.doors",
                this.describeDoors()).m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Delegates to getUpdatePacket, so both paths send the same packet.
     */
    @Nullable
    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_58483_() {
        return this.getUpdatePacket();
    }
}
