// Stand-in for Minecraft's EntityType: the id of a kind of entity.
package net.minecraft.world.entity;

public record EntityType<T extends Entity>(String id) {
    @Override
    public String toString() {
        return this.id;
    }
}
