/*
 * Registers block-use and entity-use callbacks for class_3222 players. Each callback resolves the
 * clicked block position or entity id to a grave through GraveVisualManager and the grave
 * registry, then calls interact. interact refuses players that GraveLogic rejects, grants stored
 * XP, removes an empty grave, performs an instant pickup for field_5808 when allowed, and
 * otherwise opens the grave GUI. Instant pickup returns items to their recorded slots, then puts
 * overflow wherever it fits, and keeps what remains in the grave.
 */
package dev.dravodor.interaction;

import dev.dravodor.DravoDorConstants;
import dev.dravodor.grave.Grave;
import dev.dravodor.grave.GraveInventoryLayout;
import dev.dravodor.grave.GraveKeys;
import dev.dravodor.grave.GraveLocation;
import dev.dravodor.grave.GraveLogic;
import dev.dravodor.grave.GraveRuntimeView;
import dev.dravodor.grave.GraveStoredItem;
import dev.dravodor.gui.GraveGuiService;
import dev.dravodor.gui.GraveMenu;
import dev.dravodor.runtime.DravoDorRuntime;
import dev.dravodor.visual.GraveVisualManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

public final class GraveInteractionService {
  public void register() {
    UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
      if (!(player instanceof class_3222 serverPlayer) || world.method_8608()) {
        return class_1269.field_5811;
      }
      DravoDorRuntime runtime = DravoDorRuntimeManagerAccess.require();
      // Yaw and pitch are fixed at 0, so the key built here varies only with the world and block
      // coordinates.
      String key = GraveKeys.blockKey(new GraveLocation(
          GraveLocation.externalWorldName(serverPlayer.method_51469().method_27983()),
          hitResult.method_17777().method_10263(),
          hitResult.method_17777().method_10264(),
          hitResult.method_17777().method_10260(),
          0.0F,
          0.0F));
      // A miss at any step, whether an unknown block key or a grave id absent from the registry,
      // gives the same field_5811 result as a non-player click.
      return GraveVisualManager.get()
          .findGraveByBlockKey(key)
          .flatMap(runtime.graveRegistry()::findById)
          .map(grave -> interact(runtime, grave, serverPlayer, hand))
          .orElse(class_1269.field_5811);
    });

    UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
      if (!(player instanceof class_3222 serverPlayer) || world.method_8608()) {
        return class_1269.field_5811;
      }
      DravoDorRuntime runtime = DravoDorRuntimeManagerAccess.require();
      return GraveVisualManager.get()
          .findGraveByEntity(entity.method_5667())
          .flatMap(runtime.graveRegistry()::findById)
          .map(grave -> interact(runtime, grave, serverPlayer, hand))
          .orElse(class_1269.field_5811);
    });
  }

  /**
   * Once a grave is found, every branch returns field_5812, including a refused open, so a denied
   * player gets the same result as one who opened it.
   */
  private class_1269 interact(DravoDorRuntime runtime, Grave grave, class_3222 opener, class_1268 hand) {
    if (DravoDorConstants.DEBUG) {
      DravoDorConstants.LOGGER.info("[debug] {} interacting with grave of {} at {}",
          opener.method_7334().name(), grave.ownerName(), grave.location());
    }
    if (!GraveLogic.canOpen(runtime, grave, opener)) {
      if (DravoDorConstants.DEBUG) {
        DravoDorConstants.LOGGER.info("[debug] {} denied access to grave of {}",
            opener.method_7334().name(), grave.ownerName());
      }
      opener.method_64398(runtime.messages().getPrefixed("interact.not-your-grave"));
      return class_1269.field_5812;
    }

    // Read before granting, because grantStoredXp may change storedXp; with 0 stored XP the
    // hologram refresh is skipped.
    boolean hadStoredXp = grave.storedXp() > 0;
    GraveRuntimeView.grantStoredXp(runtime, grave, opener);
    if (hadStoredXp) {
      GraveVisualManager.get().refreshHologram(runtime, grave);
    }

    // Checked after the XP grant, so isEmpty sees the grave as the grant left it.
    if (grave.isEmpty() && runtime.config().getBoolean("despawn-when-empty", true)) {
      GraveRuntimeView.removeGrave(runtime, grave);
      return class_1269.field_5812;
    }

    // Other hands go straight to the GUI without consulting canInstantPickup.
    if (hand == class_1268.field_5808 && GraveLogic.canInstantPickup(runtime, grave, opener)) {
      instantPickup(runtime, grave, opener);
      return class_1269.field_5812;
    }

    GraveGuiService.open(runtime, grave, opener);
    return class_1269.field_5812;
  }

  private void instantPickup(DravoDorRuntime runtime, Grave grave, class_3222 opener) {
    // Closing viewers first means any close-time syncBack runs before the grave is read here, not
    // later over the leftovers written below.
    GraveMenu.closeViewers(runtime, grave);
    class_1661 inventory = opener.method_31548();
    // The selection is restored before the main-hand stack is placed into that same hotbar slot.
    restoreSelectedHotbarSlot(inventory, grave.selectedHotbarSlot());

    class_1799 mainHandOverflow = restoreToInventorySlot(
        inventory,
        grave.selectedHotbarSlot(),
        grave.copyMainHandItem());
    List<GraveStoredItem> slotOverflow = new ArrayList<>();
    for (GraveStoredItem storedItem : grave.copyStoredItems()) {
      class_1799 leftover = restoreToInventorySlot(inventory, storedItem.inventorySlot(),
          storedItem.copyStack());
      if (!leftover.method_7960()) {
        slotOverflow.add(new GraveStoredItem(storedItem.inventorySlot(), leftover));
      }
    }

    // The second pass runs only after every recorded slot has been tried, so a displaced stack
    // cannot take a slot that another stored item was about to return to.
    mainHandOverflow = tryStoreAnywhere(inventory, mainHandOverflow);
    List<GraveStoredItem> overflow = new ArrayList<>(slotOverflow.size());
    for (GraveStoredItem storedItem : slotOverflow) {
      class_1799 leftover = tryStoreAnywhere(inventory, storedItem.copyStack());
      if (!leftover.method_7960()) {
        overflow.add(new GraveStoredItem(storedItem.inventorySlot(), leftover));
      }
    }

    // Whatever still did not fit stays in the grave under its recorded slot; an empty
    // mainHandOverflow clears the grave's main-hand item.
    grave.replaceMainHandItem(mainHandOverflow);
    grave.replaceStoredItems(overflow);
    inventory.method_5431();
    runtime.graveRegistry().touch(grave);

    // Re-checked because the pickup may have emptied the grave; otherwise the hologram shows what
    // is left.
    if (grave.isEmpty() && runtime.config().getBoolean("despawn-when-empty", true)) {
      GraveRuntimeView.removeGrave(runtime, grave);
      return;
    }
    GraveVisualManager.get().refreshHologram(runtime, grave);
  }

  /**
   * Returns the part of stack that was not placed. The result is empty when stack was empty or
   * fully placed, and is the whole stack when slot is out of range, holds a stack that
   * method_31577 rejects, or has no room. For example, with a method_7914() of 64, a 40-count
   * stack going into a slot holding 30 moves 34 and returns 6.
   */
  private class_1799 restoreToInventorySlot(class_1661 inventory, int slot, class_1799 stack) {
    if (stack == null || stack.method_7960()) {
      return class_1799.field_8037;
    }
    if (slot < 0 || slot >= inventory.method_5439()) {
      return stack.method_7972();
    }

    class_1799 working = stack.method_7972();
    class_1799 existing = inventory.method_5438(slot);
    if (existing.method_7960()) {
      inventory.method_5447(slot, working);
      return class_1799.field_8037;
    }

    if (!class_1799.method_31577(existing, working)) {
      return working;
    }

    int transferable = Math.min(working.method_7947(), existing.method_7914() - existing.method_7947());
    if (transferable <= 0) {
      return working;
    }

    existing.method_7933(transferable);
    inventory.method_5447(slot, existing);
    working.method_7934(transferable);
    return working.method_7960() ? class_1799.field_8037 : working;
  }

  /**
   * Returns empty whenever method_7394 reports true or leaves working empty; otherwise it returns
   * what method_7394 left in working.
   */
  private class_1799 tryStoreAnywhere(class_1661 inventory, class_1799 stack) {
    if (stack == null || stack.method_7960()) {
      return class_1799.field_8037;
    }
    class_1799 working = stack.method_7972();
    boolean added = inventory.method_7394(working);
    if (!added && !working.method_7960()) {
      return working;
    }
    return class_1799.field_8037;
  }

  /**
   * Tries a public setSelectedSlot method first, then the declared selected field; if both lookups
   * fail, the selection stays unchanged and no error is raised.
   */
  private void restoreSelectedHotbarSlot(class_1661 inventory, int selectedHotbarSlot) {
    // Sanitizing once means both paths write the same value.
    int sanitizedSlot = GraveInventoryLayout.sanitizeSelectedHotbarSlot(selectedHotbarSlot);
    try {
      Method method = class_1661.class.getMethod("setSelectedSlot", int.class);
      method.invoke(inventory, sanitizedSlot);
      return;
    } catch (ReflectiveOperationException ignored) {
    }
    // Fall back to writing the field directly when the setter is not available.
    try {
      Field field = class_1661.class.getDeclaredField("selected");
      field.setAccessible(true);
      field.setInt(inventory, sanitizedSlot);
    } catch (ReflectiveOperationException ignored) {
    }
  }
}
