// Stand-in for Minecraft's Level: a dimension and the entities in it (no blocks, chunks or physics).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    /**
     * Always false in this stub, whereas Minecraft's level reports whether it is the client-side
     * copy.
     */
    public boolean isClientSide() {
        return false;
    }

    public boolean addFreshEntity(Entity entity) {
        this.entities.put(entity.getUUID(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        this.entities.remove(entity.getUUID());
    }

    public Entity getEntity(UUID uuid) {
        return this.entities.get(uuid);
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(this.entities.values());
    }

    /**
     * Tests each entity's position as a single point against the box, where Minecraft tests the
     * entity's bounding box for overlap.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB bounds, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : this.entities.values()) {
            if (type.isInstance(entity) && bounds.contains(entity.getX(), entity.getY(), entity.getZ()) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }
}
