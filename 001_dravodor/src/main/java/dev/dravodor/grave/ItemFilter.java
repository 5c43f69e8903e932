/*
 * Tests stacks against the blacklisted-items config and filters lists by that test. Each
 * subsection may set material, which is compared case-insensitively with itemId, and
 * name-contains, which must be a case-sensitive substring of the method_7964() text. When both are
 * set, a stack is banned only if both match, and a subsection that sets neither bans nothing.
 */
package dev.dravodor.grave;

import dev.dravodor.config.ConfigSection;
import dev.dravodor.runtime.DravoDorRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;

public final class ItemFilter {
  private ItemFilter() {
  }

  public static boolean isBlacklisted(DravoDorRuntime runtime, class_1799 stack) {
    if (stack == null || stack.method_7960()) {
      return false;
    }
    ConfigSection section = runtime.config().getSection("blacklisted-items");
    if (section == null) {
      return false;
    }
    for (String key : section.keys()) {
      ConfigSection entry = section.getSection(key);
      if (entry == null) {
        continue;
      }
      // banned becomes true only for a key that matched; any key that is set but fails ends this
      // entry through continue.
      boolean banned = false;
      String material = entry.getString("material");
      if (material != null) {
        String itemKey = itemId(stack);
        if (!itemKey.equalsIgnoreCase(material)) {
          continue;
        }
        banned = true;
      }
      String contains = entry.getString("name-contains");
      if (contains != null) {
        String name = stack.method_7964().getString();
        if (!name.contains(contains)) {
          continue;
        }
        banned = true;
      }
      if (banned) {
        return true;
      }
    }
    return false;
  }

  public static List<class_1799> filter(DravoDorRuntime runtime, List<class_1799> source) {
    return new ArrayList<>(source.stream()
        .filter(stack -> stack != null && !stack.method_7960())
        .filter(stack -> !isBlacklisted(runtime, stack))
        .map(class_1799::method_7972)
        .toList());
  }

  private static String itemId(class_1799 stack) {
    return stack.method_41409()
        .method_40230()
        .map(key -> key.method_29177().method_12832())
        .orElse(stack.method_7909().toString());
  }
}
