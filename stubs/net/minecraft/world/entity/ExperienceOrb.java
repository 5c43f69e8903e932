// Stand-in for Minecraft's ExperienceOrb: XP lying in a level, split into vanilla's orb sizes.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private static final int[] SIZES = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3, 1};

    private final int value;

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(EntityType.EXPERIENCE_ORB, level);
        this.value = value;
        setPos(x, y, z);
    }

    public static void award(ServerLevel level, Vec3 position, int amount) {
        while (amount > 0) {
            int value = amount;
            for (int size : SIZES) {
                if (amount >= size) {
                    value = size;
                    break;
                }
            }
            amount -= value;
            // Always spawns a new orb, while vanilla first tries to merge the value into a nearby
            // existing orb.
            level.addFreshEntity(new ExperienceOrb(level, position.x, position.y, position.z, value));
        }
    }

    public int getValue() {
        return this.value;
    }
}
