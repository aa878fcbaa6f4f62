// Stand-in for Minecraft's Entity: an id, a level, a position and rotation, motion, riding and a few flags.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final UUID uuid;
    private Level level;
    private Vec3 position = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    public float f_19789_;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean invulnerable;
    private boolean removed;
    @Nullable
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public abstract Component m_7755_();

    /**
     * Returns the bare name, unlike Minecraft, which also applies team formatting and a hover
     * event.
     */
    public Component m_5446_() {
        return m_7755_();
    }

    public Level m_9236_() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void m_146884_(Vec3 pos) {
        position = pos;
    }

    public void m_6027_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    public void m_20219_(Vec3 pos) {
        m_146884_(pos);
    }

    /** Moves the entity and turns it; the pitch is kept between straight down and straight up. */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.yRot = yRot;
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    public double m_20275_(double x, double y, double z) {
        double dx = position.f_82479_ - x;
        double dy = position.f_82480_ - y;
        double dz = position.f_82481_ - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public void m_20256_(Vec3 motion) {
        deltaMovement = motion;
    }

    public EntityDimensions m_6972_(Pose pose) {
        return new EntityDimensions(0.6F, pose == Pose.CROUCHING ? 1.5F : 1.8F);
    }

    public AABB getBoundingBox() {
        return m_6972_(shiftKeyDown ? Pose.CROUCHING : Pose.STANDING)
                .m_20384_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void m_20260_(boolean down) {
        shiftKeyDown = down;
    }

    /**
     * Nothing in this class sets sprinting or swimming, so both stay false here, unlike Minecraft,
     * where they follow the entity's shared flags.
     */
    public boolean m_20142_() {
        return sprinting;
    }

    public boolean m_6069_() {
        return swimming;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_20147_() {
        return invulnerable;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean m_213877_() {
        return removed;
    }

    /** The entity leaves its level for good: it died, or its player logged out. */
    public void remove() {
        removed = true;
        m_8127_();
        new ArrayList<>(passengers).forEach(Entity::m_8127_);
    }

    protected int getPermissionLevel() {
        return 0;
    }

    public boolean m_20310_(int level) {
        return getPermissionLevel() >= level;
    }

    /**
     * Every entity gets a player's eye heights here, while Minecraft works out other entities' eye
     * height from their pose and size.
     */
    public Vec3 getEyePosition() {
        return position.m_82520_(0, shiftKeyDown ? 1.27 : 1.62, 0);
    }

    /** The unit vector the entity looks along, from its yaw and pitch. */
    public Vec3 getViewVector() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * The first block (any but air) along the view from the eyes within {@code reach}, walking the blocks the ray
     * crosses one by one; a miss at the end of the reach otherwise. There are no fluids here to stop at.
     */
    public HitResult m_19907_(double reach, float partialTicks, boolean fluids) {
        // Each non-air block counts as a full cube here, and partialTicks and fluids are ignored,
        // unlike Minecraft, which clips against each block's own shape and, when asked, against
        // fluids.
        Vec3 from = getEyePosition();
        Vec3 dir = getViewVector();
        double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] d = {dir.f_82479_, dir.f_82480_, dir.f_82481_};
        int[] cell = new int[3];
        int[] step = new int[3];
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int a = 0; a < 3; a++) {
            cell[a] = (int) Math.floor(start[a]);
            step[a] = d[a] > 0 ? 1 : -1;
            delta[a] = d[a] == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(d[a]);
            next[a] = d[a] == 0 ? Double.POSITIVE_INFINITY
                    : (d[a] > 0 ? cell[a] + 1 - start[a] : start[a] - cell[a]) * delta[a];
        }
        Direction[][] faces = {{Direction.EAST, Direction.WEST}, {Direction.UP, Direction.DOWN},
                {Direction.SOUTH, Direction.NORTH}};
        Direction face = Direction.UP;
        double t = 0;
        while (t <= reach) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            if (!level.m_8055_(pos).m_60795_())
                return new BlockHitResult(from.m_82520_(d[0] * t, d[1] * t, d[2] * t), face, pos, t == 0);
            int a = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[a];
            next[a] += delta[a];
            cell[a] += step[a];
            face = faces[a][step[a] > 0 ? 1 : 0];
        }
        Vec3 end = from.m_82520_(d[0] * reach, d[1] * reach, d[2] * reach);
        return BlockHitResult.miss(end, face, BlockPos.m_274446_(end));
    }

    public DamageSources m_269291_() {
        return level.m_269111_();
    }

    /** Returns whether the entity was hurt; a plain entity takes no damage. */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public void m_213846_(Component message) {
    }

    public void m_8127_() {
        if (vehicle == null) return;
        vehicle.passengers.remove(this);
        vehicle = null;
    }

    public List<Entity> m_20197_() {
        return List.copyOf(passengers);
    }
}
