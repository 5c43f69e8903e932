/*
 * Wraps a GraveContainer in a menu whose type is picked from the row count. Static helpers scan
 * the server's player list for open menus showing a given grave, matched by grave id. On close,
 * the container is synced back into the grave; an empty grave is then removed when
 * despawn-when-empty (default true) allows it, and otherwise its hologram is refreshed.
 */
package dev.dravodor.gui;

import dev.dravodor.grave.Grave;
import dev.dravodor.grave.GraveRuntimeView;
import dev.dravodor.runtime.DravoDorRuntime;
import dev.dravodor.visual.GraveVisualManager;

import java.util.Optional;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_3222;
import net.minecraft.class_3917;

public final class GraveMenu extends class_1707 {
  private final DravoDorRuntime runtime;
  private final Grave grave;
  private final GraveContainer graveContainer;

  public GraveMenu(
      int containerId,
      class_1661 playerInventory,
      DravoDorRuntime runtime,
      Grave grave,
      GraveContainer graveContainer,
      int rows) {
    super(resolveMenuType(rows), containerId, playerInventory, graveContainer, rows);
    this.runtime = runtime;
    this.grave = grave;
    this.graveContainer = graveContainer;
  }

  @Override
  public void method_7595(class_1657 player) {
    super.method_7595(player);
    // Syncing comes before the removed and empty checks so that isEmpty sees what the player left
    // in the slots.
    graveContainer.syncBack();
    if (grave.removed()) {
      return;
    }
    if (grave.isEmpty() && runtime.config().getBoolean("despawn-when-empty", true)) {
      GraveRuntimeView.removeGrave(runtime, grave);
      return;
    }
    GraveVisualManager.get().refreshHologram(runtime, grave);
  }

  public boolean matches(Grave other) {
    return grave.graveId().equals(other.graveId());
  }

  public static void closeViewers(DravoDorRuntime runtime, Grave grave) {
    for (class_3222 player : runtime.server().method_3760().method_14571()) {
      // Matching by id rather than identity also catches menus that hold a different Grave
      // instance with the same id.
      if (player.field_7512 instanceof GraveMenu menu && menu.matches(grave)) {
        player.method_7346();
      }
    }
  }

  public static Optional<GraveContainer> openContainer(DravoDorRuntime runtime, Grave grave) {
    for (class_3222 player : runtime.server().method_3760().method_14571()) {
      if (player.field_7512 instanceof GraveMenu menu && menu.matches(grave)) {
        return Optional.of(menu.graveContainer);
      }
    }
    return Optional.empty();
  }

  /**
   * Row counts outside 1 to 5, such as 0 or 7, fall to the default case, which is the same type
   * used for 6 rows.
   */
  private static class_3917<?> resolveMenuType(int rows) {
    return switch (rows) {
      case 1 -> class_3917.field_18664;
      case 2 -> class_3917.field_18665;
      case 3 -> class_3917.field_17326;
      case 4 -> class_3917.field_18666;
      case 5 -> class_3917.field_18667;
      default -> class_3917.field_17327;
    };
  }
}
