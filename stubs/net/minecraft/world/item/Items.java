// Stand-in for Minecraft's Items: a small list of vanilla items, found by id.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class Items {
    private static final Map<Identifier, Item> BY_ID = new LinkedHashMap<>();

    public static final Item AIR = register("air", 64);
    public static final Item PLAYER_HEAD = register("player_head", 64);

    static {
        // Only these ids exist, far fewer than Minecraft registers.
        for (String id : new String[] {"dirt", "stone", "cobblestone", "torch", "bread", "diamond", "iron_ingot", "gold_ingot",
                "emerald", "arrow", "oak_log", "oak_planks", "apple", "cooked_beef", "coal", "stick", "glass"}) {
            register(id, 64);
        }
        for (String id : new String[] {"ender_pearl", "snowball", "egg"}) {
            register(id, 16);
        }
        for (String id : new String[] {"totem_of_undying", "bow", "crossbow", "diamond_sword", "iron_sword", "diamond_pickaxe",
                "iron_pickaxe", "diamond_axe", "iron_helmet", "iron_chestplate", "iron_leggings", "iron_boots", "diamond_helmet",
                "diamond_chestplate", "diamond_leggings", "diamond_boots", "shield", "elytra", "water_bucket"}) {
            register(id, 1);
        }
    }

    private Items() {
    }

    private static Item register(String path, int maxStackSize) {
        Item item = new Item(path, maxStackSize);
        BY_ID.put(Identifier.withDefaultNamespace(path), item);
        return item;
    }

    /**
     * An unknown id throws here, whereas Minecraft's item registry lookup falls back to air.
     */
    public static Item byId(String id) {
        Item item = BY_ID.get(Identifier.parse(id));
        if (item == null) {
            throw new IllegalArgumentException("Unknown item '" + id + "'");
        }
        return item;
    }
}
