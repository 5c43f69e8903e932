/*
 * Creates, moves and removes the world entities for each grave: a small invisible armor stand
 * wearing the grave's head item and, when the hologram message yields lines, a text display above
 * it. One shared instance keeps three concurrent maps in step: grave id to handle, each tracked
 * entity id to its grave, and the grave's block key to its grave, which the find methods read.
 * spawn first removes the old visuals. tick repositions, rotates and re-texts them, and falls back
 * to a full respawn when an entity is missing or the hologram must appear or vanish. Tagged or
 * look-alike entities near a grave that are not in the entity map are discarded as stale.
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

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

public final class GraveVisualManager {
    /**
     * Sole instance, handed out by get(); the private constructor blocks any other.
     */
    private static final GraveVisualManager INSTANCE = new GraveVisualManager();
    /**
     * Added to the grave's y plus one to place the head; hologramY also shifts the hologram by how
     * far the configured head-height differs from this value.
     */
    private static final float DEFAULT_HEAD_HEIGHT = -0.6F;
    private static final int LOCK_ALL_ARMOR_STAND_SLOTS = 0xFF_FF_FF;
    private static final String VISUAL_TAG = "dravodor_visual";
    private static final String HEAD_TAG = "dravodor_head";
    private static final String HOLOGRAM_TAG = "dravodor_hologram";

    /**
     * Grave id to its live entity ids; a missing entry makes tick spawn from scratch.
     */
    private final Map<UUID, GraveVisualHandle> byGrave = new ConcurrentHashMap<>();
    /**
     * Both head and hologram ids map to their grave; membership here is what spares an entity from
     * stale cleanup.
     */
    private final Map<UUID, UUID> entityToGrave = new ConcurrentHashMap<>();
    /**
     * Keyed by GraveKeys.blockKey, one grave per key: a later spawn at the same block overwrites
     * the entry, and removing either grave drops the key.
     */
    private final Map<String, UUID> blockToGrave = new ConcurrentHashMap<>();

    private GraveVisualManager() {
    }

    public static GraveVisualManager get() {
        return INSTANCE;
    }

    // Владение визуальными сущностями: только здесь создаём/перемещаем/удаляем head и hologram.
    public void spawn(DravoDorRuntime runtime, Grave grave) {
        // Clearing earlier visuals and map entries first means repeated spawn calls replace the
        // entities instead of duplicating them.
        remove(runtime, grave);

        ServerLevel level = grave.location().resolveLevel(runtime.server());
        if (level == null) {
            if (DravoDorConstants.DEBUG) {
                DravoDorConstants.LOGGER.info("[debug] Cannot spawn visual for grave of {}: world '{}' not loaded", grave.ownerName(), grave.location().worldName());
            }
            return;
        }
        if (DravoDorConstants.DEBUG) {
            DravoDorConstants.LOGGER.info("[debug] Spawning visual for grave of {} at {}", grave.ownerName(), grave.location());
        }
        // Runs before the new head or hologram exists; both carry the visual tag, so cleanup after
        // adding them but before mapping them would discard them.
        cleanupStaleVisuals(level, runtime, grave);

        // With grave y 64 and default head-height -0.6 the stand sits at 64.4.
        double headY = headY(runtime, grave);
        ArmorStand head = new ArmorStand(level, grave.location().x(), headY, grave.location().z());
        ((ArmorStandAccessor) head).dravodor$setSmall(true);
        ((ArmorStandAccessor) head).dravodor$setDisabledSlots(LOCK_ALL_ARMOR_STAND_SLOTS);
        head.setInvisible(true);
        head.setNoGravity(true);
        head.setInvulnerable(true);
        head.setNoBasePlate(true);
        head.setCustomNameVisible(false);
        head.setItemSlot(EquipmentSlot.HEAD, HeadItemFactory.create(runtime, grave));
        // With rotate-head-360 off the yaw snaps to the nearest quarter turn: 130 gives 130/90 =
        // 1.44, rounded to 1, so 90; 135 gives 1.5, rounded to 2, so 180.
        float yaw = runtime.config().getBoolean("rotate-head-360", true)
                ? grave.location().yaw()
                : Math.round(grave.location().yaw() / 90.0F) * 90.0F;
        head.setYRot(yaw);
        head.setYBodyRot(yaw);
        head.setYHeadRot(yaw);
        head.addTag(VISUAL_TAG);
        head.addTag(HEAD_TAG);
        level.addFreshEntity(head);

        // An empty line list makes spawnHologram return null, giving a handle without a hologram.
        List<Component> lines = resolveHologramLines(runtime, grave, System.currentTimeMillis());
        UUID hologramId = spawnHologram(level, runtime, grave, lines);
        // The hologram id was already mapped inside spawnHologram; only the head is mapped here.
        entityToGrave.put(head.getUUID(), grave.graveId());
        blockToGrave.put(GraveKeys.blockKey(grave.location()), grave.graveId());

        byGrave.put(grave.graveId(), new GraveVisualHandle(head.getUUID(), hologramId));
    }

    public void refreshHologram(DravoDorRuntime runtime, Grave grave) {
        // Same as one tick at the current time, so it may respawn or remove the visuals too.
        tick(runtime, grave, System.currentTimeMillis());
    }

    public void tick(DravoDorRuntime runtime, Grave grave, long now) {
        GraveVisualHandle handle = byGrave.get(grave.graveId());
        if (handle == null) {
            spawn(runtime, grave);
            return;
        }

        ServerLevel level = grave.location().resolveLevel(runtime.server());
        // World not available: remove drops the map entries but cannot reach the entities, so none
        // are discarded.
        if (level == null) {
            remove(runtime, grave);
            return;
        }
        // The tracked head and hologram are in entityToGrave, so only untracked leftovers go.
        cleanupStaleVisuals(level, runtime, grave);

        // A head that cannot be found as an armor stand triggers a full respawn of both entities.
        if (!(level.getEntity(handle.headEntityId()) instanceof ArmorStand head)) {
            spawn(runtime, grave);
            return;
        }

        updateHeadPosition(runtime, grave, head);
        if (runtime.config().getBoolean("auto-rotation.enabled", false)) {
            // The configured speed is added on every call, e.g. speed 10 turns the head 10 degrees
            // per tick.
            float yaw = head.getYRot() + runtime.config().getFloat("auto-rotation.speed", 10.0F);
            head.setYRot(yaw);
            head.setYBodyRot(yaw);
            head.setYHeadRot(yaw);
        } else {
            float yaw = runtime.config().getBoolean("rotate-head-360", true)
                    ? grave.location().yaw()
                    : Math.round(grave.location().yaw() / 90.0F) * 90.0F;
            head.setYRot(yaw);
            head.setYBodyRot(yaw);
            head.setYHeadRot(yaw);
        }

        List<Component> lines = resolveHologramLines(runtime, grave, now);
        boolean expectsHologram = !lines.isEmpty();
        boolean hasHologram = handle.hologramEntityId() != null;
        // When the message starts or stops yielding lines the hologram must be created or removed,
        // which the respawn does.
        if (expectsHologram != hasHologram) {
            spawn(runtime, grave);
            return;
        }
        if (!expectsHologram) {
            return;
        }

        if (!(level.getEntity(handle.hologramEntityId()) instanceof Display.TextDisplay hologram)) {
            spawn(runtime, grave);
            return;
        }

        Component newText = joinHologramLines(lines);
        // The height depends on the line count, so it is recomputed whenever the text changes
        // length.
        updateHologramPosition(runtime, grave, hologram, lines.size());
        configureHologramDisplay(runtime, hologram, newText);
    }

    private void configureHologramDisplay(DravoDorRuntime runtime, Display.TextDisplay hologram, Component text) {
        // The text is only written when it differs from what the display already shows.
        if (!Objects.equals(hologram.getText(), text)) {
            hologram.setText(text);
        }
        hologram.setLineWidth(1000);
        hologram.setBackgroundColor(resolveBackgroundColor(runtime));
        hologram.setBillboardConstraints(resolveBillboard(runtime));
        // Each enabled option ORs in its own bit; starting from zero means a disabled option
        // clears its bit.
        byte flags = 0;
        if (runtime.config().getBoolean("holograms.shadow", true)) {
            flags |= 0x01;
        }
        if (runtime.config().getBoolean("holograms.see-through", false)) {
            flags |= 0x02;
        }
        // LEFT and RIGHT each add a bit; center or any unknown value adds none.
        String alignment = runtime.config().getString("holograms.alignment", "center").trim().toUpperCase(Locale.ROOT);
        switch (alignment) {
            case "LEFT" -> flags |= 0x08;
            case "RIGHT" -> flags |= 0x10;
            default -> {
            }
        }
        TextDisplayAccessor accessor = (TextDisplayAccessor) hologram;
        // Flags are only written when they differ from the current value.
        if (accessor.dravodor$getFlags() != flags) {
            accessor.dravodor$setFlags(flags);
        }
    }

    private UUID spawnHologram(ServerLevel level, DravoDorRuntime runtime, Grave grave, List<Component> lines) {
        // No lines: no entity is created and the handle stores null.
        if (lines.isEmpty()) {
            return null;
        }
        Display.TextDisplay hologram = new Display.TextDisplay(EntityType.TEXT_DISPLAY, level);
        hologram.setNoGravity(true);
        hologram.setInvulnerable(true);
        hologram.addTag(VISUAL_TAG);
        hologram.addTag(HOLOGRAM_TAG);
        // Position and display settings are applied before the entity is added to the level.
        hologram.setPos(grave.location().x(), hologramY(runtime, grave, lines.size()), grave.location().z());
        configureHologramDisplay(runtime, hologram, joinHologramLines(lines));
        level.addFreshEntity(hologram);
        // Mapped at once, so cleanup in a later tick spares this hologram.
        entityToGrave.put(hologram.getUUID(), grave.graveId());
        return hologram.getUUID();
    }

    public void remove(DravoDorRuntime runtime, Grave grave) {
        if (DravoDorConstants.DEBUG) {
            DravoDorConstants.LOGGER.info("[debug] Removing visual for grave of {} at {}", grave.ownerName(), grave.location());
        }
        // The block key is dropped even when no handle exists.
        GraveVisualHandle handle = byGrave.remove(grave.graveId());
        blockToGrave.remove(GraveKeys.blockKey(grave.location()));
        ServerLevel level = grave.location().resolveLevel(runtime.server());
        if (handle != null) {
            entityToGrave.remove(handle.headEntityId());
            if (handle.hologramEntityId() != null) {
                entityToGrave.remove(handle.hologramEntityId());
            }
            if (level != null) {
                Entity head = level.getEntity(handle.headEntityId());
                if (head != null) {
                    head.discard();
                }
                if (handle.hologramEntityId() != null) {
                    Entity hologram = level.getEntity(handle.hologramEntityId());
                    if (hologram != null) {
                        hologram.discard();
                    }
                }
            }
        }
        // Sweeps tagged or look-alike entities that the maps no longer track, including ones from
        // a handle already gone.
        if (level != null) {
            cleanupStaleVisuals(level, runtime, grave);
        }
    }

    /**
     * Without an active runtime no level can be resolved, so only the three maps are cleared; the
     * entities stay, and being tagged and now untracked, the next cleanup near that spot discards
     * them.
     */
    public void remove(Grave grave) {
        DravoDorRuntime runtime = DravoDorRuntimeManager.current().orElse(null);
        if (runtime != null) {
            remove(runtime, grave);
            return;
        }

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

    public Optional<UUID> findGraveByEntity(UUID entityId) {
        return Optional.ofNullable(entityToGrave.get(entityId));
    }

    public Optional<UUID> findGraveByBlockKey(String blockKey) {
        return Optional.ofNullable(blockToGrave.get(blockKey));
    }

    private static List<Component> resolveHologramLines(DravoDorRuntime runtime, Grave grave, long now) {
        // Each placeholder is replaced in the hologram message; despawn-time counts down from
        // despawn-time-seconds, 180 by default, as of now.
        return runtime.messages().getLines("hologram", Map.of(
                "%player%", ownerName(runtime, grave),
                "%death-cause%", grave.deathCause(),
                "%despawn-time%", TimeFormatter.formatRemaining(grave, now, runtime.config().getInt("despawn-time-seconds", 180)),
                "%item%", Integer.toString(grave.itemCount()),
                "%xp%", Integer.toString(grave.storedXp())));
    }

    private static double headY(DravoDorRuntime runtime, Grave grave) {
        return grave.location().y() + 1.0D + runtime.config().getFloat("head-height", DEFAULT_HEAD_HEIGHT);
    }

    private static double hologramY(DravoDorRuntime runtime, Grave grave, int lines) {
        // Example: y 64, hologram-height 1.25 and default head-height give base 66.25; three lines
        // lower it by 0.6 and 0.25 is added back, giving 65.9, while one line gives 66.5.
        double baseY = grave.location().y() + runtime.config().getFloat("hologram-height", 1.25F) + 1.0D;
        // Zero with the default head-height; raising head-height to -0.4 lifts the hologram by
        // 0.2.
        double headDelta = runtime.config().getFloat("head-height", DEFAULT_HEAD_HEIGHT) - DEFAULT_HEAD_HEIGHT;
        return baseY - (0.3D * Math.max(0, lines - 1)) + 0.25D + headDelta;
    }

    private static Component joinHologramLines(List<Component> lines) {
        // Lines are joined with a newline between them, none after the last; an empty list yields
        // an empty component.
        MutableComponent result = Component.empty();
        for (int index = 0; index < lines.size(); index++) {
            if (index > 0) {
                result.append(Component.literal("\n"));
            }
            result.append(lines.get(index));
        }
        return result;
    }

    private static int resolveBackgroundColor(DravoDorRuntime runtime) {
        String raw = runtime.config().getString("holograms.background-color", "00000000").trim();
        // Accepts an optional leading #, e.g. "#80000000".
        String hex = raw.startsWith("#") ? raw.substring(1) : raw;
        try {
            // Parsing as long lets values above 7FFFFFFF parse; the int cast keeps the low 32
            // bits, so 80000000 becomes -2147483648. Unparsable input falls back to zero.
            return (int) Long.parseLong(hex, 16);
        } catch (NumberFormatException ignored) {
            return 0x00000000;
        }
    }

    private static Display.BillboardConstraints resolveBillboard(DravoDorRuntime runtime) {
        // Case and surrounding spaces are ignored; a name that is no enum constant falls back to
        // VERTICAL.
        String value = runtime.config().getString("holograms.billboard", "vertical").trim().toUpperCase(Locale.ROOT);
        try {
            return Display.BillboardConstraints.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return Display.BillboardConstraints.VERTICAL;
        }
    }

    private static String ownerName(DravoDorRuntime runtime, Grave grave) {
        // A null or blank owner name is shown as the unknown-player message.
        if (grave.ownerName() == null || grave.ownerName().isBlank()) {
            return runtime.messages().getRaw("unknown-player");
        }
        return grave.ownerName();
    }

    private static void updateHeadPosition(DravoDorRuntime runtime, Grave grave, ArmorStand head) {
        double targetY = headY(runtime, grave);
        // Moves the stand only when an axis is off by more than 0.0001, so an unchanged position
        // is not written again.
        if (Math.abs(head.getX() - grave.location().x()) > 0.0001D
                || Math.abs(head.getY() - targetY) > 0.0001D
                || Math.abs(head.getZ() - grave.location().z()) > 0.0001D) {
            head.setPos(grave.location().x(), targetY, grave.location().z());
        }
    }

    private static void updateHologramPosition(
            DravoDorRuntime runtime,
            Grave grave,
            Display.TextDisplay hologram,
            int lines) {
        double targetY = hologramY(runtime, grave, lines);
        // Same tolerance as for the head.
        if (Math.abs(hologram.getX() - grave.location().x()) > 0.0001D
                || Math.abs(hologram.getY() - targetY) > 0.0001D
                || Math.abs(hologram.getZ() - grave.location().z()) > 0.0001D) {
            hologram.setPos(grave.location().x(), targetY, grave.location().z());
        }
    }

    private void cleanupStaleVisuals(ServerLevel level, DravoDorRuntime runtime, Grave grave) {
        // Searches 1.25 blocks each way horizontally and from 1 below to 6 above the grave,
        // covering the head and hologram heights.
        AABB bounds = new AABB(
                grave.location().x() - 1.25D,
                grave.location().y() - 1.0D,
                grave.location().z() - 1.25D,
                grave.location().x() + 1.25D,
                grave.location().y() + 6.0D,
                grave.location().z() + 1.25D);

        for (ArmorStand stand : level.getEntitiesOfClass(ArmorStand.class, bounds, this::isStaleHeadEntity)) {
            stand.discard();
        }
        for (Display.TextDisplay hologram : level.getEntitiesOfClass(Display.TextDisplay.class, bounds, this::isStaleHologramEntity)) {
            hologram.discard();
        }
    }

    private boolean isStaleHeadEntity(ArmorStand stand) {
        // Any stand tracked for any grave is kept, even one belonging to a neighbouring grave.
        if (entityToGrave.containsKey(stand.getUUID())) {
            return false;
        }
        // Untracked stands are stale when tagged, or when invisible, gravity-free and wearing a
        // player head even without tags.
        return stand.entityTags().contains(VISUAL_TAG)
                || stand.entityTags().contains(HEAD_TAG)
                || (stand.isInvisible()
                && stand.isNoGravity()
                && stand.getItemBySlot(EquipmentSlot.HEAD).is(Items.PLAYER_HEAD));
    }

    private boolean isStaleHologramEntity(Display.TextDisplay hologram) {
        if (entityToGrave.containsKey(hologram.getUUID())) {
            return false;
        }
        // Untracked displays are stale when tagged, or when both gravity-free and invulnerable.
        return hologram.entityTags().contains(VISUAL_TAG)
                || hologram.entityTags().contains(HOLOGRAM_TAG)
                || (hologram.isNoGravity() && hologram.isInvulnerable());
    }
}
