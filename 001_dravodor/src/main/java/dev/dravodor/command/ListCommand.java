/*
 * Lists graves to the command source, one line per grave, with placeholders filled from the grave
 * and the config, and with a tp command attached to the line's style. A player sees only the
 * graves they own unless they hold axgraves.list.other or level 4; a non-player source sees all
 * graves.
 */
package dev.dravodor.command;

import dev.dravodor.compat.AxGravesContract;
import dev.dravodor.compat.PermissionBridge;
import dev.dravodor.grave.Grave;
import dev.dravodor.runtime.DravoDorRuntime;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2168;
import net.minecraft.class_2558;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

public final class ListCommand {
    private ListCommand() {
    }

    public static int execute(class_2168 source, DravoDorRuntime runtime) {
        boolean found = false;
        class_3222 player = source.method_9228() instanceof class_3222 serverPlayer ? serverPlayer : null;
        // Defaults to 180 seconds when the config has no despawn-time-seconds; the value is passed
        // to TimeFormatter for %time%.
        int despawnSeconds = runtime.config().getInt("despawn-time-seconds", 180);

        for (Grave grave : runtime.graveRegistry().snapshot()) {
            if (player != null
                    && !grave.ownerId().equals(player.method_5667())
                    && !PermissionBridge.check(player, "axgraves.list.other", 4)) {
                continue;
            }

            // The header is printed lazily, just before the first grave shown, so a player who can
            // see no graves gets only the no-graves line.
            if (!found) {
                source.method_9226(() -> runtime.messages().getPrefixed("grave-list.header"), false);
                found = true;
            }

            Map<String, String> placeholders = new LinkedHashMap<>();
            placeholders.put("%player%", grave.ownerName());
            placeholders.put("%world%", runtime.config().getString("world-name." + grave.location().worldName(),
                    grave.location().worldName()));
            // Uses floor rather than a cast toward zero, so x -3.7 shows as -4 rather than -3.
            placeholders.put("%x%", Integer.toString((int) Math.floor(grave.location().x())));
            placeholders.put("%y%", Integer.toString((int) Math.floor(grave.location().y())));
            placeholders.put("%z%", Integer.toString((int) Math.floor(grave.location().z())));
            placeholders.put("%time%", TimeFormatter.formatRemaining(grave, System.currentTimeMillis(), despawnSeconds));
            class_5250 text = runtime.messages().getPrefixed("grave-list.grave", placeholders);
            // Locale.ENGLISH keeps '.' as the decimal mark, so the text matches the tp position
            // form, e.g. /axgraves tp world 10.500000 64.000000 -3.250000.
            String command = String.format(Locale.ENGLISH, "/%s tp %s %f %f %f", AxGravesContract.ROOT_COMMAND,
                    grave.location().worldName(), grave.location().x(), grave.location().y(), grave.location().z());
            source.method_9226(() -> text.method_27661()
                    .method_27694(style -> style.method_10958(new class_2558.class_10609(command))), false);
        }

        if (!found) {
            source.method_9226(() -> runtime.messages().getPrefixed("grave-list.no-graves"), false);
        }

        return 1;
    }
}
