/*
 * Pairs one inventory slot from 0 to 40 with a stack. The constructor rejects other slots with
 * IllegalArgumentException and stores the method_7972 result, or class_1799.field_8037 for null.
 */
package dev.dravodor.grave;

import net.minecraft.class_1799;

public record GraveStoredItem(int inventorySlot, class_1799 stack) {

    public GraveStoredItem(int inventorySlot, class_1799 stack) {
        if (inventorySlot < 0 || inventorySlot > GraveInventoryLayout.MAX_DISPLAY_SLOT) {
            throw new IllegalArgumentException("Invalid inventory slot: " + inventorySlot);
        }
        stack = stack == null ? class_1799.field_8037 : stack.method_7972();
        this.inventorySlot = inventorySlot;
        this.stack = stack;
    }

    /**
     * Goes back through the constructor, so the slot is checked again and method_7972 runs on the
     * stack again.
     */
    public GraveStoredItem copy() {
        return new GraveStoredItem(this.inventorySlot, this.stack);
    }

    public class_1799 copyStack() {
        return this.stack.method_7972();
    }
}
