// Stand-in for Minecraft's EntityType: the id of a kind of entity, and the kinds the mod and the host make.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Equal by id here; real EntityType compares by identity.
 */
public record EntityType<T extends Entity>(String id) {
    public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>("minecraft:armor_stand");
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = new EntityType<>("minecraft:text_display");
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("minecraft:item");
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = new EntityType<>("minecraft:experience_orb");
    public static final EntityType<ServerPlayer> PLAYER = new EntityType<>("minecraft:player");

    @Override
    public String toString() {
        return this.id;
    }
}
