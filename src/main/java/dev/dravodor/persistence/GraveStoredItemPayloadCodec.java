/*
 * Encodes slotted grave items as Base64 of a UTF-8 JSON array of objects, each holding a slot
 * number and the stack written by ItemStack.CODEC with registry-aware ops, and decodes that form
 * back. Empty stacks are dropped in both directions. decode throws IllegalArgumentException when
 * the payload is not Base64 or not an array of slot/item objects, which GravePersistence treats as
 * the plain list format. It throws IllegalStateException when a stack fails to parse.
 */
package dev.dravodor.persistence;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.dravodor.grave.GraveStoredItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;

public final class GraveStoredItemPayloadCodec {
    private GraveStoredItemPayloadCodec() {
    }

    public static String encode(List<GraveStoredItem> items, HolderLookup.Provider registries) {
        JsonArray array = new JsonArray();
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        for (GraveStoredItem item : items) {
            ItemStack stack = item.copyStack();
            if (stack.isEmpty()) {
                continue;
            }

            JsonObject encoded = new JsonObject();
            encoded.addProperty("slot", item.inventorySlot());
            // getOrThrow turns a codec error into an IllegalStateException and aborts the whole
            // encode.
            encoded.add("item", ItemStack.CODEC.encodeStart(ops, stack)
                    .getOrThrow(error -> new IllegalStateException("Failed to encode slotted item stack: " + error)));
            array.add(encoded);
        }

        byte[] bytes = array.toString().getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static List<GraveStoredItem> decode(String payload, HolderLookup.Provider registries) {
        byte[] bytes = Base64.getDecoder().decode(payload);
        JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        if (!(parsed instanceof JsonArray array)) {
            throw new IllegalArgumentException("Invalid slotted item payload");
        }

        List<GraveStoredItem> items = new ArrayList<>(array.size());
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        for (JsonElement element : array) {
            // One malformed entry rejects the whole payload rather than being skipped.
            if (!(element instanceof JsonObject object) || !object.has("slot") || !object.has("item")) {
                throw new IllegalArgumentException("Invalid slotted item entry");
            }

            ItemStack stack = ItemStack.CODEC.parse(ops, object.get("item"))
                    .getOrThrow(error -> new IllegalStateException("Failed to decode slotted item stack: " + error));
            if (stack.isEmpty()) {
                continue;
            }
            // Slot numbers are kept as stored, with no range check here.
            items.add(new GraveStoredItem(object.get("slot").getAsInt(), stack));
        }

        return items;
    }
}
