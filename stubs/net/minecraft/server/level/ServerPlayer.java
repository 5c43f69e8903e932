// Stand-in for Minecraft's ServerPlayer: a connected player, its op level, chat output, death and respawn as in vanilla.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private int opLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) this.level;
    }

    public void setOpLevel(int opLevel) {
        this.opLevel = opLevel;
    }

    public PermissionSet permissions() {
        return PermissionSet.forOpLevel(this.opLevel);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this.server, getGameProfile().name(), this, this.opLevel);
    }

    public void sendSystemMessage(Component message) {
        this.server.sendMessage(getGameProfile().name(), message, false);
    }

    public void teleport(TeleportTransition transition) {
        this.level = transition.newLevel();
        setPos(transition.position().x, transition.position().y, transition.position().z);
        setYRot(transition.yRot());
        setXRot(transition.xRot());
        transition.postTeleportTransition().onTransition(this);
    }

    // As vanilla: the menu closes, the death message goes out, and without keepInventory the inventory and some XP drop.
    @Override
    public void die(DamageSource source) {
        closeContainer();
        // The death message goes out whatever the showDeathMessages game rule says, which vanilla
        // checks first.
        this.server.sendMessage(null, source.getLocalizedDeathMessage(this), false);
        if (!level().getGameRules().get(GameRules.KEEP_INVENTORY)) {
            for (int slot = 0; slot < getInventory().getContainerSize(); slot++) {
                ItemStack stack = getInventory().getItem(slot);
                if (!stack.isEmpty()) {
                    level().addFreshEntity(new ItemEntity(level(), getX(), getY() + 1.32D, getZ(), stack));
                }
            }
            getInventory().clearContent();
            ExperienceOrb.award(level(), position(), Math.min(this.experienceLevel * 7, 100));
            this.experienceLevel = 0;
            this.experienceProgress = 0.0F;
        }
        super.die(source);
    }

    /**
     * The same player object is moved back and healed, whereas vanilla's PlayerList.respawn
     * replaces it with a new ServerPlayer.
     */
    public void respawn() {
        ServerLevel spawn = this.server.overworld();
        teleport(new TeleportTransition(spawn, MinecraftServer.SPAWN, Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
        setHealth(20.0F);
    }
}
