/*
 * Snapshot of one player's death taken before the player dies: what the grave will hold, plus the
 * full inventory and experience needed to undo the capture if the player turns out to be alive
 * again.
 */
package dev.dravodor.death;

import dev.dravodor.grave.GraveLocation;
import dev.dravodor.grave.GraveStoredItem;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1799;

public record PendingDeathCapture(
        UUID ownerId,
        String ownerName,
        String ownerTexture,
        String deathCause,
        GraveLocation location,
        int selectedHotbarSlot,
        class_1799 mainHandItem,
        List<GraveStoredItem> graveItems,
        List<class_1799> restoreInventory,
        int storedXp,
        int restoreTotalXp,
        long capturedAt
) {
    public boolean clearsInventory() {
        // True only when a snapshot was taken, since a capture without items stores an empty list.
        return !restoreInventory.isEmpty();
    }

    public boolean clearsXp() {
        // Zero in both fields means experience was not touched or there was none, so restoring is
        // skipped.
        return restoreTotalXp > 0 || storedXp > 0;
    }
}
