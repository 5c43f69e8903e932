/*
 * Static helpers that act on a live grave: granting its stored XP to a player, mapping world names
 * and spawn heights through config, and tearing the grave down. Removal unregisters the grave if
 * it is not already marked removed, closes every open menu on it, spills its items and XP into the
 * world, then removes its visuals. The item and XP steps empty the grave's stored contents whether
 * or not anything is actually dropped, so a repeated removal finds nothing left to spill.
 */
package dev.dravodor.grave;

import dev.dravodor.config.ConfigSection;
import dev.dravodor.gui.GraveMenu;
import dev.dravodor.runtime.DravoDorRuntime;
import dev.dravodor.visual.GraveVisualManager;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class GraveRuntimeView {

    private GraveRuntimeView() {
    }

    public static void grantStoredXp(
        final DravoDorRuntime runtime,
        final Grave grave,
        final ServerPlayer player
    ) {
        // Zero or negative XP means nothing to grant, and returning here also skips the registry
        // touch.
        if (grave.storedXp() <= 0) {
            return;
        }

        player.giveExperiencePoints(grave.storedXp());
        // Zeroing right after granting keeps the same points from being granted again or later
        // dropped as orbs by dropStoredXp.
        grave.setStoredXp(0);
        runtime.graveRegistry().touch(grave);
    }

    public static String worldDisplayName(final DravoDorRuntime runtime, final GraveLocation location) {
        // Looks up "world-name.<world>" and falls back to the raw name, so a world "world_nether"
        // with no entry is shown as "world_nether".
        return runtime.config().getString("world-name." + location.worldName(), location.worldName());
    }

    public static int requiredRows(final Grave grave) {
        return GraveInventoryLayout.requiredRows(grave);
    }

    /**
     * Clamps the floored Y into the per-world min/max under "spawn-height-limits.<world>", using
     * the given defaults when the section or a key is absent; e.g. y -70.4 floors to -71 and with
     * min -64 returns -64, and if min exceeds max the outer Math.max makes min win.
     */
    public static int clampY(
        final DravoDorRuntime runtime,
        final GraveLocation location,
        final int defaultMin,
        final int defaultMax
    ) {
        final ConfigSection world = runtime.config().getSection("spawn-height-limits." + location.worldName());
        final int minY = world == null ? defaultMin : (int) Math.floor(world.getDouble("min", defaultMin));
        final int maxY = world == null ? defaultMax : (int) Math.floor(world.getDouble("max", defaultMax));
        return Math.max(minY, Math.min(maxY, (int) Math.floor(location.y())));
    }

    public static void removeGrave(final DravoDorRuntime runtime, final Grave grave) {
        if (!grave.removed()) {
            runtime.graveRegistry().removeGrave(grave);
        }
        GraveMenu.closeViewers(runtime, grave);
        dropStoredItems(runtime, grave);
        dropStoredXp(runtime, grave);
        GraveVisualManager.get().remove(runtime, grave);
    }

    private static void dropStoredItems(final DravoDorRuntime runtime, final Grave grave) {
        // With "drop-items" off (default on) the stored items are discarded instead of spawned.
        if (!runtime.config().getBoolean("drop-items", true)) {
            grave.replaceStoredItems(List.of());
            return;
        }

        final ServerLevel level = grave.location().resolveLevel(runtime.server());
        // If the grave's world cannot be resolved on this server, the items are cleared rather
        // than kept.
        if (level == null) {
            grave.replaceStoredItems(List.of());
            return;
        }

        final boolean preserveVelocity = runtime.config().getBoolean("dropped-item-velocity", false);
        final Vec3 worldPosition = grave.location().toVec3();
        // The main-hand item drops first, then the stored items in list order; null or empty
        // stacks are skipped.
        final ItemStack mainHandItem = grave.copyMainHandItem();
        if (mainHandItem != null && !mainHandItem.isEmpty()) {
            dropItem(level, worldPosition, mainHandItem, preserveVelocity);
        }

        for (final GraveStoredItem item : grave.copyStoredItems()) {
            final ItemStack stack = item.copyStack();
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            dropItem(level, worldPosition, stack, preserveVelocity);
        }

        // Clearing after dropping ensures a second removal cannot duplicate the items.
        grave.replaceMainHandItem(ItemStack.EMPTY);
        grave.replaceStoredItems(List.of());
    }

    private static void dropStoredXp(final DravoDorRuntime runtime, final Grave grave) {
        if (grave.storedXp() <= 0) {
            return;
        }

        final ServerLevel level = grave.location().resolveLevel(runtime.server());
        if (level == null) {
            grave.setStoredXp(0);
            return;
        }

        // ExperienceOrb.award spreads the total over one or more orbs at the grave position.
        ExperienceOrb.award(level, grave.location().toVec3(), grave.storedXp());
        grave.setStoredXp(0);
    }

    private static void dropItem(
        final ServerLevel level,
        final Vec3 position,
        final ItemStack stack,
        final boolean preserveVelocity
    ) {
        // Vanilla Containers.dropItemStack scatters the stack with random motion; otherwise a
        // single entity is spawned with zero velocity so it stays on the grave spot, and both
        // paths drop a copy.
        if (preserveVelocity) {
            Containers.dropItemStack(level, position.x, position.y, position.z, stack.copy());
            return;
        }

        final ItemEntity entity = new ItemEntity(level, position.x, position.y, position.z, stack.copy());
        entity.setDeltaMovement(Vec3.ZERO);
        level.addFreshEntity(entity);
    }
}
