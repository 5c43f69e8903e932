/*
 * Holds a grave's head entity id and optional hologram id, and lists whichever are set.
 */
package dev.dravodor.visual;

import java.util.List;
import java.util.UUID;

public record GraveVisualHandle(UUID headEntityId, UUID hologramEntityId) {
    public List<UUID> entityIds() {
        // List.of rejects null elements, so a missing hologram is left out of the list.
        if (hologramEntityId == null) {
            return List.of(headEntityId);
        }
        return List.of(headEntityId, hologramEntityId);
    }
}
