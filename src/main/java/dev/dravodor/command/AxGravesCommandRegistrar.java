/*
 * Builds the /axgraves Brigadier tree with help, reload, list and teleport subcommands, each gated
 * by a permission node or an operator level. It then registers each configured alias as a redirect
 * onto that tree. Handlers reach the live runtime through withRuntime, which reports that the
 * runtime is not ready and returns 0 before the server has started. Teleport sends the caller
 * either to their newest grave or to an exact world and position; players without the bypass may
 * use the exact form only where one of their own graves lies.
 */
package dev.dravodor.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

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
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public final class AxGravesCommandRegistrar {
    private AxGravesCommandRegistrar() {
    }

    public static void register(List<String> aliases) {
        // The alias list used inside this callback is the one passed in at mod initialization.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // dispatcher.register returns the built root node, which the aliases below redirect
            // to.
            LiteralCommandNode<CommandSourceStack> root = dispatcher.register(
                    Commands.literal("axgraves")
                            .requires(source -> PermissionBridge.check(source, "axgraves.help", true))
                            .executes(context -> sendHelp(context.getSource()))
                            .then(Commands.literal("help")
                                    .requires(source -> PermissionBridge.check(source, "axgraves.help", true))
                                    .executes(context -> sendHelp(context.getSource())))
                            .then(Commands.literal("reload")
                                    .requires(source -> PermissionBridge.check(source, "axgraves.reload", 4))
                                    .executes(context -> reload(context.getSource())))
                            .then(Commands.literal("list")
                                    .requires(source -> PermissionBridge.check(source, "axgraves.list", true))
                                    .executes(context -> withRuntime(context.getSource(), runtime -> ListCommand.execute(context.getSource(), runtime))))
                            .then(Commands.literal("tp")
                                    .requires(source -> PermissionBridge.check(source, "axgraves.tp", 4))
                                    .executes(context -> teleportCurrent(context.getSource()))
                                    .then(Commands.argument("world", StringArgumentType.word())
                                            .then(Commands.argument("pos", Vec3Argument.vec3())
                                                    .executes(context -> teleportExact(
                                                            context.getSource(),
                                                            StringArgumentType.getString(context, "world"),
                                                            Vec3Argument.getVec3(context, "pos")
                                                    )))))
            );

            // Every other alias forwards to the main command tree.
            for (String alias : aliases) {
                // Skipping the root name keeps axgraves from being registered as a redirect to
                // itself.
                if (alias.equals("axgraves")) {
                    continue;
                }
                // executes makes a bare alias show help, while redirect forwards any further
                // arguments, so "/alias list" runs the list subcommand.
                dispatcher.register(Commands.literal(alias).executes(context -> sendHelp(context.getSource())).redirect(root));
            }
        });
    }

    private static int sendHelp(CommandSourceStack source) {
        return withRuntime(source, runtime -> {
            for (Component line : runtime.messages().getLines("help", Map.of())) {
                source.sendSuccess(() -> line, false);
            }
            return 1;
        });
    }

    /**
     * On IOException both file names are reported together, and the command returns 1 either way.
     */
    private static int reload(CommandSourceStack source) {
        return withRuntime(source, runtime -> {
            try {
                runtime.reload();
                source.sendSuccess(() -> runtime.messages().getPrefixed("reload.success"), false);
            } catch (IOException exception) {
                source.sendFailure(runtime.messages().getPrefixed("reload.failed", Map.of("%file%", "config.yml/messages.yml")));
            }
            return 1;
        });
    }

    /**
     * Runs the action against the current runtime and passes on its result; without a runtime it
     * sends a failure and returns 0.
     */
    private static int withRuntime(CommandSourceStack source, RuntimeAction action) {
        return DravoDorRuntimeManager.current()
                .map(action::run)
                .orElseGet(() -> {
                    source.sendFailure(Component.literal("DravoDor runtime is not ready yet."));
                    return 0;
                });
    }

    private static int teleportCurrent(CommandSourceStack source) {
        // Console and command-block sources have no player entity, so they are rejected before the
        // runtime is touched.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by a player."));
            return 0;
        }
        // Uses the owner's most recent grave; if its world no longer resolves, no teleport happens
        // but the command still returns 1.
        return withRuntime(source, runtime -> runtime.graveRegistry().findLatestByOwner(player.getUUID()).map(grave -> {
            var level = grave.location().resolveLevel(runtime.server());
            if (level != null) {
                // Lifts the player half a block above the stored y.
                teleport(player, level, grave.location().x(), grave.location().y() + 0.5D, grave.location().z(), grave.location().yaw(), grave.location().pitch());
            }
            return 1;
        }).orElseGet(() -> {
            source.sendSuccess(() -> runtime.messages().getPrefixed("grave-list.no-graves"), false);
            return 1;
        }));
    }

    private static int teleportExact(CommandSourceStack source, String worldName, Vec3 vec) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by a player."));
            return 0;
        }
        return withRuntime(source, runtime -> {
            // An arbitrary target keeps the player's current facing; a matching grave found below
            // uses its stored yaw and pitch instead.
            GraveLocation target = new GraveLocation(worldName, vec.x, vec.y, vec.z, player.getYRot(), player.getXRot());
            var level = target.resolveLevel(runtime.server());
            // An unknown world name returns 0 without any message.
            if (level == null) {
                return 0;
            }

            // A grave matches when it is in the same world and within a squared distance under 1.0
            // of the given point; for example, a grave at 10.0, 64.0, 10.0 matches 10.5, 64.0,
            // 10.5 because 0.25 + 0.25 = 0.5.
            Optional<Grave> matching = runtime.graveRegistry().findByOwner(player.getUUID()).stream()
                    .filter(grave -> grave.location().worldName().equals(worldName))
                    .filter(grave -> grave.location().toVec3().distanceToSqr(vec) < 1.0D)
                    .findFirst();

            // Without an own grave at the target, only players with the bypass may teleport there.
            if (matching.isEmpty() && !GraveLogic.canTeleportBypass(player)) {
                // Returns 1 silently, so the refused teleport is not reported as a command
                // failure.
                return 1;
            }

            GraveLocation destination = matching.map(Grave::location).orElse(target);
            teleport(player, level, destination.x(), destination.y() + 0.5D, destination.z(), destination.yaw(), destination.pitch());
            return 1;
        });
    }

    private static void teleport(ServerPlayer player, ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        // Zero velocity and DO_NOTHING as the post-teleport action, so the player arrives
        // stationary.
        player.teleport(new TeleportTransition(level, new Vec3(x, y, z), Vec3.ZERO, yaw, pitch, TeleportTransition.DO_NOTHING));
    }

    @FunctionalInterface
    private interface RuntimeAction {
        int run(DravoDorRuntime runtime);
    }
}
