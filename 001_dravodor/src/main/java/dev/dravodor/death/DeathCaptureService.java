/*
 * Turns a player's death into a grave in two steps tied to Fabric's ALLOW_DEATH and AFTER_DEATH
 * events. Before death, capturePendingDeath checks world, permission, death cause and config,
 * copies inventory and experience, clears what the grave will hold, and parks the result in the
 * shared pending map keyed by player UUID. After death, finalizeDeath builds a Grave from that
 * entry, registers and spawns it, and sends the optional message. While an entry is still pending,
 * tick hands its items and experience back to a player who is alive again. An entry must therefore
 * stay in pending until the grave is registered, and be removed right after.
 */
package dev.dravodor.death;

import com.mojang.authlib.properties.Property;

import dev.dravodor.DravoDorConstants;
import dev.dravodor.compat.PermissionBridge;
import dev.dravodor.grave.Grave;
import dev.dravodor.grave.GraveInventoryLayout;
import dev.dravodor.grave.GraveLocation;
import dev.dravodor.grave.GraveRuntimeView;
import dev.dravodor.grave.GraveStoredItem;
import dev.dravodor.grave.ItemFilter;
import dev.dravodor.runtime.DravoDorRuntime;
import dev.dravodor.visual.GraveVisualManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class DeathCaptureService {
    private static final DeathCaptureService INSTANCE = new DeathCaptureService();
    /**
     * Carries captures from the first death event to the second and to tick, one entry per player
     * UUID; a later put for the same player replaces the earlier capture.
     */
    private final Map<UUID, PendingDeathCapture> pending = new ConcurrentHashMap<>();

    private DeathCaptureService() {}

    public static DeathCaptureService get() {
        return INSTANCE;
    }

    /**
     * Each call adds another pair of listeners, so this is meant to run once.
     */
    public void register() {
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, damageSource, amount) -> {
            if (entity instanceof class_3222 player) {
                try {
                    capturePendingDeath(player, damageSource);
                } catch (Exception exception) {
                    DravoDorConstants.LOGGER.error("Failed to capture pending grave for {}", player.method_7334().name(), exception);
                }
            }
            // Always lets the death go ahead: a failed capture is only logged, and the player then
            // dies without a grave.
            return true;
        });
        // finalizeDeath returns at once when no capture was parked, for example when a check in
        // capturePendingDeath skipped the grave.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            if (entity instanceof class_3222 player) {
                try {
                    finalizeDeath(player);
                } catch (Exception exception) {
                    DravoDorConstants.LOGGER.error("Failed to finalize grave for {}", player.method_7334().name(), exception);
                }
            }
        });
    }

    public void tick(MinecraftServer server) {
        if (pending.isEmpty()) {
            return;
        }

        // A player who is alive again while still pending had the death cancelled
        List<UUID> restoreQueue = new ArrayList<>();
        // First pass only collects IDs: offline players are skipped and keep their entry, and
        // players for whom method_5805() is false or method_29504() is true are still treated as
        // dying.
        for (Map.Entry<UUID, PendingDeathCapture> entry : pending.entrySet()) {
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            if (player == null) {
                continue;
            }
            if (!player.method_5805() || player.method_29504()) {
                continue;
            }
            restoreQueue.add(entry.getKey());
        }

        for (UUID playerId : restoreQueue) {
            // Removing before restoring hands each capture back at most once; null means another
            // path already removed it.
            PendingDeathCapture capture = pending.remove(playerId);
            if (capture == null) {
                continue;
            }
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player == null) {
                continue;
            }
            restoreCancelledDeath(player, capture);
        }
    }

    private void capturePendingDeath(class_3222 player, class_1282 damageSource) {
        DravoDorRuntime runtime = DravoDorRuntimeManagerAccess.require();
        class_3218 level = player.method_51469();
        String externalWorld = GraveLocation.externalWorldName(level.method_27983());
        // The list is matched against the exact external world name.
        if (runtime.config().getStringList("disabled-worlds").contains(externalWorld)) {
            if (DravoDorConstants.DEBUG) {
                DravoDorConstants.LOGGER.info("[debug] Skipping grave for {}: world '{}' is disabled", player.method_7334().name(), externalWorld);
            }
            return;
        }
        if (!PermissionBridge.check(player, "axgraves.allowgraves", true)) {
            if (DravoDorConstants.DEBUG) {
                DravoDorConstants.LOGGER.info("[debug] Skipping grave for {}: missing axgraves.allowgraves", player.method_7334().name());
            }
            return;
        }

        if (isBlacklistedDeathCause(runtime, player, damageSource)) {
            if (DravoDorConstants.DEBUG) {
                DravoDorConstants.LOGGER.info("[debug] Skipping grave for {}: death cause is blacklisted", player.method_7334().name());
            }
            return;
        }

        // Vanilla `keepInventory` gamerule — when on, the player keeps everything through death
        boolean keepInventory = level.method_64395().method_8355(class_1928.field_19389);
        boolean storeItems = runtime.config().getBoolean("store-items", true);
        boolean overrideKeepInventory = runtime.config().getBoolean("override-keep-inventory", false);
        // Example: with keepInventory on and override-keep-inventory false, nothing is captured
        // and the player's items are left alone.
        boolean captureItems = storeItems && (!keepInventory || overrideKeepInventory);
        // An empty snapshot here is what later makes clearsInventory() false, so tick will not
        // overwrite the inventory.
        List<class_1799> inventorySnapshot = captureItems ? snapshotInventory(player.method_31548()) : List.of();
        // Recorded even when items are not captured, so the grave still knows the hotbar slot.
        int capturedSelectedHotbarSlot = GraveInventoryLayout.sanitizeSelectedHotbarSlot(player.method_31548().method_67532());
        class_1799 capturedMainHandItem = class_1799.field_8037;
        List<GraveStoredItem> capturedItems = List.of();
        if (captureItems) {
            CapturedInventory capturedInventory = captureInventory(runtime, player.method_31548(), inventorySnapshot);
            capturedSelectedHotbarSlot = capturedInventory.selectedHotbarSlot();
            capturedMainHandItem = capturedInventory.mainHandItem();
            capturedItems = capturedInventory.graveItems();
        }

        boolean storeXp = runtime.config().getBoolean("store-xp", true);
        boolean overrideKeepLevel = runtime.config().getBoolean("override-keep-level", false);
        // Experience follows the same keepInventory rule but has its own override flag.
        boolean captureXp = storeXp && (!keepInventory || overrideKeepLevel);
        int totalXp = captureXp ? computeTotalExperience(player) : 0;
        int storedXp = 0;
        if (captureXp) {
            // Example: 352 total points at 0.5 store Math.round(176.0) = 176; totalXp stays whole
            // so a cancelled death can return all of it.
            storedXp = Math.round(totalXp * runtime.config().getFloat("xp-keep-percentage", 1.0f));
        }

        // A grave with only xp is still made, but when xp-keep-percentage rounds storedXp to 0 and
        // there are no items, nothing is parked and nothing is cleared.
        if (capturedMainHandItem.method_7960() && capturedItems.isEmpty() && storedXp == 0) {
            if (DravoDorConstants.DEBUG) {
                DravoDorConstants.LOGGER.info("[debug] Skipping grave for {}: nothing to store (empty inventory, no xp)", player.method_7334().name());
            }
            return; // Nothing worth holding
        }

        if (DravoDorConstants.DEBUG) {
            DravoDorConstants.LOGGER.info("[debug] Capturing grave for {}: {} items, {} xp",
                    player.method_7334().name(), capturedItems.size(), storedXp);
        }

        GraveLocation location = createLocation(runtime, level, player.method_73189(), player.method_36454(), player.method_36455());
        PendingDeathCapture capture = new PendingDeathCapture(
                player.method_5667(),
                player.method_7334().name(),
                captureTexture(player),
                resolveDeathCause(player, damageSource),
                location,
                capturedSelectedHotbarSlot,
                capturedMainHandItem,
                capturedItems,
                inventorySnapshot,
                storedXp,
                totalXp,
                System.currentTimeMillis()
        );

        // These flags record which clearing step finished, so the catch undoes only finished
        // steps.
        boolean inventoryCleared = false;
        boolean experienceCleared = false;
        try {
            if (captureItems) {
                for (int slot = 0; slot < inventorySnapshot.size(); slot++) {
                    // Blacklisted stacks stay with the player, while the snapshot keeps every slot
                    // so a restore writes the full inventory back.
                    if (!ItemFilter.isBlacklisted(runtime, inventorySnapshot.get(slot))) {
                        player.method_31548().method_5447(slot, class_1799.field_8037);
                    }
                }
                inventoryCleared = true;
            }
            if (captureXp) {
                player.method_14228(0);
                player.method_14252(0);
                experienceCleared = true;
            }
            // Parked only after clearing has finished, so a pending entry always describes a
            // player whose items were already taken.
            pending.put(player.method_5667(), capture);
        } catch (RuntimeException exception) {
            if (inventoryCleared) {
                restoreInventory(player.method_31548(), inventorySnapshot);
            }
            if (experienceCleared) {
                restoreExperience(player, totalXp);
            }
            // Rethrown so the ALLOW_DEATH handler logs it; the death still proceeds without a
            // grave.
            throw exception;
        }
    }

    private void finalizeDeath(class_3222 player) {
        // Read with get, not remove, so if building or registering the grave fails the entry stays
        // and tick can later hand the items back.
        PendingDeathCapture capture = pending.get(player.method_5667());
        if (capture == null) {
            return;
        }

        DravoDorRuntime runtime = DravoDorRuntimeManagerAccess.require();
        Grave grave = new Grave(
                capture.location(),
                capture.ownerId(),
                capture.ownerName(),
                capture.ownerTexture(),
                capture.deathCause(),
                capture.selectedHotbarSlot(),
                capture.mainHandItem(),
                capture.graveItems(),
                capture.storedXp(),
                capture.capturedAt()
        );

        boolean graveRegistered = false;
        try {
            // addGrave may return an older grave it pushed out; that one is removed through
            // GraveRuntimeView.
            runtime.graveRegistry().addGrave(grave, player)
                    .ifPresent(evicted -> GraveRuntimeView.removeGrave(runtime, evicted));
            graveRegistered = true;
            GraveVisualManager.get().spawn(runtime, grave);
            sendDeathMessage(runtime, player, grave);
            // The two-argument remove deletes the entry only if it is still this capture, so a
            // newer capture put in meanwhile is kept.
            pending.remove(player.method_5667(), capture);
            DravoDorConstants.LOGGER.info("Spawned grave for {}", capture.ownerName());
        } catch (RuntimeException exception) {
            // Once the grave holds the items, the entry must go even on failure, or tick would
            // also return them to the respawned player and the items would exist twice.
            if (graveRegistered) {
                pending.remove(player.method_5667(), capture);
            }
            throw exception;
        }
    }

    /**
     * A failure while matching is logged and treated as not blacklisted, so the player still gets
     * a grave.
     */
    private static boolean isBlacklistedDeathCause(DravoDorRuntime runtime, class_3222 player, class_1282 damageSource) {
        try {
            return DeathCauseMatcher.isBlacklisted(runtime.config().getStringList("blacklisted-death-causes"), damageSource);
        } catch (RuntimeException exception) {
            DravoDorConstants.LOGGER.error(
                    "Failed to match death cause for {}. Proceeding without blacklist suppression.",
                    player.method_7334().name(),
                    exception
            );
            return false;
        }
    }

    /**
     * Splits the snapshot into the main-hand item and the rest, skipping null, empty and
     * blacklisted stacks. Example: with slot 0 selected, a stack in slot 0 becomes mainHandItem
     * and a stack in slot 5 becomes GraveStoredItem(5, stack); if slot 0 is empty, mainHandItem
     * stays class_1799.field_8037.
     */
    private static CapturedInventory captureInventory(DravoDorRuntime runtime, class_1661 inventory, List<class_1799> inventorySnapshot) {
        int selectedHotbarSlot = GraveInventoryLayout.sanitizeSelectedHotbarSlot(inventory.method_67532());
        class_1799 mainHandItem = class_1799.field_8037;
        List<GraveStoredItem> graveItems = new ArrayList<>();
        for (int slot = 0; slot < inventorySnapshot.size(); slot++) {
            class_1799 snapshot = inventorySnapshot.get(slot);
            if (snapshot == null || snapshot.method_7960() || ItemFilter.isBlacklisted(runtime, snapshot)) {
                continue;
            }
            if (slot == selectedHotbarSlot) {
                mainHandItem = snapshot.method_7972();
            } else {
                graveItems.add(new GraveStoredItem(slot, snapshot));
            }
        }
        return new CapturedInventory(selectedHotbarSlot, mainHandItem, graveItems);
    }

    /**
     * Produces exactly one entry per slot in method_5439() order, with null slots replaced by
     * class_1799.field_8037, so list indexes equal slot numbers.
     */
    private static List<class_1799> snapshotInventory(class_1661 inventory) {
        List<class_1799> contents = new ArrayList<>(inventory.method_5439());
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            contents.add(stack == null ? class_1799.field_8037 : stack.method_7972());
        }
        return contents;
    }

    /**
     * Each part is restored only if it was cleared at capture time, as recorded by the capture's
     * own flags.
     */
    private static void restoreCancelledDeath(class_3222 player, PendingDeathCapture capture) {
        if (capture.clearsInventory()) {
            restoreInventory(player.method_31548(), capture.restoreInventory());
        }
        if (capture.clearsXp()) {
            restoreExperience(player, capture.restoreTotalXp());
        }
    }

    /**
     * Overwrites every slot; any slot past the end of the snapshot is set to
     * class_1799.field_8037.
     */
    private static void restoreInventory(class_1661 inventory, List<class_1799> snapshot) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 restored = slot < snapshot.size() ? snapshot.get(slot).method_7972() : class_1799.field_8037;
            inventory.method_5447(slot, restored);
        }
    }

    /**
     * Both values are reset to 0 first so the points are added from zero rather than on top of
     * what the player has now.
     */
    private static void restoreExperience(class_3222 player, int totalXp) {
        player.method_14228(0);
        player.method_14252(0);
        if (totalXp > 0) {
            player.method_7255(totalXp);
        }
    }

    /**
     * Adds experienceAtLevel for field_7520 to Math.round(field_7510 * method_7349()); example: 16
     * and 0.5 with method_7349() returning 37 gives 352 + 19 = 371.
     */
    private static int computeTotalExperience(class_3222 player) {
        return experienceAtLevel(player.field_7520) + Math.round(player.field_7510 * player.method_7349());
    }

    /**
     * Returns the value of the first property under the "textures" key of
     * method_7334().properties(), or null when there is none.
     */
    private static String captureTexture(class_3222 player) {
        Collection<Property> textures = player.method_7334().properties().get("textures");
        if (textures == null || textures.isEmpty()) {
            return null;
        }
        return textures.iterator().next().value();
    }

    /**
     * Trims the player's name and a following "was " off the full death message and capitalises
     * the rest; example: "Name was shot by Skeleton" becomes "Shot by Skeleton", and "Name
     * drowned" becomes "Drowned". Any blank result becomes "Died".
     */
    private static String resolveDeathCause(class_3222 player, class_1282 damageSource) {
        String fullMessage = damageSource.method_5506(player).getString().trim();
        if (fullMessage.isBlank()) {
            return "Died";
        }

        String playerName = player.method_5476().getString().trim();
        String reason = fullMessage;
        if (!playerName.isBlank() && reason.startsWith(playerName + " ")) {
            reason = reason.substring(playerName.length() + 1).trim();
        }
        if (reason.startsWith("was ")) {
            reason = reason.substring(4).trim();
        }
        if (reason.isBlank()) {
            return "Died";
        }
        return Character.toUpperCase(reason.charAt(0)) + reason.substring(1);
    }

    /**
     * Points needed to reach a whole level, in three ranges: level 16 gives 256 + 96 = 352, level
     * 17 gives floor(722.5 - 688.5 + 360) = 394, level 32 gives floor(4608 - 5200 + 2220) = 1628,
     * and level 0 gives 0.
     */
    private static int experienceAtLevel(int level) {
        if (level <= 16) {
            return level * level + (6 * level);
        }
        if (level <= 31) {
            return (int) Math.floor(2.5D * level * level - 40.5D * level + 360.0D);
        }
        return (int) Math.floor(4.5D * level * level - 162.5D * level + 2220.0D);
    }

    private static GraveLocation createLocation(DravoDorRuntime runtime, class_3218 level, class_243 originalPosition, float yaw, float pitch) {
        class_243 moved = originalPosition.method_1031(0.0D, -0.5D, 0.0D);
        // Moves half a block down, then snaps to the block centre; example: (10.3, 64.0, -2.7)
        // becomes (10.5, 63.5, -2.5).
        class_243 centered = new class_243(Math.floor(moved.field_1352) + 0.5D, Math.floor(moved.field_1351) + 0.5D, Math.floor(moved.field_1350) + 0.5D);
        // Two specific dimension keys get 0 as the default lower bound and every other level gets
        // -64; both bounds are only defaults handed to clampY.
        int defaultMin = class_1937.field_25181.equals(level.method_27983()) || class_1937.field_25180.equals(level.method_27983()) ? 0 : -64;
        int defaultMax = 319;
        GraveLocation preliminary = GraveLocation.fromLevel(level, centered, yaw, pitch);
        int clampedY = GraveRuntimeView.clampY(runtime, preliminary, defaultMin, defaultMax);
        // Only y is replaced by the clamped value; world, x, z, yaw and pitch come from the
        // preliminary location.
        return new GraveLocation(preliminary.worldName(), preliminary.x(), clampedY, preliminary.z(), preliminary.yaw(), preliminary.pitch());
    }

    private static void sendDeathMessage(DravoDorRuntime runtime, class_3222 player, Grave grave) {
        // Off unless death-message.enabled is set to true.
        if (!runtime.messagesConfig().getBoolean("death-message.enabled", false)) {
            return;
        }
        Map<String, String> placeholders = Map.of(
                "%death-cause%", grave.deathCause(),
                "%world%", GraveRuntimeView.worldDisplayName(runtime, grave.location()),
                "%x%", Integer.toString((int) Math.floor(grave.location().x())),
                "%y%", Integer.toString((int) Math.floor(grave.location().y())),
                "%z%", Integer.toString((int) Math.floor(grave.location().z()))
        );
        player.method_64398(runtime.messages().get("death-message.message", placeholders));
    }

    /**
     * Result of captureInventory; graveItems never contains the selected slot, whose stack is held
     * in mainHandItem instead.
     */
    private record CapturedInventory(int selectedHotbarSlot, class_1799 mainHandItem, List<GraveStoredItem> graveItems) {
    }
}
