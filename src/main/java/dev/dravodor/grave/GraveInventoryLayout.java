/*
 * Maps between player inventory slots and grave display slots. Display slot 0 always holds the
 * main-hand item, and the other inventory slots shift to make room for it. requiredRows uses this
 * mapping to size a nine-column view. legacyLayout gives inventory slots to a flat list of items
 * by walking display slots from 1.
 */
package dev.dravodor.grave;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class GraveInventoryLayout {

    public static final int MAIN_HAND_SLOT = 0;
    public static final int MAX_DISPLAY_SLOT = 40;

    private GraveInventoryLayout() {
    }

    public static int sanitizeSelectedHotbarSlot(int selectedHotbarSlot) {
        if (selectedHotbarSlot < 0 || selectedHotbarSlot >= Inventory.getSelectionSize()) {
            return 0;
        }
        return selectedHotbarSlot;
    }

    /**
     * Example with selected slot 3: inventory 3 goes to display 0, inventories 0 to 2 go to 1 to
     * 3, and slot 4 and above keep their number. Slots outside 0 to 40 give -1.
     */
    public static int displaySlotForInventorySlot(int inventorySlot, int selectedHotbarSlot) {
        int sanitizedSelectedSlot = sanitizeSelectedHotbarSlot(selectedHotbarSlot);
        if (inventorySlot < 0 || inventorySlot > MAX_DISPLAY_SLOT) {
            return -1;
        }

        if (inventorySlot == sanitizedSelectedSlot) {
            return MAIN_HAND_SLOT;
        }

        return inventorySlot < sanitizedSelectedSlot ? inventorySlot + 1 : inventorySlot;
    }

    /**
     * Reverses the mapping for display slots 1 to 40; display 0 is the main hand and gives -1.
     * With selected slot 3, displays 1 to 3 give inventories 0 to 2 and display 4 gives 4.
     */
    public static int inventorySlotForDisplaySlot(int displaySlot, int selectedHotbarSlot) {
        int sanitizedSelectedSlot = sanitizeSelectedHotbarSlot(selectedHotbarSlot);
        if (displaySlot <= MAIN_HAND_SLOT || displaySlot > MAX_DISPLAY_SLOT) {
            return -1;
        }

        return displaySlot <= sanitizedSelectedSlot ? displaySlot - 1 : displaySlot;
    }

    public static int requiredRows(Grave grave) {
        // Starts at -1 when there is no main-hand item, so a grave with nothing in it counts 0
        // used slots and still gets one row.
        int highestSlot = grave.mainHandItem() == null || grave.mainHandItem().isEmpty() ? -1 : MAIN_HAND_SLOT;
        for (GraveStoredItem storedItem : grave.copyStoredItems()) {
            highestSlot = Math.max(highestSlot, displaySlotForInventorySlot(storedItem.inventorySlot(), grave.selectedHotbarSlot()));
        }

        int usedSlots = highestSlot + 1;
        // Rounds up: a highest display slot of 9 means 10 used slots and 2 rows.
        int rows = usedSlots / 9;
        if (usedSlots % 9 != 0) {
            rows++;
        }
        return Math.max(rows, 1);
    }

    /**
     * Empty entries are skipped without using up a display slot, and items past display slot 40
     * are dropped.
     */
    public static List<GraveStoredItem> legacyLayout(int selectedHotbarSlot, List<ItemStack> legacyItems) {
        int sanitizedSelectedSlot = sanitizeSelectedHotbarSlot(selectedHotbarSlot);
        int displaySlot = 1;
        List<GraveStoredItem> converted = new ArrayList<>();
        for (ItemStack item : legacyItems) {
            if (item == null || item.isEmpty()) {
                continue;
            }

            if (displaySlot > MAX_DISPLAY_SLOT) {
                break;
            }

            int inventorySlot = inventorySlotForDisplaySlot(displaySlot, sanitizedSelectedSlot);
            if (inventorySlot >= 0) {
                converted.add(new GraveStoredItem(inventorySlot, item));
            }
            displaySlot++;
        }
        return converted;
    }
}
