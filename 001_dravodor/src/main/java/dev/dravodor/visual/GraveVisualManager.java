/*
 * Keeps at most one head stand and one text hologram in the world for each grave, together with
 * in-memory indexes that link grave ids, entity ids and block keys. spawn first calls remove and
 * sweeps untracked matching entities near the grave. It then creates the head and, when the
 * "hologram" message has lines, a hologram, and records their ids. tick reconciles an existing
 * visual with its grave: it falls back to a full spawn whenever the handle, a level entity or the
 * expected presence of a hologram disagrees, and otherwise moves, rotates and re-texts the
 * entities in place. remove tears down the indexes and the entities, and the find methods answer
 * which grave an entity id or block key belongs to.
 */
package dev.dravodor.visual;

import dev.dravodor.DravoDorConstants;
import dev.dravodor.command.TimeFormatter;
import dev.dravodor.grave.Grave;
import dev.dravodor.grave.GraveKeys;
import dev.dravodor.grave.HeadItemFactory;
import dev.dravodor.mixin.ArmorStandAccessor;
import dev.dravodor.mixin.TextDisplayAccessor;
import dev.dravodor.runtime.DravoDorRuntime;
import dev.dravodor.runtime.DravoDorRuntimeManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1531;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_5250;
import net.minecraft.class_8113;

/**
 * Process-wide singleton reached through get(); all state lives in the three concurrent maps
 * below.
 */
public final class GraveVisualManager {
    private static final GraveVisualManager INSTANCE = new GraveVisualManager();
    private static final float DEFAULT_HEAD_HEIGHT = -0.6F;
    private static final int LOCK_ALL_ARMOR_STAND_SLOTS = 0x00FF_FFFF;
    /**
     * Every spawned entity gets VISUAL_TAG plus HEAD_TAG or HOLOGRAM_TAG, and the stale sweep
     * matches untracked entities by these tags, so renaming a tag stops the tag checks from
     * recognising entities spawned under the old name.
     */
    private static final String VISUAL_TAG = "dravodor_visual";
    private static final String HEAD_TAG = "dravodor_head";
    private static final String HOLOGRAM_TAG = "dravodor_hologram";

    /**
     * Grave id to the ids of its head and optional hologram; an entry here means tick treats the
     * visual as already spawned.
     */
    private final Map<UUID, GraveVisualHandle> byGrave = new ConcurrentHashMap<>();
    /**
     * Reverse index for both head and hologram ids. It also serves as the exemption list for the
     * stale sweep, so an entity missing from it can be discarded by cleanupStaleVisuals.
     */
    private final Map<UUID, UUID> entityToGrave = new ConcurrentHashMap<>();
    /**
     * Keyed by GraveKeys.blockKey of the grave location and filled only once a spawn completes.
     */
    private final Map<String, UUID> blockToGrave = new ConcurrentHashMap<>();

    private GraveVisualManager() {
    }

    public static GraveVisualManager get() {
        return INSTANCE;
    }

    /**
     * Calling remove first keeps repeated spawns from leaving duplicates. When the world is not
     * loaded, the method returns with the grave unindexed, so the next tick calls spawn again.
     */
    public void spawn(dev.dravodor.runtime.DravoDorRuntime runtime, Grave grave) {
        remove(runtime, grave);
        class_3218 level = grave.location().resolveLevel(runtime.server());
        if (level == null) {
            if (dev.dravodor.DravoDorConstants.DEBUG) {
                DravoDorConstants.LOGGER.info("[debug] Cannot spawn visual for grave of {}: world '{}' not loaded", grave.ownerName(), grave.location().worldName());
            }
            return;
        }
        if (dev.dravodor.DravoDorConstants.DEBUG) {
            DravoDorConstants.LOGGER.info("[debug] Spawning visual for grave of {} at {}", grave.ownerName(), grave.location());
        }
        // Runs before the new entities exist. They are only registered in entityToGrave at the end
        // of this method, so a sweep after adding them would match their tags and discard them.
        cleanupStaleVisuals(level, runtime, grave);
        double headY = headY(runtime, grave);
        class_1531 head = new class_1531(level, grave.location().x(), headY, grave.location().z());
        ((ArmorStandAccessor) head).dravodor$setSmall(true);
        ((ArmorStandAccessor) head).dravodor$setDisabledSlots(LOCK_ALL_ARMOR_STAND_SLOTS);
        head.method_5648(true);
        head.method_5875(true);
        head.method_5684(true);
        head.method_6907(true);
        head.method_5880(false);
        head.method_5673(class_1304.field_6169, HeadItemFactory.create(runtime, grave));
        // Snapping rounds to the nearest multiple of 90, for example yaw 100 gives 100/90 = 1.11,
        // rounded to 1, giving 90; yaw 135 gives 1.5, rounded to 2, giving 180.
        float yaw = runtime.config().getBoolean("rotate-head-360", true)
                ? grave.location().yaw()
                : Math.round(grave.location().yaw() / 90.0F) * 90.0F;
        head.method_36456(yaw);
        head.method_5636(yaw);
        head.method_5847(yaw);
        head.method_5780(VISUAL_TAG);
        head.method_5780(HEAD_TAG);
        level.method_8649(head);

        // The current time is passed so the despawn countdown placeholder is correct at spawn
        // time.
        List<class_2561> lines = resolveHologramLines(runtime, grave, System.currentTimeMillis());
        UUID hologramId = spawnHologram(level, runtime, grave, lines);

        // The indexes are written only after both entities have been added to the level. An early
        // return above therefore leaves no partial entries.
        entityToGrave.put(head.method_5667(), grave.graveId());
        blockToGrave.put(GraveKeys.blockKey(grave.location()), grave.graveId());
        byGrave.put(grave.graveId(), new GraveVisualHandle(head.method_5667(), hologramId));
    }

    public void refreshHologram(dev.dravodor.runtime.DravoDorRuntime runtime, Grave grave) {
        tick(runtime, grave, System.currentTimeMillis());
    }

    /**
     * Any inconsistency falls back to spawn, which removes and rebuilds both entities rather than
     * repairing one.
     */
    public void tick(dev.dravodor.runtime.DravoDorRuntime runtime, Grave grave, long now) {
        GraveVisualHandle handle = byGrave.get(grave.graveId());
        if (handle == null) {
            spawn(runtime, grave);
            return;
        }
        class_3218 level = grave.location().resolveLevel(runtime.server());
        // remove clears the handle, so on later ticks spawn runs and returns early until the world
        // loads again.
        if (level == null) {
            remove(runtime, grave);
            return;
        }
        cleanupStaleVisuals(level, runtime, grave);
        class_1297 entity = level.method_66347(handle.headEntityId());
        // A missing head or an entity of another type under the stored id triggers a full respawn,
        // which also replaces the hologram.
        if (!(entity instanceof class_1531 head)) {
            spawn(runtime, grave);
            return;
        }
        updateHeadPosition(runtime, grave, head);
        // Adds the speed to the current yaw on every tick with no wrapping here, for example 350 +
        // 10 gives 360. When disabled, the head is reset to the grave's fixed or snapped yaw each
        // tick.
        if (runtime.config().getBoolean("auto-rotation.enabled", false)) {
            float yaw = head.method_36454() + runtime.config().getFloat("auto-rotation.speed", 10.0F);
            head.method_36456(yaw);
            head.method_5636(yaw);
            head.method_5847(yaw);
        } else {
            float yaw = runtime.config().getBoolean("rotate-head-360", true)
                    ? grave.location().yaw()
                    : Math.round(grave.location().yaw() / 90.0F) * 90.0F;
            head.method_36456(yaw);
            head.method_5636(yaw);
            head.method_5847(yaw);
        }

        List<class_2561> lines = resolveHologramLines(runtime, grave, now);
        // An empty line list means no hologram is wanted. If the configured message gains or loses
        // lines, presence no longer matches the handle and the visual is respawned.
        boolean expectsHologram = !lines.isEmpty();
        boolean hasHologram = handle.hologramEntityId() != null;
        if (expectsHologram != hasHologram) {
            spawn(runtime, grave);
            return;
        }
        if (!expectsHologram) {
            return;
        }

        class_1297 hologramEntity = level.method_66347(handle.hologramEntityId());
        if (!(hologramEntity instanceof class_8113.class_8123 hologram)) {
            spawn(runtime, grave);
            return;
        }
        // The line count feeds the Y offset, so the hologram moves when the number of lines
        // changes.
        class_2561 newText = joinHologramLines(lines);
        updateHologramPosition(runtime, grave, hologram, lines.size());
        configureHologramDisplay(runtime, hologram, newText);
    }

    /**
     * Shared by spawnHologram for new entities and by tick for existing ones, so every setting is
     * reapplied from config on each tick.
     */
    private void configureHologramDisplay(dev.dravodor.runtime.DravoDorRuntime runtime,
                                          class_8113.class_8123 hologram,
                                          class_2561 text) {
        // Text and flags are only written when they differ from the current values.
        if (!Objects.equals(hologram.method_48915(), text)) {
            hologram.method_48911(text);
        }
        hologram.method_48908(1000);
        hologram.method_48910(resolveBackgroundColor(runtime));
        hologram.method_48847(resolveBillboard(runtime));
        // Bits are built from config, for example shadow on, see-through off and alignment "left"
        // give 1 | 8 = 9. Any alignment other than LEFT or RIGHT, including "center", leaves those
        // bits clear.
        byte flags = 0;
        if (runtime.config().getBoolean("holograms.shadow", true)) {
            flags |= 1;
        }
        if (runtime.config().getBoolean("holograms.see-through", false)) {
            flags |= 2;
        }
        switch (runtime.config().getString("holograms.alignment", "center").trim().toUpperCase(Locale.ROOT)) {
            case "LEFT" -> flags |= 8;
            case "RIGHT" -> flags |= 0x10;
            default -> {
            }
        }
        TextDisplayAccessor accessor = (TextDisplayAccessor) hologram;
        if (accessor.dravodor$getFlags() != flags) {
            accessor.dravodor$setFlags(flags);
        }
    }

    /**
     * Returns null when there are no lines, and the handle stores that null as "no hologram". The
     * id is registered in entityToGrave here, before spawn registers the head.
     */
    private UUID spawnHologram(class_3218 level,
                               dev.dravodor.runtime.DravoDorRuntime runtime,
                               Grave grave,
                               List<class_2561> lines) {
        if (lines.isEmpty()) {
            return null;
        }
        class_8113.class_8123 hologram = new class_8113.class_8123(class_1299.field_42457, level);
        hologram.method_5875(true);
        hologram.method_5684(true);
        hologram.method_5780(VISUAL_TAG);
        hologram.method_5780(HOLOGRAM_TAG);
        // The position is set before the entity is added, using the same line-dependent height as
        // updateHologramPosition.
        hologram.method_5814(grave.location().x(), hologramY(runtime, grave, lines.size()), grave.location().z());
        configureHologramDisplay(runtime, hologram, joinHologramLines(lines));
        level.method_8649(hologram);
        entityToGrave.put(hologram.method_5667(), grave.graveId());
        return hologram.method_5667();
    }

    /**
     * The indexes are cleared even when the world is not loaded, but entities are discarded only
     * when it is. Any that survive are untracked and get swept on a later spawn or tick near the
     * same location.
     */
    public void remove(dev.dravodor.runtime.DravoDorRuntime runtime, Grave grave) {
        if (dev.dravodor.DravoDorConstants.DEBUG) {
            DravoDorConstants.LOGGER.info("[debug] Removing visual for grave of {} at {}", grave.ownerName(), grave.location());
        }
        GraveVisualHandle handle = byGrave.remove(grave.graveId());
        blockToGrave.remove(GraveKeys.blockKey(grave.location()));
        class_3218 level = grave.location().resolveLevel(runtime.server());
        if (handle != null) {
            entityToGrave.remove(handle.headEntityId());
            if (handle.hologramEntityId() != null) {
                entityToGrave.remove(handle.hologramEntityId());
            }
            if (level != null) {
                class_1297 head = level.method_66347(handle.headEntityId());
                if (head != null) {
                    head.method_31472();
                }
                if (handle.hologramEntityId() != null) {
                    class_1297 hologram = level.method_66347(handle.hologramEntityId());
                    if (hologram != null) {
                        hologram.method_31472();
                    }
                }
            }
        }
        // The sweep also runs when no handle existed, catching tagged leftovers from earlier runs.
        if (level != null) {
            cleanupStaleVisuals(level, runtime, grave);
        }
    }

    /**
     * Falls back to index-only cleanup when no runtime is current, leaving any world entities for
     * a later sweep.
     */
    public void remove(Grave grave) {
        DravoDorRuntime runtime = DravoDorRuntimeManager.current().orElse(null);
        if (runtime != null) {
            remove(runtime, grave);
            return;
        }
        // Without runtime, best-effort cleanup of in-memory indexes only.
        GraveVisualHandle handle = byGrave.remove(grave.graveId());
        blockToGrave.remove(GraveKeys.blockKey(grave.location()));
        if (handle == null) {
            return;
        }
        entityToGrave.remove(handle.headEntityId());
        if (handle.hologramEntityId() != null) {
            entityToGrave.remove(handle.hologramEntityId());
        }
    }

    /**
     * Empty for entities this manager is not tracking, including visuals already removed.
     */
    public Optional<UUID> findGraveByEntity(UUID entityId) {
        return Optional.ofNullable(entityToGrave.get(entityId));
    }

    public Optional<UUID> findGraveByBlockKey(String blockKey) {
        return Optional.ofNullable(blockToGrave.get(blockKey));
    }

    /**
     * Map.of rejects null values, so deathCause must be non-null. The despawn placeholder uses a
     * 180-second default lifetime.
     */
    private static List<class_2561> resolveHologramLines(dev.dravodor.runtime.DravoDorRuntime runtime, Grave grave, long now) {
        return runtime.messages().getLines("hologram", java.util.Map.of(
                "%player%", ownerName(runtime, grave),
                "%death-cause%", grave.deathCause(),
                "%despawn-time%", TimeFormatter.formatRemaining(grave, now, runtime.config().getInt("despawn-time-seconds", 180)),
                "%item%", Integer.toString(grave.itemCount()),
                "%xp%", Integer.toString(grave.storedXp())
        ));
    }

    /**
     * With the default head-height of -0.6 the head sits at y + 0.4, for example 64.4 for a grave
     * at y 64.
     */
    private static double headY(dev.dravodor.runtime.DravoDorRuntime runtime, Grave grave) {
        return grave.location().y() + 1.0D + runtime.config().getFloat("head-height", DEFAULT_HEAD_HEIGHT);
    }

    /**
     * Example with y 64, hologram-height 1.25 and the default head-height: the base is 66.25 and
     * the delta is 0. One line gives 66.5, and three lines give 66.25 - 0.60 + 0.25 = 65.9.
     * Raising head-height by 0.2 raises the hologram by 0.2.
     */
    private static double hologramY(dev.dravodor.runtime.DravoDorRuntime runtime, Grave grave, int lines) {
        double baseY = grave.location().y() + runtime.config().getFloat("hologram-height", 1.25F) + 1.0D;
        double headDelta = runtime.config().getFloat("head-height", DEFAULT_HEAD_HEIGHT) - DEFAULT_HEAD_HEIGHT;
        return baseY - (0.30D * Math.max(0, lines - 1)) + 0.25D + headDelta;
    }

    /**
     * Lines are joined with newline components between them; an empty list yields an empty
     * component.
     */
    private static class_2561 joinHologramLines(List<class_2561> lines) {
        class_5250 result = class_2561.method_43473();
        for (int index = 0; index < lines.size(); index++) {
            if (index > 0) {
                result.method_10852(class_2561.method_43470("\n"));
            }
            result.method_10852(lines.get(index));
        }
        return result;
    }

    /**
     * An optional leading '#' is stripped and the rest is parsed as hex into a long, then narrowed
     * to int. "#80000000" becomes the negative int 0x80000000, and longer inputs keep only their
     * low 32 bits. Unparseable text falls back to 0.
     */
    private static int resolveBackgroundColor(dev.dravodor.runtime.DravoDorRuntime runtime) {
        String raw = runtime.config().getString("holograms.background-color", "00000000");
        String hex = raw.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        try {
            return (int) Long.parseLong(hex, 16);
        } catch (NumberFormatException ignored) {
            return 0x00000000;
        }
    }

    /**
     * The config value is upper-cased and matched against the enum constant names; an unknown name
     * falls back to field_42407.
     */
    private static class_8113.class_8114 resolveBillboard(dev.dravodor.runtime.DravoDorRuntime runtime) {
        String value = runtime.config().getString("holograms.billboard", "vertical").trim().toUpperCase(Locale.ROOT);
        try {
            return class_8113.class_8114.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return class_8113.class_8114.field_42407;
        }
    }

    /**
     * A null or blank owner name is replaced by the "unknown-player" message so the placeholder
     * always has text.
     */
    private static String ownerName(dev.dravodor.runtime.DravoDorRuntime runtime, Grave grave) {
        if (grave.ownerName() != null && !grave.ownerName().isBlank()) {
            return grave.ownerName();
        }
        return runtime.messages().getRaw("unknown-player");
    }

    /**
     * Only moves the head when an axis is off by more than 1e-4, so unchanged positions are not
     * rewritten every tick.
     */
    private static void updateHeadPosition(dev.dravodor.runtime.DravoDorRuntime runtime, Grave grave, class_1531 head) {
        double targetY = headY(runtime, grave);
        if (Math.abs(head.method_23317() - grave.location().x()) > 1.0E-4D
                || Math.abs(head.method_23318() - targetY) > 1.0E-4D
                || Math.abs(head.method_23321() - grave.location().z()) > 1.0E-4D) {
            head.method_5814(grave.location().x(), targetY, grave.location().z());
        }
    }

    /**
     * Uses the same tolerance as the head, but the target Y depends on the current line count.
     */
    private static void updateHologramPosition(dev.dravodor.runtime.DravoDorRuntime runtime, Grave grave, class_8113.class_8123 hologram, int lines) {
        double targetY = hologramY(runtime, grave, lines);
        if (Math.abs(hologram.method_23317() - grave.location().x()) > 1.0E-4D
                || Math.abs(hologram.method_23318() - targetY) > 1.0E-4D
                || Math.abs(hologram.method_23321() - grave.location().z()) > 1.0E-4D) {
            hologram.method_5814(grave.location().x(), targetY, grave.location().z());
        }
    }

    /**
     * The search box extends 1.25 blocks horizontally each way and runs from 1 below to 6 above
     * the grave position, covering the head and hologram heights computed above.
     */
    private void cleanupStaleVisuals(class_3218 level, dev.dravodor.runtime.DravoDorRuntime runtime, Grave grave) {
        class_238 bounds = new class_238(
                grave.location().x() - 1.25D,
                grave.location().y() - 1.0D,
                grave.location().z() - 1.25D,
                grave.location().x() + 1.25D,
                grave.location().y() + 6.0D,
                grave.location().z() + 1.25D
        );
        for (class_1531 stand : level.method_8390(class_1531.class, bounds, this::isStaleHeadEntity)) {
            stand.method_31472();
        }
        for (class_8113.class_8123 hologram : level.method_8390(class_8113.class_8123.class, bounds, this::isStaleHologramEntity)) {
            hologram.method_31472();
        }
    }

    /**
     * Tracked ids are never stale. Untracked stands count as stale if they carry either tag or
     * match the untagged property-and-head-item check.
     */
    private boolean isStaleHeadEntity(class_1531 stand) {
        if (entityToGrave.containsKey(stand.method_5667())) {
            return false;
        }
        return stand.method_5752().contains(VISUAL_TAG)
                || stand.method_5752().contains(HEAD_TAG)
                || (stand.method_5767()
                && stand.method_5740()
                && stand.method_6118(class_1304.field_6169).method_31574(class_1802.field_8575));
    }

    /**
     * Same rule for holograms: tracked ids are exempt, and others are stale if tagged or if both
     * property checks hold.
     */
    private boolean isStaleHologramEntity(class_8113.class_8123 hologram) {
        if (entityToGrave.containsKey(hologram.method_5667())) {
            return false;
        }
        return hologram.method_5752().contains(VISUAL_TAG)
                || hologram.method_5752().contains(HOLOGRAM_TAG)
                || (hologram.method_5740() && hologram.method_5655());
    }

}
