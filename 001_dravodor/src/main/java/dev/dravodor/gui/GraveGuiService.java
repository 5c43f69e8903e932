/*
 * Opens the grave menu for a player. It reuses the container of any menu already showing this
 * grave, so all viewers share its slots; otherwise it creates one with nine slots per row, capped
 * at six rows. The title fills %player% with the owner name, or with the unknown-player text when
 * that name is null or blank.
 */
package dev.dravodor.gui;

import dev.dravodor.grave.Grave;
import dev.dravodor.grave.GraveRuntimeView;
import dev.dravodor.runtime.DravoDorRuntime;

import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_747;

public final class GraveGuiService {
  private GraveGuiService() {
  }

  public static void open(DravoDorRuntime runtime, Grave grave, class_3222 player) {
    int rows = Math.min(6, GraveRuntimeView.requiredRows(grave));
    GraveContainer container = GraveMenu.openContainer(runtime, grave).orElseGet(() -> new GraveContainer(runtime, grave, rows * 9));
    class_2561 title = runtime.messages().get(
        "gui-name",
        Map.of(
            "%player%",
            grave.ownerName() == null || grave.ownerName().isBlank()
                ? runtime.messages().getRaw("unknown-player")
                : grave.ownerName()));
    player.method_17355(new class_747(
        (syncId, playerInventory, opener) -> new GraveMenu(syncId, playerInventory, runtime, grave,
            container, container.method_5439() / 9),
        title));
  }
}
