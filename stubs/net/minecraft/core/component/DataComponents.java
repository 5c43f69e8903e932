// Stand-in for Minecraft's DataComponents: the item data kinds the mod sets.
package net.minecraft.core.component;

import net.minecraft.world.item.component.ResolvableProfile;

public final class DataComponents {
    public static final DataComponentType<ResolvableProfile> PROFILE = new DataComponentType<>("minecraft:profile");

    private DataComponents() {
    }
}
