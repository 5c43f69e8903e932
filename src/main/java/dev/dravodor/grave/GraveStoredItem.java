/*
 * Pairs a player-inventory slot index, limited to 0–40, with its own copy of the stack from that
 * slot.
 */
package dev.dravodor.grave;

import net.minecraft.world.item.ItemStack;

public record GraveStoredItem(int inventorySlot, ItemStack stack) {

    public GraveStoredItem {
        if (inventorySlot < 0 || inventorySlot > 40) {
            throw new IllegalArgumentException("Invalid inventory slot: " + inventorySlot);
        }
        // Null becomes EMPTY and other stacks are copied, so later edits to the caller's stack
        // never reach the record.
        stack = stack == null ? ItemStack.EMPTY : stack.copy();
    }

    public GraveStoredItem copy() {
        return new GraveStoredItem(this.inventorySlot, this.stack);
    }

    public ItemStack copyStack() {
        return this.stack.copy();
    }
}
