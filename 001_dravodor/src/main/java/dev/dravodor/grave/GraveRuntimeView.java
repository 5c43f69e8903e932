/*
 * Runtime actions on graves: granting stored XP to a player, config lookups for world display
 * names and spawn-height limits, and full removal. removeGrave runs a fixed order. It unregisters
 * the grave, closes viewers through GraveMenu.closeViewers, drops items and then XP at the grave
 * position, and removes visuals. Items and XP on the grave are cleared even when nothing could be
 * dropped.
 */
package dev.dravodor.grave;

import dev.dravodor.config.ConfigSection;
import dev.dravodor.gui.GraveMenu;
import dev.dravodor.runtime.DravoDorRuntime;
import dev.dravodor.visual.GraveVisualManager;

import java.util.List;

import net.minecraft.class_1264;
import net.minecraft.class_1303;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class GraveRuntimeView {

    private GraveRuntimeView() {}

    /**
     * Hands over all stored XP through method_7255, then zeroes it so it cannot be granted twice.
     */
    public static void grantStoredXp(DravoDorRuntime runtime, Grave grave, class_3222 player) {
        if (grave.storedXp() <= 0) {
            return;
        }
        player.method_7255(grave.storedXp());
        grave.setStoredXp(0);
        runtime.graveRegistry().touch(grave);
    }

    public static String worldDisplayName(DravoDorRuntime runtime, GraveLocation location) {
        // Reads "world-name." plus the raw world name, falling back to the raw name.
        return runtime.config().getString("world-name." + location.worldName(), location.worldName());
    }

    public static int requiredRows(Grave grave) {
        return GraveInventoryLayout.requiredRows(grave);
    }

    public static int clampY(DravoDorRuntime runtime, GraveLocation location, int defaultMin, int defaultMax) {
        // A missing section or key uses the defaults. With min 0 and max 256, a y of 300.7 floors
        // to 300 and gives 256, and -5.2 floors to -6 and gives 0; if min exceeds max, min wins.
        ConfigSection section = runtime.config().getSection("spawn-height-limits." + location.worldName());
        int min = section == null ? defaultMin : (int) Math.floor(section.getDouble("min", defaultMin));
        int max = section == null ? defaultMax : (int) Math.floor(section.getDouble("max", defaultMax));
        return Math.max(min, Math.min(max, (int) Math.floor(location.y())));
    }

    public static void removeGrave(DravoDorRuntime runtime, Grave grave) {
        // A grave already evicted by GraveRegistry.addGrave is marked removed, so it skips the
        // registry step but still has its contents dropped below.
        if (!grave.removed()) {
            runtime.graveRegistry().removeGrave(grave);
        }
        GraveMenu.closeViewers(runtime, grave);
        dropStoredItems(runtime, grave);
        dropStoredXp(runtime, grave);
        GraveVisualManager.get().remove(runtime, grave);
    }

    private static void dropStoredItems(DravoDorRuntime runtime, Grave grave) {
        // With drop-items off, the stored items are discarded without spawning anything.
        if (!runtime.config().getBoolean("drop-items", true)) {
            grave.replaceStoredItems(List.of());
            return;
        }

        class_3218 level = grave.location().resolveLevel(runtime.server());
        // If the world cannot be resolved, the stored items are discarded.
        if (level == null) {
            grave.replaceStoredItems(List.of());
            return;
        }

        boolean keepVelocity = runtime.config().getBoolean("dropped-item-velocity", false);
        class_243 position = grave.location().toVec3();

        // The main-hand item drops first, then the stored items in list order, all at the same
        // position.
        class_1799 mainHandItem = grave.copyMainHandItem();
        if (mainHandItem != null && !mainHandItem.method_7960()) {
            dropItem(level, position, mainHandItem, keepVelocity);
        }

        for (GraveStoredItem storedItem : grave.copyStoredItems()) {
            class_1799 item = storedItem.copyStack();
            if (item != null && !item.method_7960()) {
                dropItem(level, position, item, keepVelocity);
            }
        }

        // Cleared after dropping so a repeated removeGrave spawns nothing again.
        grave.replaceMainHandItem(class_1799.field_8037);
        grave.replaceStoredItems(List.of());
    }

    private static void dropStoredXp(DravoDorRuntime runtime, Grave grave) {
        if (grave.storedXp() <= 0) {
            return;
        }

        class_3218 level = grave.location().resolveLevel(runtime.server());
        // If the world cannot be resolved, the XP is zeroed without being spawned.
        if (level == null) {
            grave.setStoredXp(0);
            return;
        }

        class_1303.method_31493(level, grave.location().toVec3(), grave.storedXp());
        grave.setStoredXp(0);
    }

    /**
     * dropped-item-velocity picks the path. True goes through class_1264.method_5449. False builds
     * a class_1542 directly, applies class_243.field_1353 via method_18799, then adds it with
     * method_8649.
     */
    private static void dropItem(class_3218 level, class_243 position, class_1799 item, boolean keepVelocity) {
        if (keepVelocity) {
            class_1264.method_5449(level, position.field_1352, position.field_1351, position.field_1350, item.method_7972());
            return;
        }

        class_1542 entity = new class_1542(level, position.field_1352, position.field_1351, position.field_1350, item.method_7972());
        entity.method_18799(class_243.field_1353);
        level.method_8649(entity);
    }
}
