/*
 * Reorders kept items so stacks matching the player's current armor, main hand or offhand come
 * first, in the order the "grave-item-order" tokens list them, followed by every other stack in
 * its original order. Every returned stack is a copy, and unknown tokens are ignored.
 */
package dev.dravodor.grave;

import dev.dravodor.runtime.DravoDorRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class InventoryOrderer {

    private InventoryOrderer() {
    }

    public static List<ItemStack> reorder(
        final DravoDorRuntime runtime,
        final ServerPlayer player,
        final List<ItemStack> keptItems
    ) {
        // All inputs start in remaining; matches move from there into ordered, so each kept stack
        // appears exactly once in the result.
        final List<ItemStack> remaining = new ArrayList<>(keptItems.stream().map(ItemStack::copy).toList());
        final List<ItemStack> ordered = new ArrayList<>(keptItems.size());

        for (final String token : runtime.config().getStringList("grave-item-order")) {
            switch (token) {
                // Armor targets are checked head, chest, legs, feet, in that order.
                case "ARMOR" -> consumeIfPresent(
                    ordered,
                    remaining,
                    player.getItemBySlot(EquipmentSlot.HEAD),
                    player.getItemBySlot(EquipmentSlot.CHEST),
                    player.getItemBySlot(EquipmentSlot.LEGS),
                    player.getItemBySlot(EquipmentSlot.FEET)
                );
                case "HAND" -> consumeIfPresent(ordered, remaining, player.getMainHandItem());
                case "OFFHAND" -> consumeIfPresent(ordered, remaining, player.getOffhandItem());
                default -> {
                }
            }
        }

        ordered.addAll(remaining);
        return ordered;
    }

    /**
     * For each non-empty target, the first remaining stack with the same item, components and
     * count is moved; a target consumes at most one stack, so a repeated token moves only a
     * further identical stack if one is left.
     */
    private static void consumeIfPresent(
        final List<ItemStack> ordered,
        final List<ItemStack> remaining,
        final ItemStack... targets
    ) {
        for (final ItemStack target : targets) {
            if (target == null || target.isEmpty()) {
                continue;
            }
            for (int index = 0; index < remaining.size(); index++) {
                final ItemStack candidate = remaining.get(index);
                if (ItemStack.isSameItemSameComponents(candidate, target) && candidate.getCount() == target.getCount()) {
                    ordered.add(candidate);
                    remaining.remove(index);
                    break;
                }
            }
        }
    }
}
