// Stand-in for Minecraft's LivingEntity: health, equipment and rotation, and dying through Fabric's death events.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health = 20.0F;
    private float yBodyRot;
    private float yHeadRot;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setHealth(float health) {
        // Not clamped here; vanilla's setHealth keeps the value between 0 and max health.
        this.health = health;
    }

    public boolean isDeadOrDying() {
        return this.health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return this.equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        this.equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    // Fatal or not, as vanilla's hurtServer: at zero health Fabric's ALLOW_DEATH decides, and a refused death leaves 1 health.
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isDeadOrDying()) {
            return false;
        }
        // Damage comes straight off health, with no armor, effects or invulnerability check as in
        // vanilla.
        this.health = Math.max(0.0F, this.health - amount);
        if (isDeadOrDying()) {
            if (!ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
                this.health = 1.0F;
                return true;
            }
            die(source);
        }
        return true;
    }

    public void die(DamageSource source) {
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }
}
