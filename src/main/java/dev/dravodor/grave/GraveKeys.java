/*
 * Builds a lookup key "world:x:y:z" from the block containing a location; for example, (10.7, 64,
 * -0.5) in world gives "world:10:64:-1".
 */
package dev.dravodor.grave;

import net.minecraft.core.BlockPos;

public final class GraveKeys {

    private GraveKeys() {}

    public static String blockKey(GraveLocation location) {
        BlockPos pos = BlockPos.containing(location.x(), location.y(), location.z());
        return location.worldName() + ":" + pos.getX() + ":" + pos.getY() + ":" + pos.getZ();
    }
}
