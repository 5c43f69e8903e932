/*
 * Decides which item stacks are kept out of graves using rules under the "blacklisted-items"
 * config section, and filters lists by those rules.
 */
package dev.dravodor.grave;

import dev.dravodor.config.ConfigSection;
import dev.dravodor.runtime.DravoDorRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class ItemFilter {

    private ItemFilter() {
    }

    public static boolean isBlacklisted(final DravoDorRuntime runtime, final ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        final ConfigSection section = runtime.config().getSection("blacklisted-items");
        if (section == null) {
            return false;
        }

        // Each child section is one rule; a rule matches only if every condition it sets
        // (material, name-contains) holds, a rule with neither never matches, and the first
        // matching rule ends the search.
        for (final String key : section.keys()) {
            final ConfigSection entry = section.getSection(key);
            if (entry == null) {
                continue;
            }

            boolean matches = false;

            final String materialRule = entry.getString("material");
            if (materialRule != null) {
                // The material is compared case-insensitively with the registry key path, so
                // "DIAMOND_SWORD" matches minecraft:diamond_sword; without a key the item's
                // toString is used.
                final String registryPath = stack.typeHolder()
                    .unwrapKey()
                    .map(resourceKey -> resourceKey.identifier().getPath())
                    .orElseGet(() -> stack.getItem().toString());
                if (!registryPath.equalsIgnoreCase(materialRule)) {
                    continue;
                }
                matches = true;
            }

            final String nameRule = entry.getString("name-contains");
            if (nameRule != null) {
                final String rendered = stack.getHoverName().getString();
                // The name check is a case-sensitive substring test on the displayed hover name.
                if (!rendered.contains(nameRule)) {
                    continue;
                }
                matches = true;
            }

            if (matches) {
                return true;
            }
        }

        return false;
    }

    /**
     * Drops null, empty and blacklisted stacks and returns a mutable list of copies.
     */
    public static List<ItemStack> filter(final DravoDorRuntime runtime, final List<ItemStack> source) {
        return new ArrayList<>(source.stream()
            .filter(stack -> stack != null && !stack.isEmpty())
            .filter(stack -> !isBlacklisted(runtime, stack))
            .map(ItemStack::copy)
            .toList());
    }
}
