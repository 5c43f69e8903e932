// Stand-in for Minecraft's DamageType: a damage kind and its English death message.
package net.minecraft.world.damagesource;

/**
 * Minecraft's DamageType holds no message text; its death messages are translated from msgId.
 */
public record DamageType(String msgId, String deathMessage) {
}
