// Stand-in for Minecraft's player Inventory: 36 main slots, armor 36-39 (feet to head), offhand 40, a selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    private int selected;

    public Inventory() {
        super(41);
    }

    public static int getSelectionSize() {
        return 9;
    }

    public int getSelectedSlot() {
        return this.selected;
    }

    public void setSelectedSlot(int slot) {
        this.selected = slot;
    }

    // As vanilla: fills matching stacks first (selected slot, offhand, then the main slots), then empty main slots; true when all went in.
    public boolean add(ItemStack stack) {
        int[] mergeOrder = new int[INVENTORY_SIZE + 2];
        mergeOrder[0] = this.selected;
        mergeOrder[1] = SLOT_OFFHAND;
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            mergeOrder[slot + 2] = slot;
        }
        for (int slot : mergeOrder) {
            ItemStack existing = getItem(slot);
            if (!stack.isEmpty() && !existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) {
                int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                if (moved > 0) {
                    existing.grow(moved);
                    stack.shrink(moved);
                    setItem(slot, existing);
                }
            }
        }
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            if (getItem(slot).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                ItemStack placed = stack.copy();
                placed.setCount(moved);
                setItem(slot, placed);
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }
}
