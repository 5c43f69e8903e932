// Stand-in for Minecraft's RegistryOps: dynamic ops that also carry the registries.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    private RegistryOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        // Drops the registries, which the game's RegistryOps keeps for lookups.
        return new RegistryOps<>(delegate);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, T input) {
        return this.delegate.convertTo(outOps, input);
    }
}
