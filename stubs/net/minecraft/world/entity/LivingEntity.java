// Stand-in for Minecraft's LivingEntity: health, hurt and death (through Forge's events), and the two hands.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private float health = getMaxHealth();

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public boolean m_21224_() {
        return health <= 0.0F;
    }

    /** No elytra here: nobody glides. */
    public boolean m_21255_() {
        return false;
    }

    public abstract ItemStack m_21120_(InteractionHand hand);

    public abstract void m_21008_(InteractionHand hand, ItemStack stack);

    public abstract HumanoidArm m_5737_();

    public ItemStack m_21205_() {
        return m_21120_(InteractionHand.MAIN_HAND);
    }

    public ItemStack m_21206_() {
        return m_21120_(InteractionHand.OFF_HAND);
    }

    /** Forge's hurt event may cancel or change the damage; a living entity left with no health dies. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // There is no armour, absorption or hurt cooldown here: the event's amount comes straight
        // off health, unlike Minecraft.
        if (m_20147_() || m_21224_()) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0) return false;
        m_21153_(health - hurt.getAmount());
        if (m_21224_()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        // Only Forge's event is posted, while Minecraft also handles drops and the death pose.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source));
    }
}
