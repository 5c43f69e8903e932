/*
 * Registers the axgraves command tree with help, reload, list and tp branches, then redirects
 * every other configured alias into it. Each branch is gated by PermissionBridge, with open
 * defaults for help and list and level 4 for reload and tp. Handlers run through withRuntime, so
 * nothing happens until DravoDorRuntimeManager holds a runtime. The tp branch takes either no
 * arguments, for the caller's latest grave, or a world and a position, which is the form
 * ListCommand attaches to each listed grave.
 */
package dev.dravodor.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.dravodor.compat.AxGravesContract;
import dev.dravodor.compat.PermissionBridge;
import dev.dravodor.grave.Grave;
import dev.dravodor.grave.GraveLocation;
import dev.dravodor.grave.GraveLogic;
import dev.dravodor.runtime.DravoDorRuntime;
import dev.dravodor.runtime.DravoDorRuntimeManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2277;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5454;

public final class AxGravesCommandRegistrar {
    private AxGravesCommandRegistrar() {
    }

    public static void register(List<String> aliases) {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            LiteralCommandNode<class_2168> root = dispatcher.register(class_2170.method_9247(AxGravesContract.ROOT_COMMAND)
                    .requires(source -> PermissionBridge.check(source, "axgraves.help", true))
                    .executes(context -> sendHelp(context.getSource()))
                    .then(class_2170.method_9247("help")
                            .requires(source -> PermissionBridge.check(source, "axgraves.help", true))
                            .executes(context -> sendHelp(context.getSource())))
                    .then(class_2170.method_9247("reload")
                            .requires(source -> PermissionBridge.check(source, "axgraves.reload", 4))
                            .executes(context -> reload(context.getSource())))
                    .then(class_2170.method_9247("list")
                            .requires(source -> PermissionBridge.check(source, "axgraves.list", true))
                            .executes(context -> withRuntime(context.getSource(),
                                    runtime -> ListCommand.execute(context.getSource(), runtime))))
                    .then(class_2170.method_9247("tp")
                            .requires(source -> PermissionBridge.check(source, "axgraves.tp", 4))
                            .executes(context -> teleportCurrent(context.getSource()))
                            .then(class_2170.method_9244("world", StringArgumentType.word())
                                    .then(class_2170.method_9244("pos", class_2277.method_9737())
                                            .executes(context -> teleportExact(
                                                    context.getSource(),
                                                    StringArgumentType.getString(context, "world"),
                                                    class_2277.method_9736(context, "pos")))))));

            // With the default alias list, axgraves is skipped and axgrave, graves and grave are
            // registered, so /grave list reaches the same list branch as /axgraves list.
            for (String alias : aliases) {
                if (alias.equals(AxGravesContract.ROOT_COMMAND)) {
                    continue;
                }

                // A bare alias prints help through its own executes, and further input continues
                // in the root's children through the redirect; the alias node adds no requires of
                // its own.
                dispatcher.register(class_2170.method_9247(alias).executes(context -> sendHelp(context.getSource())).redirect(root));
            }
        });
    }

    private static int sendHelp(class_2168 source) {
        return withRuntime(source, runtime -> {
            for (class_2561 line : runtime.messages().getLines("help", Map.of())) {
                source.method_9226(() -> line, false);
            }
            return 1;
        });
    }

    /**
     * Reports success, or on IOException a failure with %file% set to config.yml/messages.yml; it
     * returns 1 either way, so a failed reload still counts as having run.
     */
    private static int reload(class_2168 source) {
        return withRuntime(source, runtime -> {
            try {
                runtime.reload();
                source.method_9226(() -> runtime.messages().getPrefixed("reload.success"), false);
            } catch (IOException exception) {
                source.method_9213(runtime.messages().getPrefixed("reload.failed", Map.of(
                        "%file%", AxGravesContract.CONFIG_FILE_NAME + "/" + AxGravesContract.MESSAGES_FILE_NAME)));
            }
            return 1;
        });
    }

    /**
     * Returns the action's result when a runtime is current; otherwise it tells the source the
     * runtime is not ready and returns 0 without calling the action.
     */
    private static int withRuntime(class_2168 source, RuntimeAction action) {
        return DravoDorRuntimeManager.current()
                .map(action::run)
                .orElseGet(() -> {
                    source.method_9213(class_2561.method_43470("DravoDor runtime is not ready yet."));
                    return 0;
                });
    }

    private static int teleportCurrent(class_2168 source) {
        if (!(source.method_9228() instanceof class_3222 player)) {
            source.method_9213(class_2561.method_43470("This command can only be used by a player."));
            return 0;
        }

        // Looks up the owner's latest grave. If its world does not resolve to a level, the player
        // is not moved and 1 is still returned. An owner with no graves gets the no-graves
        // message.
        return withRuntime(source, runtime -> runtime.graveRegistry().findLatestByOwner(player.method_5667())
                .map(grave -> {
                    class_3218 level = grave.location().resolveLevel(runtime.server());
                    if (level != null) {
                        // Lands the player half a block above the stored y, using the grave's
                        // saved yaw and pitch; for example, a grave at y 64.0 puts the player at
                        // 64.5.
                        teleport(player, level, grave.location().x(), grave.location().y() + 0.5D,
                                grave.location().z(), grave.location().yaw(), grave.location().pitch());
                    }
                    return 1;
                })
                .orElseGet(() -> {
                    source.method_9226(() -> runtime.messages().getPrefixed("grave-list.no-graves"), false);
                    return 1;
                }));
    }

    /**
     * Handles tp with a world and a position, the form built by ListCommand; an unknown world
     * returns 0 without any message.
     */
    private static int teleportExact(class_2168 source, String worldName, class_243 position) {
        if (!(source.method_9228() instanceof class_3222 player)) {
            source.method_9213(class_2561.method_43470("This command can only be used by a player."));
            return 0;
        }

        return withRuntime(source, runtime -> {
            // The candidate location keeps the player's current yaw and pitch, so a bypass
            // teleport to a spot with no grave does not turn the player.
            GraveLocation target = new GraveLocation(worldName, position.field_1352, position.field_1351,
                    position.field_1350, player.method_36454(), player.method_36455());
            class_3218 level = target.resolveLevel(runtime.server());
            if (level == null) {
                return 0;
            }

            // Only the player's own grave within one block is a valid target, unless the player may bypass
            Optional<Grave> matching = runtime.graveRegistry().findByOwner(player.method_5667()).stream()
                    .filter(grave -> grave.location().worldName().equals(worldName))
                    .filter(grave -> grave.location().toVec3().method_1025(position) < 1.0D)
                    .findFirst();

            // Without a nearby grave of their own, a player lacking bypass gets no teleport and no
            // message, and 1 is returned; with bypass, the typed position is used.
            if (matching.isEmpty() && !GraveLogic.canTeleportBypass(player)) {
                return 1;
            }

            // A matching grave wins over the typed position, so the player lands on the grave's
            // own coordinates and facing.
            GraveLocation destination = matching.map(Grave::location).orElse(target);
            teleport(player, level, destination.x(), destination.y() + 0.5D, destination.z(), destination.yaw(),
                    destination.pitch());
            return 1;
        });
    }

    private static void teleport(class_3222 player, class_3218 level, double x, double y, double z, float yaw,
            float pitch) {
        player.method_61275(new class_5454(level, new class_243(x, y, z), class_243.field_1353, yaw, pitch,
                class_5454.field_52245));
    }

    @FunctionalInterface
    private interface RuntimeAction {
        int run(DravoDorRuntime runtime);
    }
}
