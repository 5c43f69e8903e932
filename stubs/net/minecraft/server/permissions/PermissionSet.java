// Stand-in for Minecraft's PermissionSet: what a player or command source may do, from its op level.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    boolean hasPermission(Permission permission);

    static PermissionSet forOpLevel(int opLevel) {
        return permission -> permission instanceof Permission.HasCommandLevel required && opLevel >= required.level();
    }
}
