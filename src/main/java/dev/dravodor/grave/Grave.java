/*
 * Mutable in-memory grave that holds a dead player's items, main-hand item and stored experience,
 * under a random id made at construction. The main-hand stack is copied with ItemStack.copy on the
 * way in and out, and stored items go through their own copy(). storedItems() returns the live
 * list. Count, emptiness and age helpers feed the registry's despawn checks, and markRemoved sets
 * a flag that the registry reads to skip a grave it has already taken out.
 */
package dev.dravodor.grave;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public final class Grave {

    /**
     * No constructor takes an id, so every Grave instance gets a new random one.
     */
    private final UUID graveId = UUID.randomUUID();
    private final GraveLocation location;
    private final UUID ownerId;
    private final String ownerName;
    private final String ownerTexture;
    private final String deathCause;
    private final int selectedHotbarSlot;
    private ItemStack mainHandItem;
    private final List<GraveStoredItem> storedItems;
    private final long spawnedAt;

    private int storedXp;
    private boolean removed;

    public Grave(
            GraveLocation location,
            UUID ownerId,
            String ownerName,
            String ownerTexture,
            String deathCause,
            int selectedHotbarSlot,
            ItemStack mainHandItem,
            List<GraveStoredItem> storedItems,
            int storedXp,
            long spawnedAt) {
        this.location = location;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.ownerTexture = ownerTexture;
        // A null cause is stored as an empty string, so deathCause() never returns null.
        this.deathCause = deathCause == null ? "" : deathCause;
        // Hotbar indexes outside the selection range fall back to slot 0.
        this.selectedHotbarSlot = GraveInventoryLayout.sanitizeSelectedHotbarSlot(selectedHotbarSlot);
        // Null becomes ItemStack.EMPTY and any other stack is copied, so later changes to the
        // caller's stack do not reach the grave.
        this.mainHandItem = copyItem(mainHandItem);
        this.storedItems = copyStoredItems(storedItems);
        this.storedXp = storedXp;
        this.spawnedAt = spawnedAt;
    }

    public UUID graveId() {
        return this.graveId;
    }

    public GraveLocation location() {
        return this.location;
    }

    public UUID ownerId() {
        return this.ownerId;
    }

    public String ownerName() {
        return this.ownerName;
    }

    public String ownerTexture() {
        return this.ownerTexture;
    }

    public String deathCause() {
        return this.deathCause;
    }

    public int selectedHotbarSlot() {
        return this.selectedHotbarSlot;
    }

    /**
     * Returns the held stack itself; use copyMainHandItem when the result may be changed.
     */
    public ItemStack mainHandItem() {
        return this.mainHandItem;
    }

    public ItemStack copyMainHandItem() {
        return copyItem(this.mainHandItem);
    }

    public void replaceMainHandItem(ItemStack replacement) {
        this.mainHandItem = copyItem(replacement);
    }

    public long spawnedAt() {
        return this.spawnedAt;
    }

    public int storedXp() {
        return this.storedXp;
    }

    /**
     * Negative values are clamped to 0.
     */
    public void setStoredXp(int storedXp) {
        this.storedXp = Math.max(storedXp, 0);
    }

    /**
     * Live list: changes made through it change the grave directly.
     */
    public List<GraveStoredItem> storedItems() {
        return this.storedItems;
    }

    public List<GraveStoredItem> copyStoredItems() {
        return copyStoredItems(this.storedItems);
    }

    public List<ItemStack> copyItems() {
        List<ItemStack> copies = new ArrayList<>(this.storedItems.size());
        for (GraveStoredItem storedItem : this.storedItems) {
            copies.add(storedItem.copyStack());
        }
        return copies;
    }

    /**
     * Clears and refills the same list object, so anyone holding the storedItems() reference sees
     * the new contents.
     */
    public void replaceStoredItems(List<GraveStoredItem> replacement) {
        this.storedItems.clear();
        this.storedItems.addAll(copyStoredItems(replacement));
    }

    /**
     * Counts non-empty stacks, not item quantities: a main hand of 64 arrows plus one stored sword
     * gives 2.
     */
    public int itemCount() {
        int amount = 0;
        if (this.mainHandItem != null && !this.mainHandItem.isEmpty()) {
            amount++;
        }
        for (GraveStoredItem storedItem : this.storedItems) {
            ItemStack stack = storedItem.stack();
            if (stack != null && !stack.isEmpty()) {
                amount++;
            }
        }
        return amount;
    }

    /**
     * A grave with no items but some XP is not empty.
     */
    public boolean isEmpty() {
        return itemCount() == 0 && this.storedXp == 0;
    }

    public boolean removed() {
        return this.removed;
    }

    public void markRemoved() {
        this.removed = true;
    }

    /**
     * Clamped at 0, so a clock earlier than spawnedAt never gives a negative age.
     */
    public long ageMillis(long now) {
        return Math.max(0L, now - this.spawnedAt);
    }

    /**
     * A setting of -1 means never despawn and is reported as Long.MAX_VALUE. Otherwise, 180
     * seconds with 30 000 ms elapsed leaves 150 000 ms.
     */
    public long remainingMillis(long now, int despawnSeconds) {
        if (despawnSeconds == -1) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, (despawnSeconds * 1000L) - ageMillis(now));
    }

    private static List<GraveStoredItem> copyStoredItems(List<GraveStoredItem> source) {
        List<GraveStoredItem> copies = new ArrayList<>(source.size());
        for (GraveStoredItem storedItem : source) {
            copies.add(storedItem.copy());
        }
        return copies;
    }

    private static ItemStack copyItem(ItemStack stack) {
        if (stack == null) {
            return ItemStack.EMPTY;
        }
        return stack.copy();
    }
}
