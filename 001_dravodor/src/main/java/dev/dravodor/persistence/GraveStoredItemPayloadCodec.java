/*
 * Converts a list of GraveStoredItem entries, each pairing an inventory slot with a stack, to a
 * Base64 string of UTF-8 JSON and back. Both directions build registry-aware JSON ops from the
 * registries passed in, so encode and decode need registries that can resolve the same item data.
 * Each array element is an object holding a numeric slot and the stack's codec output.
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

import net.minecraft.class_1799;
import net.minecraft.class_6903;
import net.minecraft.class_7225;

public final class GraveStoredItemPayloadCodec {
  private GraveStoredItemPayloadCodec() {
  }

  public static String encode(List<GraveStoredItem> items, class_7225.class_7874 registries) {
    JsonArray array = new JsonArray();
    class_6903<JsonElement> ops = class_6903.method_46632(JsonOps.INSTANCE, registries);
    for (GraveStoredItem item : items) {
      class_1799 stack = item.copyStack();
      // Empty stacks are dropped, so the encoded array can be shorter than the input list.
      if (stack.method_7960()) {
        continue;
      }

      JsonObject encoded = new JsonObject();
      encoded.addProperty("slot", item.inventorySlot());
      // A codec failure throws IllegalStateException and aborts the whole encode rather than
      // skipping one item.
      encoded.add("item", class_1799.field_24671.encodeStart(ops, stack)
          .getOrThrow(error -> new IllegalStateException("Failed to encode slotted item stack: " + error)));
      array.add(encoded);
    }
    byte[] bytes = array.toString().getBytes(StandardCharsets.UTF_8);
    return Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * Malformed Base64 makes the decoder throw IllegalArgumentException, and JSON that is not an
   * array is rejected the same way.
   */
  public static List<GraveStoredItem> decode(String payload, class_7225.class_7874 registries) {
    byte[] bytes = Base64.getDecoder().decode(payload);
    JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
    if (!(parsed instanceof JsonArray array)) {
      throw new IllegalArgumentException("Invalid slotted item payload");
    }

    List<GraveStoredItem> items = new ArrayList<>(array.size());
    class_6903<JsonElement> ops = class_6903.method_46632(JsonOps.INSTANCE, registries);
    for (JsonElement element : array) {
      // One entry lacking an object shape, "slot" or "item" fails the entire decode instead of
      // being skipped.
      if (!(element instanceof JsonObject object) || !object.has("slot") || !object.has("item")) {
        throw new IllegalArgumentException("Invalid slotted item entry");
      }

      class_1799 stack = class_1799.field_24671.parse(ops, object.get("item"))
          .getOrThrow(error -> new IllegalStateException("Failed to decode slotted item stack: " + error));
      // Stacks that decode as empty are left out, so two entries sharing a slot both survive while
      // empty ones vanish.
      if (stack.method_7960()) {
        continue;
      }
      // getAsInt throws if the stored slot is not numeric.
      items.add(new GraveStoredItem(object.get("slot").getAsInt(), stack));
    }
    return items;
  }
}
