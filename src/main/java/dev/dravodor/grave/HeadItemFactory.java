/*
 * Builds a player-head item for a grave whose game profile carries the owner's UUID, a name that
 * passes a 1–16 character letters, digits and underscore check, and optionally a "textures"
 * property. The texture comes from the configured custom skull when enabled and non-blank,
 * otherwise from the owner's stored texture, otherwise none is set. create resolves the name,
 * builds the profile, and stores it on the head through the PROFILE data component.
 */
package dev.dravodor.grave;

import com.google.common.collect.ImmutableMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import dev.dravodor.runtime.DravoDorRuntime;

import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

public final class HeadItemFactory {

    private static final Pattern SAFE_PROFILE_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private HeadItemFactory() {
    }

    public static ItemStack create(final DravoDorRuntime runtime, final Grave grave) {
        final ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        final String safeName = resolveSafeProfileName(grave.ownerId(), grave.ownerName());
        final GameProfile profile = createProfile(runtime, grave, safeName);
        head.set(DataComponents.PROFILE, ResolvableProfile.createResolved(profile));
        return head;
    }

    private static GameProfile createProfile(
        final DravoDorRuntime runtime,
        final Grave grave,
        final String safeName
    ) {
        final Property textureProperty = resolveTextureProperty(runtime, grave);
        // Without any texture the profile carries only the id and name.
        if (textureProperty == null) {
            return new GameProfile(grave.ownerId(), safeName);
        }

        final PropertyMap properties = new PropertyMap(ImmutableMultimap.of("textures", textureProperty));
        return new GameProfile(grave.ownerId(), safeName, properties);
    }

    private static Property resolveTextureProperty(final DravoDorRuntime runtime, final Grave grave) {
        // The custom skull takes precedence over the owner's texture, but only when enabled and
        // its trimmed "base64" value is non-blank; otherwise it falls through to the owner
        // texture.
        if (runtime.config().getBoolean("custom-grave-skull.enabled", false)) {
            final String customTexture = runtime.config().getString("custom-grave-skull.base64", "").trim();
            if (!customTexture.isBlank()) {
                return new Property("textures", customTexture);
            }
        }

        final String ownerTexture = grave.ownerTexture();
        if (ownerTexture == null || ownerTexture.isBlank()) {
            return null;
        }
        return new Property("textures", ownerTexture);
    }

    /**
     * Names failing the pattern (null, empty, longer than 16, spaces or other characters) become
     * "grave_" plus the first 10 hex digits of the undashed UUID, e.g. 123e4567-e89b-... gives
     * "grave_123e4567e8", exactly 16 characters.
     */
    private static String resolveSafeProfileName(final UUID ownerId, final String ownerName) {
        final String safe = ownerName == null ? "" : ownerName.trim();
        if (SAFE_PROFILE_NAME.matcher(safe).matches()) {
            return safe;
        }

        final String fallback = ownerId.toString().replace("-", "");
        final String suffix = fallback.substring(0, Math.min(10, fallback.length()));
        return "grave_" + suffix;
    }
}
