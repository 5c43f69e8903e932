// Stand-in for Minecraft's ItemEntity: a dropped stack lying in a level.
package net.minecraft.world.entity.item;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        this.item = item;
        setPos(x, y, z);
        // Uses ThreadLocalRandom where Minecraft draws from the level's random.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        setDeltaMovement(new Vec3(random.nextDouble() * 0.2D - 0.1D, 0.2D, random.nextDouble() * 0.2D - 0.1D));
    }

    public ItemStack getItem() {
        return this.item;
    }
}
