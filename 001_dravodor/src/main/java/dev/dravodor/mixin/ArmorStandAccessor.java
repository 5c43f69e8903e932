/*
 * Mixin applies this interface to class_1531, so casting an instance to it exposes method_6922 as
 * an invoker and field_7118 as a setter.
 */
package dev.dravodor.mixin;

import net.minecraft.class_1531;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1531.class)
public interface ArmorStandAccessor {
  @Invoker("method_6922")
  void dravodor$setSmall(boolean value);

  @Accessor("field_7118")
  void dravodor$setDisabledSlots(int value);
}
