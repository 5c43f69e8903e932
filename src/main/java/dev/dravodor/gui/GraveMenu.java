/*
 * Chest menu bound to one grave and its shared GraveContainer. Closing it syncs the container back
 * into the grave, then removes the grave when it is empty and "despawn-when-empty" is on
 * (default), or else refreshes its hologram. The static helpers scan online players' open menus to
 * close every viewer of a grave or to find a container already open on it.
 */
package dev.dravodor.gui;

import dev.dravodor.grave.Grave;
import dev.dravodor.grave.GraveRuntimeView;
import dev.dravodor.runtime.DravoDorRuntime;
import dev.dravodor.visual.GraveVisualManager;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

public final class GraveMenu extends ChestMenu {

    private final DravoDorRuntime runtime;
    private final Grave grave;
    private final GraveContainer graveContainer;

    public GraveMenu(
        final int containerId,
        final Inventory inventory,
        final DravoDorRuntime runtime,
        final Grave grave,
        final GraveContainer container,
        final int rows
    ) {
        // resolveMenuType picks the generic chest type for the row count; any count outside 1–5
        // maps to 9x6.
        super(resolveMenuType(rows), containerId, inventory, container, rows);
        this.runtime = runtime;
        this.grave = grave;
        this.graveContainer = container;
    }

    @Override
    public void removed(final Player player) {
        super.removed(player);
        // Syncing before the checks lets the emptiness test see the contents as the player left
        // them.
        this.graveContainer.syncBack();

        // Nothing more to do when the grave was already removed, for example when removeGrave
        // closed this menu.
        if (this.grave.removed()) {
            return;
        }

        if (this.grave.isEmpty() && this.runtime.config().getBoolean("despawn-when-empty", true)) {
            GraveRuntimeView.removeGrave(this.runtime, this.grave);
            return;
        }

        GraveVisualManager.get().refreshHologram(this.runtime, this.grave);
    }

    public boolean matches(final Grave grave) {
        // Compares grave ids, so distinct Grave objects with the same id count as the same grave.
        return this.grave.graveId().equals(grave.graveId());
    }

    public static void closeViewers(final DravoDorRuntime runtime, final Grave grave) {
        for (final ServerPlayer player : runtime.server().getPlayerList().getPlayers()) {
            if (!(player.containerMenu instanceof GraveMenu graveMenu)) {
                continue;
            }
            if (graveMenu.matches(grave)) {
                player.closeContainer();
            }
        }
    }

    public static Optional<GraveContainer> openContainer(final DravoDorRuntime runtime, final Grave grave) {
        for (final ServerPlayer player : runtime.server().getPlayerList().getPlayers()) {
            if (player.containerMenu instanceof GraveMenu graveMenu && graveMenu.matches(grave)) {
                // The first matching viewer's container is returned, letting a new viewer share
                // it.
                return Optional.of(graveMenu.graveContainer);
            }
        }
        return Optional.empty();
    }

    private static MenuType<?> resolveMenuType(final int rows) {
        return switch (rows) {
            case 1 -> MenuType.GENERIC_9x1;
            case 2 -> MenuType.GENERIC_9x2;
            case 3 -> MenuType.GENERIC_9x3;
            case 4 -> MenuType.GENERIC_9x4;
            case 5 -> MenuType.GENERIC_9x5;
            default -> MenuType.GENERIC_9x6;
        };
    }
}
