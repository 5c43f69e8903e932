/*
 * Builds a grave's item order from the kept stacks: each grave-item-order token pulls matching
 * player stacks to the front in token order, and every stack not pulled follows in its original
 * order. reorder keeps two working lists, remaining and ordered, and shares them with
 * consumeIfPresent, which moves at most one entry per target from remaining to ordered, so the
 * result always has as many entries as keptItems.
 */
package dev.dravodor.grave;

import dev.dravodor.runtime.DravoDorRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

public final class InventoryOrderer {
  private InventoryOrderer() {
  }

  public static List<class_1799> reorder(DravoDorRuntime runtime, class_3222 player,
      List<class_1799> keptItems) {
    List<class_1799> remaining = new ArrayList<>(keptItems.stream().map(class_1799::method_7972).toList());
    List<class_1799> ordered = new ArrayList<>(keptItems.size());
    // Unknown tokens fall to the empty default and are ignored.
    for (String token : runtime.config().getStringList("grave-item-order")) {
      switch (token) {
        case "ARMOR" -> consumeIfPresent(ordered, remaining,
            player.method_6118(class_1304.field_6169),
            player.method_6118(class_1304.field_6174),
            player.method_6118(class_1304.field_6172),
            player.method_6118(class_1304.field_6166));
        case "OFFHAND" -> consumeIfPresent(ordered, remaining,
            player.method_6079());
        case "HAND" -> consumeIfPresent(ordered, remaining,
            player.method_6047());
        default -> {
        }
      }
    }
    ordered.addAll(remaining);
    return ordered;
  }

  private static void consumeIfPresent(
      List<class_1799> ordered,
      List<class_1799> remaining,
      class_1799... stacks) {
    for (class_1799 target : stacks) {
      if (target == null || target.method_7960()) {
        continue;
      }
      // Only an identical stack (same item, components and count) is moved to the front.
      for (int index = 0; index < remaining.size(); index++) {
        class_1799 candidate = remaining.get(index);
        if (class_1799.method_31577(candidate, target) && candidate.method_7947() == target.method_7947()) {
          ordered.add(candidate);
          // Breaking right after the removal moves one entry per target. For example, two
          // identical kept stacks and one matching target leave the second stack in remaining.
          remaining.remove(index);
          break;
        }
      }
    }
  }
}
