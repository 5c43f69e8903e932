/*
 * Snapshot of what a player's death captured: who died and how, where, the hotbar and main-hand
 * state, the grave items, the items to restore, and the experience amounts.
 */
package dev.dravodor.death;

import dev.dravodor.grave.GraveLocation;
import dev.dravodor.grave.GraveStoredItem;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public record PendingDeathCapture(
        UUID ownerId,
        String ownerName,
        String ownerTexture,
        String deathCause,
        GraveLocation location,
        int selectedHotbarSlot,
        ItemStack mainHandItem,
        List<GraveStoredItem> graveItems,
        List<ItemStack> restoreInventory,
        int storedXp,
        int restoreTotalXp,
        long capturedAt) {

    /**
     * True whenever the restore list has at least one entry; it checks the list's size, not the
     * stacks inside it.
     */
    public boolean clearsInventory() {
        return !this.restoreInventory.isEmpty();
    }

    /**
     * Either experience figure being positive is enough.
     */
    public boolean clearsXp() {
        return this.restoreTotalXp > 0 || this.storedXp > 0;
    }
}
