/*
 * Builds a class_1802.field_8575 stack carrying a GameProfile for the grave owner, attached under
 * class_9334.field_49617 via class_9296.method_73307. The profile uses the owner UUID and a name
 * that passes SAFE_PROFILE_NAME. It also gets a "textures" property when resolveTextureProperty
 * finds one.
 */
package dev.dravodor.grave;

import com.google.common.collect.ImmutableMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import dev.dravodor.runtime.DravoDorRuntime;

import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_9296;
import net.minecraft.class_9334;

public final class HeadItemFactory {

    /**
     * Whole-string match of 1 to 16 letters, digits or underscores.
     */
    private static final Pattern SAFE_PROFILE_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private HeadItemFactory() {}

    public static class_1799 create(DravoDorRuntime runtime, Grave grave) {
        class_1799 stack = new class_1799(class_1802.field_8575);
        String ownerName = resolveSafeProfileName(grave.ownerId(), grave.ownerName());
        GameProfile profile = createProfile(runtime, grave, ownerName);
        stack.method_57379(class_9334.field_49617, class_9296.method_73307(profile));
        return stack;
    }

    private static GameProfile createProfile(DravoDorRuntime runtime, Grave grave, String ownerName) {
        Property textures = resolveTextureProperty(runtime, grave);
        if (textures == null) {
            return new GameProfile(grave.ownerId(), ownerName);
        }
        PropertyMap properties = new PropertyMap(
            ImmutableMultimap.of("textures", textures)
        );
        return new GameProfile(grave.ownerId(), ownerName, properties);
    }

    private static Property resolveTextureProperty(DravoDorRuntime runtime, Grave grave) {
        // Priority: the trimmed custom-grave-skull.base64 value when custom-grave-skull.enabled is
        // true and it is not blank, then the owner's stored texture; otherwise null, which gives a
        // profile without properties.
        if (runtime.config().getBoolean("custom-grave-skull.enabled", false)) {
            String texture = runtime.config().getString("custom-grave-skull.base64", "").trim();
            if (!texture.isBlank()) {
                return new Property("textures", texture);
            }
        }
        if (grave.ownerTexture() != null && !grave.ownerTexture().isBlank()) {
            return new Property("textures", grave.ownerTexture());
        }
        return null;
    }

    // Falls back to a name derived from the owner UUID when the stored name is not a valid profile name.
    private static String resolveSafeProfileName(UUID ownerId, String ownerName) {
        // A null name counts as blank and fails the pattern. For a name with a space and UUID
        // 123e4567-e89b-..., the result is "grave_123e4567e8", which is 6 + 10 = 16 characters and
        // fits the pattern's limit.
        String normalized = ownerName == null ? "" : ownerName.trim();
        if (SAFE_PROFILE_NAME.matcher(normalized).matches()) {
            return normalized;
        }
        String compactUuid = ownerId.toString().replace("-", "");
        return "grave_" + compactUuid.substring(0, Math.min(10, compactUuid.length()));
    }
}
