/*
 * Mixin invoker that exposes Display.TextDisplay's getFlags and setFlags, for reading and writing
 * its byte of text flags.
 */
package dev.dravodor.mixin;

import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.TextDisplay.class)
public interface TextDisplayAccessor {
    @Invoker("getFlags")
    byte dravodor$getFlags();

    @Invoker("setFlags")
    void dravodor$setFlags(byte flags);
}
