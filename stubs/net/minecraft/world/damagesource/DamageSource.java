// Stand-in for Minecraft's DamageSource: a vanilla damage type with its English death message.
package net.minecraft.world.damagesource;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    private static final Map<String, String> DEATH_MESSAGES = Map.ofEntries(
            Map.entry("generic", "%s died"),
            Map.entry("generic_kill", "%s was killed"),
            Map.entry("fall", "%s hit the ground too hard"),
            Map.entry("lava", "%s tried to swim in lava"),
            Map.entry("drown", "%s drowned"),
            Map.entry("out_of_world", "%s fell out of the world"),
            Map.entry("in_fire", "%s went up in flames"),
            Map.entry("on_fire", "%s burned to death"),
            Map.entry("in_wall", "%s suffocated in a wall"),
            Map.entry("starve", "%s starved to death"),
            Map.entry("cactus", "%s was pricked to death"),
            Map.entry("magic", "%s was killed by magic"),
            Map.entry("wither", "%s withered away"),
            Map.entry("freeze", "%s froze to death"),
            Map.entry("lightning_bolt", "%s was struck by lightning"),
            Map.entry("explosion", "%s blew up"),
            Map.entry("hot_floor", "%s discovered the floor was lava"),
            Map.entry("fly_into_wall", "%s experienced kinetic energy"));

    private final Holder.Reference<DamageType> type;

    public DamageSource(String typeId) {
        String message = DEATH_MESSAGES.get(typeId);
        if (message == null) {
            throw new IllegalArgumentException("Unknown damage type '" + typeId + "'");
        }
        // The message id is the registry path itself, so out_of_world keeps that id, where
        // vanilla's damage type uses outOfWorld.
        this.type = new Holder.Reference<>(ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(typeId)),
                new DamageType(typeId, message));
    }

    public Holder<DamageType> typeHolder() {
        return this.type;
    }

    public Component getLocalizedDeathMessage(LivingEntity killed) {
        // Always one literal English line with the victim's name; vanilla builds a translatable
        // message and names the attacker or item when there is one.
        return Component.literal(String.format(this.type.value().deathMessage(), killed.getDisplayName().getString()));
    }

    @Override
    public String toString() {
        return "DamageSource (" + this.type.value().msgId() + ")";
    }
}
