// Stand-in for Minecraft's Item: an item kind with its id, stack size and English name.
package net.minecraft.world.item;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Item {
    private final Holder.Reference<Item> holder;
    private final int maxStackSize;

    public Item(String path, int maxStackSize) {
        this.holder = new Holder.Reference<>(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path)), this);
        this.maxStackSize = maxStackSize;
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        return this.holder;
    }

    public int getDefaultMaxStackSize() {
        return this.maxStackSize;
    }

    public String getName() {
        // Returns a plain String built from the id path, not vanilla's translatable Component;
        // totem_of_undying gives Totem of Undying.
        return Arrays.stream(this.holder.key().identifier().getPath().split("_"))
                .map(word -> word.equals("of") ? word : word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1))
                .collect(Collectors.joining(" "));
    }

    @Override
    public String toString() {
        return this.holder.key().identifier().toString();
    }
}
