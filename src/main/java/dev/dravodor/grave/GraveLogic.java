/*
 * Permission checks for using graves, driven by config flags and the permission bridge. Anyone may
 * open a grave unless interact-only-own is set; then only the owner or a holder of axgraves.admin
 * may. Instant pickup needs the feature on, a sneaking player who is not a spectator, and
 * ownership when instant-pickup-only-own is set.
 */
package dev.dravodor.grave;

import dev.dravodor.compat.PermissionBridge;
import dev.dravodor.runtime.DravoDorRuntime;

import net.minecraft.server.level.ServerPlayer;

public final class GraveLogic {

    private GraveLogic() {
    }

    public static boolean canOpen(DravoDorRuntime runtime, Grave grave, ServerPlayer opener) {
        if (!runtime.config().getBoolean("interact-only-own", false)) {
            return true;
        }
        return grave.ownerId().equals(opener.getUUID()) || PermissionBridge.check(opener, "axgraves.admin", 4);
    }

    public static boolean canInstantPickup(DravoDorRuntime runtime, Grave grave, ServerPlayer opener) {
        if (!runtime.config().getBoolean("enable-instant-pickup", true)) {
            return false;
        }
        if (!opener.isShiftKeyDown()) {
            return false;
        }
        if (runtime.config().getBoolean("instant-pickup-only-own", false) && !grave.ownerId().equals(opener.getUUID())) {
            return false;
        }
        return !opener.isSpectator();
    }

    public static boolean canTeleportBypass(ServerPlayer player) {
        return PermissionBridge.check(player, "axgraves.tp.bypass", 4);
    }
}
