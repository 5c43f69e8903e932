// Stand-in for Minecraft's ArmorStand; it implements the mod's mixin accessor as Mixin would in a real server.
package net.minecraft.world.entity.decoration;

import dev.dravodor.mixin.ArmorStandAccessor;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity implements ArmorStandAccessor {
    private int disabledSlots;
    private boolean small;
    private boolean noBasePlate;

    public ArmorStand(Level level, double x, double y, double z) {
        super(EntityType.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    private void setSmall(boolean small) {
        // Only stores the flag, whereas in Minecraft it is synced to clients and shrinks the
        // stand's hitbox.
        this.small = small;
    }

    public boolean isSmall() {
        return this.small;
    }

    public int getDisabledSlots() {
        return this.disabledSlots;
    }

    public void setNoBasePlate(boolean noBasePlate) {
        this.noBasePlate = noBasePlate;
    }

    @Override
    public void dravodor$setSmall(boolean small) {
        setSmall(small);
    }

    @Override
    public void dravodor$setDisabledSlots(int disabledSlots) {
        this.disabledSlots = disabledSlots;
    }
}
