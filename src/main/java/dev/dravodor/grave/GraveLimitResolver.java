/*
 * Finds a player's grave limit as the highest numbered limit permission they hold, checking 1 to
 * 512 with a default of false. When none is granted, it falls back to the configured grave-limit.
 * All 512 nodes are checked on every call.
 */
package dev.dravodor.grave;

import dev.dravodor.compat.PermissionBridge;
import dev.dravodor.compat.PermissionNodes;

import net.minecraft.server.level.ServerPlayer;

public final class GraveLimitResolver {

    private static final int FALLBACK_SCAN_MAX = 512;

    private GraveLimitResolver() {
    }

    public static int resolve(ServerPlayer player, GraveConfigView config) {
        int configured = config.graveLimit();
        int highest = -1;
        for (int limit = 1; limit <= FALLBACK_SCAN_MAX; limit++) {
            if (PermissionBridge.check(player, PermissionNodes.limit(limit), false)) {
                highest = Math.max(highest, limit);
            }
        }
        return highest == -1 ? configured : highest;
    }
}
