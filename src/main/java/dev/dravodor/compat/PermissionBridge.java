/*
 * Routes permission checks to an optional external permissions class, found once by reflection,
 * and falls back to defaults when that class is missing or a call fails. The first check looks up
 * four static check overloads under a lock and caches them in static fields, and every later call
 * reads a snapshot of them. Each public check invokes the matching overload. A null outcome means
 * there was no method or the call failed: the boolean variants then return the caller's default,
 * while the level variants test a vanilla permission derived from the level. Any reflection
 * failure clears the cache for good and logs one warning.
 */
package dev.dravodor.compat;

import dev.dravodor.DravoDorConstants;

import java.lang.reflect.Method;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.Permissions;

public final class PermissionBridge {
    private static final String PERMISSIONS_CLASS = "me.lucko.fabric.api.permissions.v0.Permissions";

    /**
     * initialized is set once the lookup has been tried, whether or not it succeeded, so it is
     * never retried; available says whether the cached methods may be used; warned keeps the
     * fallback warning to a single log line.
     */
    private static volatile boolean initialized;
    private static volatile boolean available;
    private static volatile boolean warned;

    /**
     * Filled during the locked lookup and nulled by disable; callers read them through the
     * snapshot record that initialize returns.
     */
    private static Method sourceBooleanCheck;
    private static Method sourceLevelCheck;
    private static Method playerBooleanCheck;
    private static Method playerLevelCheck;

    private PermissionBridge() {
    }

    public static boolean check(CommandSourceStack source, String permission, boolean defaultValue) {
        Boolean result = invoke(resolveSourceBooleanCheck(), source, permission, defaultValue);
        return result != null ? result : defaultValue;
    }

    /**
     * The level variants differ from the boolean ones only in the fallback: without a usable
     * method, the level is turned into a vanilla permission instead of a fixed answer.
     */
    public static boolean check(CommandSourceStack source, String permission, int defaultRequiredLevel) {
        Boolean result = invoke(resolveSourceLevelCheck(), source, permission, defaultRequiredLevel);
        if (result != null) {
            return result;
        }
        return fallbackSourcePermission(source, defaultRequiredLevel);
    }

    public static boolean check(ServerPlayer player, String permission, boolean defaultValue) {
        Boolean result = invoke(resolvePlayerBooleanCheck(), player, permission, defaultValue);
        return result != null ? result : defaultValue;
    }

    public static boolean check(ServerPlayer player, String permission, int defaultRequiredLevel) {
        Boolean result = invoke(resolvePlayerLevelCheck(), player, permission, defaultRequiredLevel);
        if (result != null) {
            return result;
        }
        return fallbackPlayerPermission(player, defaultRequiredLevel);
    }

    private static Method resolveSourceBooleanCheck() {
        return initialize().sourceBooleanCheck();
    }

    private static Method resolveSourceLevelCheck() {
        return initialize().sourceLevelCheck();
    }

    private static Method resolvePlayerBooleanCheck() {
        return initialize().playerBooleanCheck();
    }

    private static Method resolvePlayerLevelCheck() {
        return initialize().playerLevelCheck();
    }

    private static PermissionMethods initialize() {
        // Double-checked locking: the volatile flag lets calls after the first skip the lock, and
        // the second check inside the lock stops two first callers from both doing the lookup.
        if (initialized) {
            return available ? new PermissionMethods(sourceBooleanCheck, sourceLevelCheck, playerBooleanCheck, playerLevelCheck) : PermissionMethods.unavailable();
        }

        synchronized (PermissionBridge.class) {
            if (initialized) {
                return available ? new PermissionMethods(sourceBooleanCheck, sourceLevelCheck, playerBooleanCheck, playerLevelCheck) : PermissionMethods.unavailable();
            }

            try {
                Class<?> permissionsClass = Class.forName(PERMISSIONS_CLASS);
                sourceBooleanCheck = permissionsClass.getMethod("check", CommandSourceStack.class, String.class, boolean.class);
                sourceLevelCheck = permissionsClass.getMethod("check", CommandSourceStack.class, String.class, int.class);
                playerBooleanCheck = permissionsClass.getMethod("check", ServerPlayer.class, String.class, boolean.class);
                playerLevelCheck = permissionsClass.getMethod("check", ServerPlayer.class, String.class, int.class);
                available = true;
            } catch (Throwable throwable) {
                disable(throwable);
            } finally {
                // Set in finally so that a failed lookup also counts as done; later calls then get
                // the all-null snapshot and use the fallbacks.
                initialized = true;
            }

            return available ? new PermissionMethods(sourceBooleanCheck, sourceLevelCheck, playerBooleanCheck, playerLevelCheck) : PermissionMethods.unavailable();
        }
    }

    private static Boolean invoke(Method method, Object target, String permission, Object fallback) {
        if (method == null) {
            return null;
        }

        try {
            // The receiver is null because the looked-up methods are static; any throwable,
            // including a result that fails the Boolean cast, disables the bridge for every later
            // call.
            return (Boolean) method.invoke(null, target, permission, fallback);
        } catch (Throwable throwable) {
            disable(throwable);
            return null;
        }
    }

    private static void disable(Throwable throwable) {
        available = false;
        sourceBooleanCheck = null;
        sourceLevelCheck = null;
        playerBooleanCheck = null;
        playerLevelCheck = null;
        if (!warned) {
            warned = true;
            DravoDorConstants.LOGGER.warn("fabric-permissions-api is unavailable or incompatible in this environment; falling back to vanilla permission checks: {}", throwable.toString());
        }
    }

    private static boolean fallbackSourcePermission(CommandSourceStack source, int defaultRequiredLevel) {
        // A null source or player is always denied before the level is considered.
        if (source == null) {
            return false;
        }
        Permission requiredPermission = requiredPermission(defaultRequiredLevel);
        if (requiredPermission == null) {
            return true;
        }
        return source.permissions().hasPermission(requiredPermission);
    }

    private static boolean fallbackPlayerPermission(ServerPlayer player, int defaultRequiredLevel) {
        if (player == null) {
            return false;
        }
        Permission requiredPermission = requiredPermission(defaultRequiredLevel);
        if (requiredPermission == null) {
            return true;
        }
        return player.permissions().hasPermission(requiredPermission);
    }

    /**
     * Levels 1, 2 and 3 map to moderator, gamemaster and admin; 0 and Integer.MIN_VALUE map to
     * null, meaning allowed without any check; every other value, such as 4 or -1, requires owner.
     */
    private static Permission requiredPermission(int defaultRequiredLevel) {
        return switch (defaultRequiredLevel) {
            case 1 -> Permissions.COMMANDS_MODERATOR;
            case 2 -> Permissions.COMMANDS_GAMEMASTER;
            case 3 -> Permissions.COMMANDS_ADMIN;
            case Integer.MIN_VALUE, 0 -> null;
            default -> Permissions.COMMANDS_OWNER;
        };
    }

    /**
     * Immutable copy of the four cached methods, so one call sees a consistent set; unavailable()
     * carries all nulls, which invoke turns into a null result.
     */
    private record PermissionMethods(
        Method sourceBooleanCheck,
        Method sourceLevelCheck,
        Method playerBooleanCheck,
        Method playerLevelCheck
    ) {
        private static PermissionMethods unavailable() {
            return new PermissionMethods(null, null, null, null);
        }
    }
}
