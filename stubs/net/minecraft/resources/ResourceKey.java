// Stand-in for Minecraft's ResourceKey: a registry name with an id inside it.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    /**
     * Builds a new key each call; Minecraft interns and reuses equal keys.
     */
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier id) {
        return new ResourceKey<>(registryKey.identifier(), id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(String name) {
        return new ResourceKey<>(Identifier.withDefaultNamespace("root"), Identifier.withDefaultNamespace(name));
    }

    @Override
    public String toString() {
        return "ResourceKey[" + this.registry + " / " + this.identifier + "]";
    }
}
