/*
 * Sends one clickable chat line per grave visible to the caller, filled with owner, display world
 * name, floored coordinates and remaining time. Clicking a line runs the exact-position teleport
 * subcommand. The header is sent once, and only when at least one grave passes the filter;
 * otherwise the no-graves message is sent.
 */
package dev.dravodor.command;

import dev.dravodor.compat.AxGravesContract;
import dev.dravodor.compat.PermissionBridge;
import dev.dravodor.grave.Grave;
import dev.dravodor.runtime.DravoDorRuntime;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class ListCommand {
    private ListCommand() {
    }

    public static int execute(CommandSourceStack source, DravoDorRuntime runtime) {
        boolean found = false;
        // Non-player sources such as the console skip the ownership filter and see every grave.
        ServerPlayer player = source.getEntity() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        int despawnSeconds = runtime.config().getInt("despawn-time-seconds", 180);
        for (Grave grave : runtime.graveRegistry().snapshot()) {
            if (player != null && !grave.ownerId().equals(player.getUUID()) && !PermissionBridge.check(player, "axgraves.list.other", 4)) {
                continue;
            }
            if (!found) {
                source.sendSuccess(() -> runtime.messages().getPrefixed("grave-list.header"), false);
                found = true;
            }

            Map<String, String> placeholders = new LinkedHashMap<>();
            placeholders.put("%player%", grave.ownerName());
            // A world-name.<id> config key can supply a display name, with the raw world name as
            // fallback.
            placeholders.put("%world%", runtime.config().getString("world-name." + grave.location().worldName(), grave.location().worldName()));
            // Floors before casting so negative coordinates round down: -0.5 becomes -1, where a
            // plain cast would give 0.
            placeholders.put("%x%", Integer.toString((int) Math.floor(grave.location().x())));
            placeholders.put("%y%", Integer.toString((int) Math.floor(grave.location().y())));
            placeholders.put("%z%", Integer.toString((int) Math.floor(grave.location().z())));
            placeholders.put("%time%", TimeFormatter.formatRemaining(grave, System.currentTimeMillis(), despawnSeconds));

            MutableComponent text = runtime.messages().getPrefixed("grave-list.grave", placeholders);
            // Locale.ENGLISH keeps a dot as the decimal separator so Vec3Argument can parse the
            // numbers; %f gives six decimals, as in 10.500000.
            String command = String.format(Locale.ENGLISH, "/%s tp %s %f %f %f", AxGravesContract.ROOT_COMMAND, grave.location().worldName(), grave.location().x(), grave.location().y(), grave.location().z());
            // Copies the text before styling so the click event is applied to a fresh component.
            source.sendSuccess(() -> text.copy().withStyle(style -> style.withClickEvent(new ClickEvent.RunCommand(command))), false);
        }

        if (!found) {
            source.sendSuccess(() -> runtime.messages().getPrefixed("grave-list.no-graves"), false);
        }
        return 1;
    }

}
