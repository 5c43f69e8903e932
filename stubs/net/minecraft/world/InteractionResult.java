// Stand-in for Minecraft's InteractionResult: whether a click was handled.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, FAIL, PASS
}
