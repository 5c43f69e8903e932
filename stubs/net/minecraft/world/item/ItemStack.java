// Stand-in for Minecraft's ItemStack: an item, a count and its data components, with its JSON codec.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ResolvableProfile;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    /**
     * Unlike Minecraft's codec, which writes and reads every data component, this one carries only
     * the profile component, so other components set on the stack and any property signatures are
     * dropped.
     */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) {
                return DataResult.error("Item must not be minecraft:air");
            }
            JsonObject json = new JsonObject();
            json.addProperty("id", stack.item.toString());
            json.addProperty("count", stack.count);
            ResolvableProfile profile = stack.get(DataComponents.PROFILE);
            if (profile != null) {
                JsonObject encodedProfile = new JsonObject();
                encodedProfile.addProperty("id", profile.partialProfile().id().toString());
                encodedProfile.addProperty("name", profile.partialProfile().name());
                JsonArray properties = new JsonArray();
                for (Property property : profile.partialProfile().properties().values()) {
                    JsonObject encodedProperty = new JsonObject();
                    encodedProperty.addProperty("name", property.name());
                    encodedProperty.addProperty("value", property.value());
                    properties.add(encodedProperty);
                }
                encodedProfile.add("properties", properties);
                JsonObject components = new JsonObject();
                components.add(DataComponents.PROFILE.id(), encodedProfile);
                json.add("components", components);
            }
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, json));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            try {
                JsonObject json = ops.convertTo(JsonOps.INSTANCE, input).getAsJsonObject();
                int count = json.has("count") ? json.get("count").getAsInt() : 1;
                if (count < 1 || count > 99) {
                    return DataResult.error("Value must be within range [1;99]: " + count);
                }
                ItemStack stack = new ItemStack(Items.byId(json.get("id").getAsString()), count);
                if (json.has("components") && json.getAsJsonObject("components").has(DataComponents.PROFILE.id())) {
                    JsonObject profile = json.getAsJsonObject("components").getAsJsonObject(DataComponents.PROFILE.id());
                    ImmutableMultimap.Builder<String, Property> properties = ImmutableMultimap.builder();
                    for (JsonElement element : profile.getAsJsonArray("properties")) {
                        JsonObject property = element.getAsJsonObject();
                        properties.put(property.get("name").getAsString(), new Property(property.get("name").getAsString(), property.get("value").getAsString()));
                    }
                    stack.set(DataComponents.PROFILE, ResolvableProfile.createResolved(new GameProfile(
                            UUID.fromString(profile.get("id").getAsString()), profile.get("name").getAsString(), new PropertyMap(properties.build()))));
                }
                return DataResult.success(stack);
            } catch (RuntimeException exception) {
                return DataResult.error("Not a valid item stack: " + input + " (" + exception.getMessage() + ")");
            }
        }
    };

    private final Item item;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem() && first.components.equals(second.components);
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : this.item;
    }

    public Holder<Item> typeHolder() {
        return getItem().builtInRegistryHolder();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean isEmpty() {
        return this.item == Items.AIR || this.count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        this.count += amount;
    }

    public void shrink(int amount) {
        this.count -= amount;
    }

    /**
     * Takes the item's default and ignores a max stack size component set on this stack, which
     * Minecraft's stack reads first.
     */
    public int getMaxStackSize() {
        return this.item.getDefaultMaxStackSize();
    }

    /**
     * Always the item's plain name here, whereas Minecraft lets a custom name component take
     * precedence.
     */
    public Component getHoverName() {
        return Component.literal(this.item.getName());
    }

    /**
     * Reads only components set on this stack, so it gives null where Minecraft would fall back to
     * the item's default components.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) this.components.get(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        this.components.put(type, value);
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(this.item, this.count);
        copy.components.putAll(this.components);
        return copy;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
