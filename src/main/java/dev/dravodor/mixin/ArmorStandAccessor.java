/*
 * Mixin accessor that exposes ArmorStand's setSmall method and a setter for its disabledSlots
 * field under dravodor$ names.
 */
package dev.dravodor.mixin;

import net.minecraft.world.entity.decoration.ArmorStand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ArmorStand.class)
public interface ArmorStandAccessor {
    @Invoker("setSmall")
    void dravodor$setSmall(boolean small);

    @Accessor("disabledSlots")
    void dravodor$setDisabledSlots(int disabledSlots);
}
