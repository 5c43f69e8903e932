// Stand-in for Minecraft's Registry: only its type, which names registry keys.
package net.minecraft.core;

public interface Registry<T> {
}
