// Stand-in for Minecraft's Containers: drops a stack that scatters with a random motion.
package net.minecraft.world;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class Containers {
    private Containers() {
    }

    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // The whole stack drops as one entity at the exact point; vanilla splits it into random
        // smaller stacks.
        ItemEntity entity = new ItemEntity(level, x, y, z, stack);
        entity.setDeltaMovement(new Vec3(random.nextGaussian() * 0.05D, random.nextGaussian() * 0.05D + 0.2D, random.nextGaussian() * 0.05D));
        level.addFreshEntity(entity);
    }
}
