/*
 * Converts plain item-stack lists to a Base64 string of a UTF-8 JSON array and back, with
 * registry-aware JSON ops built from the supplied registries. Unlike the slotted codec, each array
 * element is the bare stack codec output with no slot. isBukkitFormat lets callers test a
 * payload's leading bytes before choosing decode.
 */
package dev.dravodor.persistence;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_6903;
import net.minecraft.class_7225;

public final class ItemStackPayloadCodec {
  private ItemStackPayloadCodec() {
  }

  public static String encode(List<class_1799> items, class_7225.class_7874 registries) {
    JsonArray array = new JsonArray();
    class_6903<JsonElement> ops = class_6903.method_46632(JsonOps.INSTANCE, registries);
    for (class_1799 item : items) {
      // Null and empty entries are skipped, so list positions are not preserved.
      if (item == null || item.method_7960()) {
        continue;
      }
      JsonElement encoded = class_1799.field_24671.encodeStart(ops, item)
          .getOrThrow(error -> new IllegalStateException("Failed to encode item stack: " + error));
      array.add(encoded);
    }
    byte[] bytes = array.toString().getBytes(StandardCharsets.UTF_8);
    return Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * Returns true only for valid Base64 whose first two decoded bytes are 0xAC then 0xED; invalid
   * Base64 yields false instead of throwing.
   */
  public static boolean isBukkitFormat(String payload) {
    try {
      byte[] bytes = Base64.getDecoder().decode(payload);
      return bytes.length >= 2 && (bytes[0] & 0xFF) == 0xAC && (bytes[1] & 0xFF) == 0xED;
    } catch (IllegalArgumentException ignored) {
      return false;
    }
  }

  /**
   * Throws IllegalArgumentException for bad Base64 or a non-array root, and IllegalStateException
   * when any element fails to parse.
   */
  public static List<class_1799> decode(String payload, class_7225.class_7874 registries) {
    byte[] bytes = Base64.getDecoder().decode(payload);
    JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
    if (!(parsed instanceof JsonArray array)) {
      throw new IllegalArgumentException("Invalid item payload");
    }

    List<class_1799> items = new ArrayList<>(array.size());
    class_6903<JsonElement> ops = class_6903.method_46632(JsonOps.INSTANCE, registries);
    for (JsonElement element : array) {
      class_1799 stack = class_1799.field_24671.parse(ops, element)
          .getOrThrow(error -> new IllegalStateException("Failed to decode item stack: " + error));
      // Empty decoded stacks are dropped, matching encode.
      if (stack.method_7960()) {
        continue;
      }
      items.add(stack);
    }
    return items;
  }
}
