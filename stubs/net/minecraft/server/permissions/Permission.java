// Stand-in for Minecraft's Permission: here only the command op level a permission needs.
package net.minecraft.server.permissions;

public interface Permission {
    record HasCommandLevel(int level) implements Permission {
    }
}
