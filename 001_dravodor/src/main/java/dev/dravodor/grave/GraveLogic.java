/*
 * Config and permission checks run for a player acting on a grave. Each check reads its config
 * keys at call time, so reloaded values apply at once.
 */
package dev.dravodor.grave;

import dev.dravodor.compat.PermissionBridge;
import dev.dravodor.runtime.DravoDorRuntime;

import net.minecraft.class_3222;

public final class GraveLogic {

    private GraveLogic() {}

    public static boolean canOpen(DravoDorRuntime runtime, Grave grave, class_3222 opener) {
        // With interact-only-own off (the default), anyone may open; otherwise only the owner or a
        // holder of "axgraves.admin", with fallback level 4.
        if (!runtime.config().getBoolean("interact-only-own", false)) {
            return true;
        }
        return grave.ownerId().equals(opener.method_5667()) || PermissionBridge.check(opener, "axgraves.admin", 4);
    }

    public static boolean canInstantPickup(DravoDorRuntime runtime, Grave grave, class_3222 opener) {
        // All four gates must pass: enable-instant-pickup (default true), method_5715 true, the
        // owner check only when instant-pickup-only-own is set, and method_7325 false.
        if (!runtime.config().getBoolean("enable-instant-pickup", true)) {
            return false;
        }
        if (!opener.method_5715()) {
            return false;
        }
        if (runtime.config().getBoolean("instant-pickup-only-own", false)
            && !grave.ownerId().equals(opener.method_5667())) {
            return false;
        }
        return !opener.method_7325();
    }

    public static boolean canTeleportBypass(class_3222 player) {
        return PermissionBridge.check(player, "axgraves.tp.bypass", 4);
    }
}
