/*
 * Mixin applies this interface to class_8113.class_8123, so a cast instance can read and write its
 * byte flags through method_48917 and method_48912.
 */
package dev.dravodor.mixin;

import net.minecraft.class_8113;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_8113.class_8123.class)
public interface TextDisplayAccessor {
  @Invoker("method_48917")
  byte dravodor$getFlags();

  @Invoker("method_48912")
  void dravodor$setFlags(byte flags);
}
