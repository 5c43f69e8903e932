/*
 * Holds one grave's contents in a fixed-size container for display. Slot 0 holds the grave's
 * main-hand stack, and the other slots hold stored items placed through GraveInventoryLayout using
 * the grave's selected hotbar slot. After construction, every method_5431 call runs syncBack,
 * which rebuilds the grave's stored list from the non-empty display slots, touches the registry
 * and refreshes the hologram.
 */
package dev.dravodor.gui;

import dev.dravodor.grave.Grave;
import dev.dravodor.grave.GraveInventoryLayout;
import dev.dravodor.grave.GraveStoredItem;
import dev.dravodor.runtime.DravoDorRuntime;
import dev.dravodor.visual.GraveVisualManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1277;
import net.minecraft.class_1799;

public final class GraveContainer extends class_1277 {
  public static final int MAIN_HAND_SLOT = 0;
  private final DravoDorRuntime runtime;
  private final Grave grave;
  /**
   * True only while the constructor fills slots, so any method_5431 call made during filling does
   * not sync a half-filled container back into the grave.
   */
  private boolean initializing = true;

  public GraveContainer(DravoDorRuntime runtime, Grave grave, int size) {
    super(size);
    this.runtime = runtime;
    this.grave = grave;
    method_5447(MAIN_HAND_SLOT, grave.copyMainHandItem());
    for (GraveStoredItem storedItem : grave.copyStoredItems()) {
      int containerSlot = GraveInventoryLayout.displaySlotForInventorySlot(
          storedItem.inventorySlot(),
          grave.selectedHotbarSlot());
      if (containerSlot <= MAIN_HAND_SLOT) {
        continue;
      }
      // This break also skips every later stored item, even one that maps to a slot below size.
      if (containerSlot >= size) {
        break;
      }
      method_5447(containerSlot, storedItem.copyStack());
    }
    initializing = false;
  }

  @Override
  public void method_5431() {
    super.method_5431();
    if (initializing) {
      return;
    }
    syncBack();
  }

  public void syncBack() {
    if (grave.removed()) {
      return;
    }
    grave.replaceMainHandItem(method_5438(MAIN_HAND_SLOT).method_7972());
    List<GraveStoredItem> updated = new ArrayList<>(Math.max(0, method_5439() - 1));
    for (int slot = 1; slot < method_5439(); slot++) {
      class_1799 stack = method_5438(slot).method_7972();
      if (stack.method_7960()) {
        continue;
      }
      int inventorySlot = GraveInventoryLayout.inventorySlotForDisplaySlot(slot,
          grave.selectedHotbarSlot());
      // Display slots with no inventory mapping are left out, so their stacks are dropped from the
      // grave.
      if (inventorySlot < 0) {
        continue;
      }
      updated.add(new GraveStoredItem(inventorySlot, stack));
    }
    grave.replaceStoredItems(updated);
    runtime.graveRegistry().touch(grave);
    GraveVisualManager.get().refreshHologram(runtime, grave);
  }
}
