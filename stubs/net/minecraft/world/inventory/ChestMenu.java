// Stand-in for Minecraft's ChestMenu: a chest-like container shown to a player; shift-click moves a stack into the inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> menuType, int containerId, Inventory playerInventory, Container container, int rows) {
        super(menuType, containerId);
        this.container = container;
        this.containerRows = rows;
    }

    public Container getContainer() {
        return this.container;
    }

    public int getRowCount() {
        return this.containerRows;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // Slot counts only the chest's own slots; vanilla's menu numbers the player's slots after
        // them, and shift-clicking one moves it into the chest.
        ItemStack stack = this.container.getItem(slot);
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack moving = stack.copy();
        player.getInventory().add(moving);
        this.container.setItem(slot, moving.isEmpty() ? ItemStack.EMPTY : moving);
        return moving.isEmpty() ? ItemStack.EMPTY : stack;
    }
}
