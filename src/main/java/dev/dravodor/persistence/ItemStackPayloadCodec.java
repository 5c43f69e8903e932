package dev.dravodor.persistence;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;

public final class ItemStackPayloadCodec {
    private ItemStackPayloadCodec() {
    }

    /**
     * Same Base64-over-UTF-8-JSON layout as the grave codec, but a bare array of stacks with no
     * slot numbers. Null and empty entries are skipped, so list positions are not kept.
     */
    public static String encode(List<ItemStack> items, HolderLookup.Provider registries) {
        JsonArray array = new JsonArray();
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        for (ItemStack item : items) {
            if (item == null || item.isEmpty()) {
                continue;
            }

            JsonElement encoded = ItemStack.CODEC.encodeStart(ops, item)
                    .getOrThrow(error -> new IllegalStateException("Failed to encode item stack: " + error));
            array.add(encoded);
        }

        byte[] bytes = array.toString().getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Returns {@code true} if the decoded payload begins with the Java serialization
     * magic bytes {@code 0xAC 0xED}, as written by Bukkit's object serialization
     * (i.e. the original AxGraves Bukkit plugin). This lets the caller skip such
     * entries with a specific message instead of a generic parse error.
     */
    public static boolean isBukkitFormat(String payload) {
        try {
            byte[] bytes = Base64.getDecoder().decode(payload);
            // Masking with 0xFF compares unsigned values; without it the signed byte 0xAC reads as
            // -84 and never equals 0xAC.
            return bytes.length >= 2
                    && (bytes[0] & 0xFF) == 0xAC
                    && (bytes[1] & 0xFF) == 0xED;
        } catch (IllegalArgumentException ignored) {
            // Not valid base64, so not recognisable as Bukkit format.
            return false;
        }
    }

    /**
     * Java-serialized payloads are not JSON; isBukkitFormat lets callers recognise them before
     * calling this.
     */
    public static List<ItemStack> decode(String payload, HolderLookup.Provider registries) {
        // Unlike isBukkitFormat, invalid Base64 throws IllegalArgumentException here.
        byte[] bytes = Base64.getDecoder().decode(payload);
        JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        if (!(parsed instanceof JsonArray array)) {
            throw new IllegalArgumentException("Invalid item payload");
        }

        List<ItemStack> items = new ArrayList<>(array.size());
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        for (JsonElement element : array) {
            // One undecodable element aborts the entire list, not just that stack.
            ItemStack stack = ItemStack.CODEC.parse(ops, element)
                    .getOrThrow(error -> new IllegalStateException("Failed to decode item stack: " + error));
            if (stack.isEmpty()) {
                continue;
            }
            items.add(stack);
        }
        return items;
    }
}
