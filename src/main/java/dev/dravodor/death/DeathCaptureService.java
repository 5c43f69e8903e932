/*
 * Turns a player's death into a grave in two steps driven by Fabric death events, with one pending
 * capture per player UUID shared between the steps. Before the death is allowed, it checks the
 * world, the permission and the death cause, snapshots inventory and experience, clears what it
 * takes from the player and records a pending capture; this hook always lets the death proceed.
 * After the death, the pending capture becomes a Grave, which is registered, shown and announced,
 * and the capture is then dropped from the map. tick gives the snapshot back to any player who is
 * alive again while a capture is still pending.
 */
package dev.dravodor.death;

import com.mojang.authlib.properties.Property;

import dev.dravodor.DravoDorConstants;
import dev.dravodor.compat.PermissionBridge;
import dev.dravodor.compat.PermissionNodes;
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

public final class DeathCaptureService {
    private static final DeathCaptureService INSTANCE = new DeathCaptureService();

    /**
     * Keyed by player UUID, so a new capture for a player replaces any older one; entries leave
     * only through finalizeDeath or tick.
     */
    private final Map<UUID, PendingDeathCapture> pending = new ConcurrentHashMap<>();

    private DeathCaptureService() {
    }

    public static DeathCaptureService get() {
        return INSTANCE;
    }

    public void register() {
        // Exceptions are logged and swallowed, and true is returned in every case, so a failed
        // capture never stops the death itself.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, damageSource, amount) -> {
            if (entity instanceof ServerPlayer player) {
                try {
                    capturePendingDeath(player, damageSource);
                } catch (Exception exception) {
                    DravoDorConstants.LOGGER.error("Failed to capture pending grave for {}", player.getGameProfile().name(), exception);
                }
            }
            return true;
        });
        // finalizeDeath does nothing when no pending entry exists for the player.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            if (entity instanceof ServerPlayer player) {
                try {
                    finalizeDeath(player);
                } catch (Exception exception) {
                    DravoDorConstants.LOGGER.error("Failed to finalize grave for {}", player.getGameProfile().name(), exception);
                }
            }
        });
    }

    // Gives back captured items and xp to players who are alive again while a capture is still pending.
    public void tick(MinecraftServer server) {
        if (this.pending.isEmpty()) {
            return;
        }

        // Candidates are gathered first and removed in a second pass, so the map is not changed
        // while it is being iterated.
        List<UUID> restoreQueue = new ArrayList<>();
        for (Map.Entry<UUID, PendingDeathCapture> entry : this.pending.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Offline or still-dead players keep their entry, so it is retried on a later tick
            // once they are online and alive.
            if (player == null || !player.isAlive() || player.isDeadOrDying()) {
                continue;
            }

            restoreQueue.add(entry.getKey());
        }

        for (UUID playerId : restoreQueue) {
            // A null result means the entry was already taken, for example by finalizeDeath, so
            // nothing is restored twice.
            PendingDeathCapture capture = this.pending.remove(playerId);
            if (capture == null) {
                continue;
            }

            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null) {
                continue;
            }

            restoreCancelledDeath(player, capture);
        }
    }

    private void capturePendingDeath(ServerPlayer player, DamageSource damageSource) {
        DravoDorRuntime runtime = DravoDorRuntimeManagerAccess.require();
        ServerLevel level = player.level();
        String externalWorld = GraveLocation.externalWorldName(level.dimension());
        // Guards run in order: disabled world, missing allowgraves permission (granted by default
        // when no permissions provider answers), then blacklisted death cause; any of them returns
        // before the player is touched.
        if (runtime.config().getStringList("disabled-worlds").contains(externalWorld)) {
            if (DravoDorConstants.DEBUG) {
                DravoDorConstants.LOGGER.info("[debug] Skipping grave for {}: world '{}' is disabled", player.getGameProfile().name(), externalWorld);
            }
            return;
        }

        if (!PermissionBridge.check(player, PermissionNodes.ALLOW_GRAVES, true)) {
            if (DravoDorConstants.DEBUG) {
                DravoDorConstants.LOGGER.info("[debug] Skipping grave for {}: missing {}", player.getGameProfile().name(), PermissionNodes.ALLOW_GRAVES);
            }
            return;
        }

        if (isBlacklistedDeathCause(runtime, player, damageSource)) {
            if (DravoDorConstants.DEBUG) {
                DravoDorConstants.LOGGER.info("[debug] Skipping grave for {}: death cause is blacklisted", player.getGameProfile().name());
            }
            return;
        }

        boolean keepInventory = level.getGameRules().get(GameRules.KEEP_INVENTORY);
        boolean storeItems = runtime.config().getBoolean("store-items", true);
        boolean overrideKeepInventory = runtime.config().getBoolean("override-keep-inventory", false);
        // Items are taken only when storing is on and keep-inventory is off or overridden; for
        // example, keepInventory true with override false leaves the items with the player and the
        // snapshot empty.
        boolean captureItems = storeItems && (!keepInventory || overrideKeepInventory);
        List<ItemStack> inventorySnapshot = captureItems ? snapshotInventory(player.getInventory()) : List.of();
        int capturedSelectedHotbarSlot = GraveInventoryLayout.sanitizeSelectedHotbarSlot(player.getInventory().getSelectedSlot());
        ItemStack capturedMainHandItem = ItemStack.EMPTY;
        List<GraveStoredItem> capturedItems = List.of();
        if (captureItems) {
            CapturedInventory capturedInventory = captureInventory(runtime, player.getInventory(), inventorySnapshot);
            capturedSelectedHotbarSlot = capturedInventory.selectedHotbarSlot();
            capturedMainHandItem = capturedInventory.mainHandItem();
            capturedItems = capturedInventory.graveItems();
        }

        boolean storeXp = runtime.config().getBoolean("store-xp", true);
        boolean overrideKeepLevel = runtime.config().getBoolean("override-keep-level", false);
        // Experience follows the same keep-inventory rule, but with its own override-keep-level
        // switch.
        boolean captureXp = storeXp && (!keepInventory || overrideKeepLevel);
        int totalXp = captureXp ? computeTotalExperience(player) : 0;
        int storedXp = 0;
        if (captureXp) {
            // The grave stores a percentage of the total while the player loses all of it; with
            // 100 points and 0.5, storedXp is 50, and totalXp stays 100 for restoration.
            storedXp = Math.round(totalXp * runtime.config().getFloat("xp-keep-percentage", 1.0F));
        }

        // A capture with no main-hand item, no items and no stored xp is dropped before anything
        // is cleared.
        if (capturedMainHandItem.isEmpty() && capturedItems.isEmpty() && storedXp == 0) {
            if (DravoDorConstants.DEBUG) {
                DravoDorConstants.LOGGER.info("[debug] Skipping grave for {}: nothing to store (empty inventory, no xp)",
                    player.getGameProfile().name());
            }
            return;
        }

        if (DravoDorConstants.DEBUG) {
            DravoDorConstants.LOGGER.info("[debug] Capturing grave for {}: {} items, {} xp",
                player.getGameProfile().name(), capturedItems.size(), storedXp);
        }

        GraveLocation location = createLocation(runtime, level, player.position(), player.getYRot(), player.getXRot());
        PendingDeathCapture capture = new PendingDeathCapture(
            player.getUUID(),
            player.getGameProfile().name(),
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

        // The flags record which clearing steps finished, so on failure only those are undone
        // before the exception reaches the ALLOW_DEATH handler.
        boolean inventoryCleared = false;
        boolean experienceCleared = false;
        try {
            if (captureItems) {
                for (int slot = 0; slot < inventorySnapshot.size(); slot++) {
                    // Blacklisted items are left in their slots and stay in the player's
                    // inventory.
                    if (!ItemFilter.isBlacklisted(runtime, inventorySnapshot.get(slot))) {
                        player.getInventory().setItem(slot, ItemStack.EMPTY);
                    }
                }
                inventoryCleared = true;
            }

            if (captureXp) {
                player.setExperiencePoints(0);
                player.setExperienceLevels(0);
                experienceCleared = true;
            }

            // The capture becomes pending only after clearing succeeds, so a failed clear leaves
            // no entry for tick or finalizeDeath.
            this.pending.put(player.getUUID(), capture);
        } catch (RuntimeException exception) {
            if (inventoryCleared) {
                restoreInventory(player.getInventory(), inventorySnapshot);
            }
            if (experienceCleared) {
                restoreExperience(player, totalXp);
            }
            throw exception;
        }
    }

    private void finalizeDeath(ServerPlayer player) {
        // get rather than remove: if building or registering the grave fails, the entry stays, and
        // tick hands the snapshot back once the player is alive again.
        PendingDeathCapture capture = this.pending.get(player.getUUID());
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
            // When addGrave returns a grave, that grave is removed through GraveRuntimeView.
            runtime.graveRegistry().addGrave(grave, player).ifPresent(evicted -> GraveRuntimeView.removeGrave(runtime, evicted));
            graveRegistered = true;
            GraveVisualManager.get().spawn(runtime, grave);
            sendDeathMessage(runtime, player, grave);
            // The two-argument remove drops the entry only if it still maps to this capture, so a
            // newer capture stored in the meantime survives.
            this.pending.remove(player.getUUID(), capture);
            DravoDorConstants.LOGGER.info("Spawned grave for {}", capture.ownerName());
        } catch (RuntimeException exception) {
            // Once registered, the grave holds the items, so the entry is dropped even if spawning
            // or messaging fails; keeping it would let tick restore the same items to the
            // respawned player.
            if (graveRegistered) {
                this.pending.remove(player.getUUID(), capture);
            }
            throw exception;
        }
    }

    private static boolean isBlacklistedDeathCause(DravoDorRuntime runtime, ServerPlayer player, DamageSource damageSource) {
        try {
            return DeathCauseMatcher.isBlacklisted(runtime.config().getStringList("blacklisted-death-causes"), damageSource);
        } catch (RuntimeException exception) {
            DravoDorConstants.LOGGER.error(
                "Failed to match death cause for {}. Proceeding without blacklist suppression.",
                player.getGameProfile().name(),
                exception
            );
            // A failing matcher counts as not blacklisted, so the grave is still created.
            return false;
        }
    }

    /**
     * The stack in the sanitized selected hotbar slot becomes the main-hand item, and every other
     * non-empty, non-blacklisted stack becomes a GraveStoredItem tagged with its slot index; with
     * slot 2 selected, slot 2 goes to the main hand and slot 5 is stored as slot 5.
     */
    private static CapturedInventory captureInventory(DravoDorRuntime runtime, Inventory inventory, List<ItemStack> inventorySnapshot) {
        int selectedHotbarSlot = GraveInventoryLayout.sanitizeSelectedHotbarSlot(inventory.getSelectedSlot());
        ItemStack mainHandItem = ItemStack.EMPTY;
        List<GraveStoredItem> graveItems = new ArrayList<>();

        for (int slot = 0; slot < inventorySnapshot.size(); slot++) {
            ItemStack snapshot = inventorySnapshot.get(slot);
            if (snapshot == null || snapshot.isEmpty() || ItemFilter.isBlacklisted(runtime, snapshot)) {
                continue;
            }

            if (slot == selectedHotbarSlot) {
                mainHandItem = snapshot.copy();
            } else {
                graveItems.add(new GraveStoredItem(slot, snapshot));
            }
        }

        return new CapturedInventory(selectedHotbarSlot, mainHandItem, graveItems);
    }

    private static List<ItemStack> snapshotInventory(Inventory inventory) {
        // Every slot is copied, empty ones included, so list index equals inventory slot and later
        // changes to the live inventory do not reach the copies.
        List<ItemStack> contents = new ArrayList<>(inventory.getContainerSize());
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            contents.add(stack == null ? ItemStack.EMPTY : stack.copy());
        }
        return contents;
    }

    private static void restoreCancelledDeath(ServerPlayer player, PendingDeathCapture capture) {
        if (capture.clearsInventory()) {
            restoreInventory(player.getInventory(), capture.restoreInventory());
        }

        if (capture.clearsXp()) {
            restoreExperience(player, capture.restoreTotalXp());
        }
    }

    private static void restoreInventory(Inventory inventory, List<ItemStack> snapshot) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            // Every slot is overwritten, slots beyond the snapshot are emptied, and copying keeps
            // the snapshot reusable.
            ItemStack restored = slot < snapshot.size() ? snapshot.get(slot).copy() : ItemStack.EMPTY;
            inventory.setItem(slot, restored);
        }
    }

    private static void restoreExperience(ServerPlayer player, int totalXp) {
        // Level and points are zeroed first so that giveExperiencePoints rebuilds level and
        // progress from the total alone.
        player.setExperiencePoints(0);
        player.setExperienceLevels(0);
        if (totalXp > 0) {
            player.giveExperiencePoints(totalXp);
        }
    }

    private static int computeTotalExperience(ServerPlayer player) {
        // Points for full levels plus the rounded fraction of the current level; level 5 gives 25
        // + 30 = 55, and progress 0.5 of 17 needed adds round(8.5) = 9, for a total of 64.
        return experienceAtLevel(player.experienceLevel) + Math.round(player.experienceProgress * player.getXpNeededForNextLevel());
    }

    private static String captureTexture(ServerPlayer player) {
        // Value of the first textures property of the game profile, or null when there is none.
        Collection<Property> props = player.getGameProfile().properties().get("textures");
        if (props != null && !props.isEmpty()) {
            return props.iterator().next().value();
        }
        return null;
    }

    private static String resolveDeathCause(ServerPlayer player, DamageSource damageSource) {
        // A leading display name plus a space, then a leading "was ", are stripped and the first
        // letter is upper-cased, so "P was slain by Zombie" for a player shown as P becomes "Slain
        // by Zombie"; a blank message or a blank remainder gives "Died".
        String fullMessage = damageSource.getLocalizedDeathMessage(player).getString().trim();
        if (fullMessage.isBlank()) {
            return "Died";
        }

        String playerName = player.getDisplayName().getString().trim();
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

    private static int experienceAtLevel(int level) {
        // Piecewise total points to reach a level: L*L + 6L up to 16 (16 gives 352), 2.5L² - 40.5L
        // + 360 up to 31 (17 gives 394), and 4.5L² - 162.5L + 2220 above that (32 gives 1628).
        if (level <= 16) {
            return level * level + 6 * level;
        }
        if (level <= 31) {
            return (int) Math.floor(2.5D * level * level - 40.5D * level + 360.0D);
        }
        return (int) Math.floor(4.5D * level * level - 162.5D * level + 2220.0D);
    }

    private static GraveLocation createLocation(DravoDorRuntime runtime, ServerLevel level, Vec3 originalPosition, float yaw, float pitch) {
        // Lowering by half a block, flooring and adding 0.5 centres the grave on a block; y 64.0
        // becomes 63.5 and x 10.3 becomes 10.5 before clamping.
        Vec3 moved = originalPosition.add(0.0D, -0.5D, 0.0D);
        Vec3 centered = new Vec3(Math.floor(moved.x) + 0.5D, Math.floor(moved.y) + 0.5D, Math.floor(moved.z) + 0.5D);
        // Default height bounds passed to clampY are 0 to 319 in the nether and end and -64 to 319
        // elsewhere; only Y is replaced by the clamped value.
        int defaultMin = (Level.NETHER.equals(level.dimension()) || Level.END.equals(level.dimension())) ? 0 : -64;
        int defaultMax = 319;
        GraveLocation preliminary = GraveLocation.fromLevel(level, centered, yaw, pitch);
        int clampedY = GraveRuntimeView.clampY(runtime, preliminary, defaultMin, defaultMax);
        return new GraveLocation(
            preliminary.worldName(),
            preliminary.x(),
            clampedY,
            preliminary.z(),
            preliminary.yaw(),
            preliminary.pitch()
        );
    }

    private static void sendDeathMessage(DravoDorRuntime runtime, ServerPlayer player, Grave grave) {
        // Off unless death-message.enabled is true; coordinates in the placeholders are floored,
        // so 63.5 prints as 63.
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
        player.sendSystemMessage(runtime.messages().get("death-message.message", placeholders));
    }

    /**
     * Result of captureInventory: the slot treated as main hand, its item (EMPTY if none) and the
     * remaining stored items.
     */
    private record CapturedInventory(
        int selectedHotbarSlot,
        ItemStack mainHandItem,
        List<GraveStoredItem> graveItems
    ) {
    }
}
