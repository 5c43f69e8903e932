// Stand-in for Minecraft's Player: profile, inventory, XP with vanilla's level maths, and the open menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public float experienceProgress;
    private Component menuTitle;
    private int containerCounter;
    private boolean shiftKeyDown;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() {
        return this.gameProfile;
    }

    @Override
    public Component getDisplayName() {
        return Component.literal(this.gameProfile.name());
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return this.inventory.getItem(inventorySlot(slot));
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        this.inventory.setItem(inventorySlot(slot), stack);
    }

    private int inventorySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> this.inventory.getSelectedSlot();
            case OFFHAND -> Inventory.SLOT_OFFHAND;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }

    public boolean isShiftKeyDown() {
        return this.shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /**
     * Always false here, while a real server player reports true in spectator mode.
     */
    public boolean isSpectator() {
        return false;
    }

    public int getXpNeededForNextLevel() {
        if (this.experienceLevel >= 30) {
            return 112 + (this.experienceLevel - 30) * 9;
        }
        return this.experienceLevel >= 15 ? 37 + (this.experienceLevel - 15) * 5 : 7 + this.experienceLevel * 2;
    }

    /**
     * Unlike vanilla, negative points never lower the level and no score or total experience is
     * kept, so progress can drop below zero.
     */
    public void giveExperiencePoints(int points) {
        this.experienceProgress += (float) points / getXpNeededForNextLevel();
        while (this.experienceProgress >= 1.0F) {
            this.experienceProgress = (this.experienceProgress - 1.0F) * getXpNeededForNextLevel();
            this.experienceLevel++;
            this.experienceProgress /= getXpNeededForNextLevel();
        }
    }

    /**
     * Vanilla also zeroes progress when the level would fall below zero, but this stub keeps it.
     */
    public void giveExperienceLevels(int levels) {
        this.experienceLevel = Math.max(0, this.experienceLevel + levels);
    }

    public void setExperiencePoints(int points) {
        // Unclamped here, unlike vanilla, which keeps progress just below one.
        this.experienceProgress = (float) points / getXpNeededForNextLevel();
    }

    public void setExperienceLevels(int levels) {
        this.experienceLevel = levels;
    }

    public Component getMenuTitle() {
        return this.menuTitle;
    }

    public OptionalInt openMenu(MenuProvider provider) {
        if (this.containerMenu != null) {
            closeContainer();
        }
        this.containerCounter = this.containerCounter % 100 + 1;
        this.containerMenu = provider.createMenu(this.containerCounter, this.inventory, this);
        this.menuTitle = provider.getDisplayName();
        return OptionalInt.of(this.containerCounter);
    }

    public void closeContainer() {
        AbstractContainerMenu menu = this.containerMenu;
        this.containerMenu = null;
        this.menuTitle = null;
        if (menu != null) {
            menu.removed(this);
        }
    }
}
