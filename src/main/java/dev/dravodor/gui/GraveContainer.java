/*
 * Chest-style container mirroring a grave: slot 0 holds the main-hand item, and the other slots
 * hold stored items placed through GraveInventoryLayout from each item's inventory slot and the
 * grave's selected hotbar slot. After construction, every change rewrites the grave's main-hand
 * item and stored list from the whole container, touches the registry and refreshes the hologram.
 */
package dev.dravodor.gui;

import dev.dravodor.grave.Grave;
import dev.dravodor.grave.GraveInventoryLayout;
import dev.dravodor.grave.GraveStoredItem;
import dev.dravodor.runtime.DravoDorRuntime;
import dev.dravodor.visual.GraveVisualManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public final class GraveContainer extends SimpleContainer {

    public static final int MAIN_HAND_SLOT = 0;

    private final DravoDorRuntime runtime;
    private final Grave grave;
    /**
     * Stays true while the constructor fills slots, because SimpleContainer.setItem calls
     * setChanged and a sync then would overwrite the grave with a half-filled list.
     */
    private boolean initializing = true;

    public GraveContainer(final DravoDorRuntime runtime, final Grave grave, final int slotCount) {
        super(slotCount);
        this.runtime = runtime;
        this.grave = grave;
        setItem(MAIN_HAND_SLOT, grave.copyMainHandItem());
        for (final GraveStoredItem item : grave.copyStoredItems()) {
            final int displaySlot = GraveInventoryLayout.displaySlotForInventorySlot(item.inventorySlot(), grave.selectedHotbarSlot());
            // Slot 0 is reserved for the main hand, so items mapping there or below are skipped;
            // the first item mapping past the container ends the loop.
            if (displaySlot <= MAIN_HAND_SLOT) {
                continue;
            }
            if (displaySlot >= slotCount) {
                break;
            }
            setItem(displaySlot, item.copyStack());
        }
        this.initializing = false;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        if (this.initializing) {
            return;
        }
        syncBack();
    }

    /**
     * Returns at once for a removed grave so a closing menu cannot write items back into it; empty
     * slots and slots with no inventory mapping are left out of the rebuilt list.
     */
    public void syncBack() {
        if (this.grave.removed()) {
            return;
        }

        this.grave.replaceMainHandItem(getItem(MAIN_HAND_SLOT).copy());

        final List<GraveStoredItem> synced = new ArrayList<>(Math.max(0, getContainerSize() - 1));
        for (int displaySlot = 1; displaySlot < getContainerSize(); displaySlot++) {
            final ItemStack stack = getItem(displaySlot).copy();
            if (stack.isEmpty()) {
                continue;
            }
            final int inventorySlot = GraveInventoryLayout.inventorySlotForDisplaySlot(displaySlot, this.grave.selectedHotbarSlot());
            if (inventorySlot < 0) {
                continue;
            }
            synced.add(new GraveStoredItem(inventorySlot, stack));
        }
        this.grave.replaceStoredItems(synced);

        this.runtime.graveRegistry().touch(this.grave);
        GraveVisualManager.get().refreshHologram(this.runtime, this.grave);
    }
}
