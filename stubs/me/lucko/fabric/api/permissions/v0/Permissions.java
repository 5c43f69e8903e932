// Stand-in for fabric-permissions-api's Permissions: nodes set per player, else the default or the op level.
package me.lucko.fabric.api.permissions.v0;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;

public final class Permissions {
    private static final Map<UUID, Map<String, Boolean>> NODES = new ConcurrentHashMap<>();

    private Permissions() {
    }

    /**
     * The public Permissions class has no setter; there, nodes come from the installed permissions
     * provider, not from a static map kept for the JVM's life.
     */
    public static void set(UUID player, String permission, boolean value) {
        NODES.computeIfAbsent(player, id -> new ConcurrentHashMap<>()).put(permission, value);
    }

    public static boolean check(CommandSourceStack source, String permission, boolean defaultValue) {
        return source.getEntity() instanceof ServerPlayer player ? check(player, permission, defaultValue) : defaultValue;
    }

    public static boolean check(CommandSourceStack source, String permission, int defaultRequiredLevel) {
        if (source.getEntity() instanceof ServerPlayer player) {
            return check(player, permission, defaultRequiredLevel);
        }
        return source.permissions().hasPermission(new Permission.HasCommandLevel(defaultRequiredLevel));
    }

    public static boolean check(ServerPlayer player, String permission, boolean defaultValue) {
        return NODES.getOrDefault(player.getUUID(), Map.of()).getOrDefault(permission, defaultValue);
    }

    public static boolean check(ServerPlayer player, String permission, int defaultRequiredLevel) {
        Boolean value = NODES.getOrDefault(player.getUUID(), Map.of()).get(permission);
        return value != null ? value : player.permissions().hasPermission(new Permission.HasCommandLevel(defaultRequiredLevel));
    }
}
