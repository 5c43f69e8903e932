// Stand-in for Minecraft's CommandSourceStack: who runs a command (the console or a player), its op level and where answers go.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final String textName;
    private final Entity entity;
    private final int opLevel;

    public CommandSourceStack(MinecraftServer server, String textName, Entity entity, int opLevel) {
        this.server = server;
        this.textName = textName;
        this.entity = entity;
        this.opLevel = opLevel;
    }

    public Entity getEntity() {
        return this.entity;
    }

    public Vec3 getPosition() {
        return this.entity == null ? Vec3.ZERO : this.entity.position();
    }

    public PermissionSet permissions() {
        return PermissionSet.forOpLevel(this.opLevel);
    }

    /**
     * Ignores broadcastToAdmins; the game can also relay such messages to operators when it is
     * true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        this.server.sendMessage(this.entity == null ? null : this.textName, message.get(), false);
    }

    public void sendFailure(Component message) {
        this.server.sendMessage(this.entity == null ? null : this.textName, message, true);
    }
}
