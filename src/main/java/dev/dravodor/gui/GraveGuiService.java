/*
 * Opens the grave menu for a player, reusing the container of any player already viewing the same
 * grave so all viewers edit one shared container, and titles it with the owner's name or the
 * "unknown-player" message.
 */
package dev.dravodor.gui;

import dev.dravodor.grave.Grave;
import dev.dravodor.grave.GraveRuntimeView;
import dev.dravodor.runtime.DravoDorRuntime;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

public final class GraveGuiService {

    private GraveGuiService() {
    }

    public static void open(final DravoDorRuntime runtime, final Grave grave, final ServerPlayer player) {
        // Capped at 6 rows, the largest generic chest layout, with 9 slots per row.
        final int rows = Math.min(6, GraveRuntimeView.requiredRows(grave));
        final GraveContainer container = GraveMenu.openContainer(runtime, grave).orElseGet(() -> new GraveContainer(runtime, grave, rows * 9));
        final Component title = runtime.messages().get(
            "gui-name",
            Map.of(
                "%player%",
                grave.ownerName() == null || grave.ownerName().isBlank()
                    ? runtime.messages().getRaw("unknown-player")
                    : grave.ownerName()
            )
        );

        player.openMenu(new SimpleMenuProvider(
            (syncId, inventory, opener) -> new GraveMenu(
                syncId,
                inventory,
                runtime,
                grave,
                container,
                container.getContainerSize() / 9
            ),
            title
        ));
    }
}
