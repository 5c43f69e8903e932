/*
 * Links server-side block and entity use events to graves: a clicked block position or entity UUID
 * is mapped through GraveVisualManager to a grave id and then to the registry's grave. interact
 * checks access, pays out stored XP, and then removes an emptied grave, moves everything straight
 * into the player's inventory, or opens the grave GUI. Instant pickup fills each item's recorded
 * slot before placing leftovers anywhere, and writes what still does not fit back into the grave.
 */
package dev.dravodor.interaction;

import dev.dravodor.DravoDorConstants;
import dev.dravodor.grave.Grave;
import dev.dravodor.grave.GraveInventoryLayout;
import dev.dravodor.grave.GraveKeys;
import dev.dravodor.grave.GraveLocation;
import dev.dravodor.grave.GraveLogic;
import dev.dravodor.grave.GraveRuntimeView;
import dev.dravodor.grave.GraveStoredItem;
import dev.dravodor.gui.GraveGuiService;
import dev.dravodor.gui.GraveMenu;
import dev.dravodor.runtime.DravoDorRuntime;
import dev.dravodor.visual.GraveVisualManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class GraveInteractionService {
    public void register() {
        // The lookup key is built from the dimension and the clicked block coordinates, with zero
        // for both rotation values.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // Client-side calls and non-server players pass straight through, so a runtime is
            // required only on the logical server.
            if (!(player instanceof ServerPlayer serverPlayer) || world.isClientSide()) {
                return InteractionResult.PASS;
            }

            DravoDorRuntime runtime = DravoDorRuntimeManagerAccess.require();
            String blockKey = GraveKeys.blockKey(new GraveLocation(
                    GraveLocation.externalWorldName(serverPlayer.level().dimension()),
                    hitResult.getBlockPos().getX(),
                    hitResult.getBlockPos().getY(),
                    hitResult.getBlockPos().getZ(),
                    0.0F,
                    0.0F
            ));

            // Any missing link, such as no grave at this block or an id the registry no longer
            // knows, ends in PASS so the block's normal use goes ahead.
            return GraveVisualManager.get().findGraveByBlockKey(blockKey)
                    .flatMap(runtime.graveRegistry()::findById)
                    .map(grave -> interact(runtime, grave, serverPlayer, hand))
                    .orElse(InteractionResult.PASS);
        });

        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (!(player instanceof ServerPlayer serverPlayer) || world.isClientSide()) {
                return InteractionResult.PASS;
            }

            DravoDorRuntime runtime = DravoDorRuntimeManagerAccess.require();
            // Same chain as for blocks, keyed by the clicked entity's UUID instead of a block key.
            return GraveVisualManager.get().findGraveByEntity(entity.getUUID())
                    .flatMap(runtime.graveRegistry()::findById)
                    .map(grave -> interact(runtime, grave, serverPlayer, hand))
                    .orElse(InteractionResult.PASS);
        });
    }

    /**
     * Every path returns SUCCESS, so a click on a grave is consumed even when access is denied.
     */
    private InteractionResult interact(DravoDorRuntime runtime, Grave grave, ServerPlayer opener, InteractionHand hand) {
        if (DravoDorConstants.DEBUG) {
            DravoDorConstants.LOGGER.info("[debug] {} interacting with grave of {} at {}", opener.getGameProfile().name(), grave.ownerName(), grave.location());
        }
        if (!GraveLogic.canOpen(runtime, grave, opener)) {
            if (DravoDorConstants.DEBUG) {
                DravoDorConstants.LOGGER.info("[debug] {} denied access to grave of {}", opener.getGameProfile().name(), grave.ownerName());
            }
            opener.sendSystemMessage(runtime.messages().getPrefixed("interact.not-your-grave"));
            return InteractionResult.SUCCESS;
        }

        // The XP flag is read before the grant, so the hologram is refreshed only when there was
        // stored XP for the grant to pay out.
        boolean hadStoredXp = grave.storedXp() > 0;
        GraveRuntimeView.grantStoredXp(runtime, grave, opener);
        if (hadStoredXp) {
            GraveVisualManager.get().refreshHologram(runtime, grave);
        }

        // Emptiness is checked after the XP payout; despawn-when-empty counts as true when the
        // config has no value.
        if (grave.isEmpty() && runtime.config().getBoolean("despawn-when-empty", true)) {
            GraveRuntimeView.removeGrave(runtime, grave);
            return InteractionResult.SUCCESS;
        }

        // Only main-hand clicks can trigger instant pickup; off-hand clicks and players that
        // canInstantPickup rejects get the GUI.
        if (hand == InteractionHand.MAIN_HAND && GraveLogic.canInstantPickup(runtime, grave, opener)) {
            instantPickup(runtime, grave, opener);
            return InteractionResult.SUCCESS;
        }

        GraveGuiService.open(runtime, grave, opener);
        return InteractionResult.SUCCESS;
    }

    private void instantPickup(DravoDorRuntime runtime, Grave grave, ServerPlayer opener) {
        // Viewers are closed first so no open menu still shows or edits contents that are about to
        // be moved.
        GraveMenu.closeViewers(runtime, grave);
        Inventory inventory = opener.getInventory();
        // The saved hotbar selection is restored before the main-hand item goes into that same
        // slot, so the item ends up in hand.
        restoreSelectedHotbarSlot(inventory, grave.selectedHotbarSlot());

        ItemStack mainHandOverflow = restoreToInventorySlot(inventory, grave.selectedHotbarSlot(), grave.copyMainHandItem());
        List<GraveStoredItem> slotOverflow = new ArrayList<>();
        // First pass: each stored item goes to its recorded slot, and whatever does not fit is
        // kept with its slot number.
        for (GraveStoredItem storedItem : grave.copyStoredItems()) {
            ItemStack leftover = restoreToInventorySlot(inventory, storedItem.inventorySlot(), storedItem.copyStack());
            if (!leftover.isEmpty()) {
                slotOverflow.add(new GraveStoredItem(storedItem.inventorySlot(), leftover));
            }
        }

        // The second pass runs only after every slotted restore, so leftovers cannot take slots
        // that other items were due to fill. Example: slot 5 holds dirt, so the stone stored for
        // slot 5 is set aside and then added wherever the inventory has room.
        mainHandOverflow = tryStoreAnywhere(inventory, mainHandOverflow);
        List<GraveStoredItem> overflow = new ArrayList<>(slotOverflow.size());
        for (GraveStoredItem storedItem : slotOverflow) {
            ItemStack leftover = tryStoreAnywhere(inventory, storedItem.copyStack());
            if (!leftover.isEmpty()) {
                overflow.add(new GraveStoredItem(storedItem.inventorySlot(), leftover));
            }
        }
        grave.replaceMainHandItem(mainHandOverflow);
        grave.replaceStoredItems(overflow);

        inventory.setChanged();
        runtime.graveRegistry().touch(grave);
        // A fully emptied grave is removed when despawn-when-empty allows it; otherwise the
        // hologram is refreshed to show the remainder.
        if (grave.isEmpty() && runtime.config().getBoolean("despawn-when-empty", true)) {
            GraveRuntimeView.removeGrave(runtime, grave);
        } else {
            GraveVisualManager.get().refreshHologram(runtime, grave);
        }
    }

    /**
     * Returns the part of stack that did not go into slot. Null or empty input gives EMPTY, an
     * out-of-range slot returns the whole stack, an empty slot takes all of it, and a different
     * item or different components return it unchanged.
     */
    private ItemStack restoreToInventorySlot(Inventory inventory, int slot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        if (slot < 0 || slot >= inventory.getContainerSize()) {
            return stack.copy();
        }

        ItemStack working = stack.copy();
        ItemStack existing = inventory.getItem(slot);
        if (existing.isEmpty()) {
            inventory.setItem(slot, working);
            return ItemStack.EMPTY;
        }

        if (!ItemStack.isSameItemSameComponents(existing, working)) {
            return working;
        }

        // Merges only up to the free room in the existing stack. Example: with 60 of a maximum 64
        // in the slot and 10 incoming, transferable is 4, the slot reaches 64 and 6 are returned.
        int transferable = Math.min(working.getCount(), existing.getMaxStackSize() - existing.getCount());
        if (transferable <= 0) {
            return working;
        }
        existing.grow(transferable);
        inventory.setItem(slot, existing);
        working.shrink(transferable);
        return working.isEmpty() ? ItemStack.EMPTY : working;
    }

    /**
     * Inventory.add shrinks working by the amount it placed; the rest is returned only when add
     * reports false and something is left, otherwise EMPTY.
     */
    private ItemStack tryStoreAnywhere(Inventory inventory, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }

        ItemStack working = stack.copy();
        boolean added = inventory.add(working);
        if (!added && !working.isEmpty()) {
            return working;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Applies the slot from sanitizeSelectedHotbarSlot, trying a public setSelectedSlot method
     * first and the declared selected field second; if both fail, the selection stays as it was.
     */
    private void restoreSelectedHotbarSlot(Inventory inventory, int selectedHotbarSlot) {
        int sanitizedSlot = GraveInventoryLayout.sanitizeSelectedHotbarSlot(selectedHotbarSlot);
        try {
            Method method = Inventory.class.getMethod("setSelectedSlot", int.class);
            method.invoke(inventory, sanitizedSlot);
            return;
        } catch (ReflectiveOperationException ignored) {
            // Fall through to field fallback.
        }

        try {
            Field field = Inventory.class.getDeclaredField("selected");
            field.setAccessible(true);
            field.setInt(inventory, sanitizedSlot);
        } catch (ReflectiveOperationException ignored) {
            // The selected slot is left unchanged.
        }
    }
}
