/*
 * Decides whether a damage source is on the configured death-cause blacklist. It compares the
 * config entries, ignoring case, with the damage type's registry path and a Bukkit
 * DamageCause-style alias for that path.
 */
package dev.dravodor.death;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1282;

final class DeathCauseMatcher {
    private DeathCauseMatcher() {
    }

    static boolean isBlacklisted(List<String> configuredCauses, class_1282 damageSource) {
        Set<String> candidates = candidateNames(damageSource);
        // Config values are upper-cased here and candidates in candidateNamesFromPath, so "fire"
        // and "FIRE" both match.
        return configuredCauses.stream()
                .map(value -> value.toUpperCase(Locale.ROOT))
                .anyMatch(candidates::contains);
    }

    private static Set<String> candidateNames(class_1282 damageSource) {
        // Uses the path of the damage type's registry key when present, otherwise the source's
        // toString().
        String path = damageSource.method_48793().method_40230()
                .map(key -> key.method_29177().method_12832())
                .orElse(damageSource.toString())
                .toUpperCase(Locale.ROOT);
        return candidateNamesFromPath(path);
    }

    // Vanilla damage type path plus its Bukkit DamageCause equivalent
    private static Set<String> candidateNamesFromPath(String path) {
        String normalizedPath = path == null ? "UNKNOWN" : path.toUpperCase(Locale.ROOT);
        // Example: "IN_FIRE" yields candidates IN_FIRE and FIRE; paths not listed map to
        // themselves.
        String bukkitName = switch (normalizedPath) {
            case "IN_FIRE" -> "FIRE";
            case "ON_FIRE" -> "FIRE_TICK";
            case "LAVA" -> "LAVA";
            case "HOT_FLOOR" -> "HOT_FLOOR";
            case "IN_WALL" -> "SUFFOCATION";
            case "CRAMMING" -> "CRAMMING";
            case "DROWN" -> "DROWNING";
            case "STARVE" -> "STARVATION";
            case "CACTUS", "SWEET_BERRY_BUSH" -> "CONTACT";
            case "FALL" -> "FALL";
            case "FLY_INTO_WALL" -> "FLY_INTO_WALL";
            case "OUT_OF_WORLD" -> "VOID";
            case "GENERIC", "GENERIC_KILL" -> "CUSTOM";
            case "MAGIC", "INDIRECT_MAGIC" -> "MAGIC";
            case "WITHER" -> "WITHER";
            case "DRAGON_BREATH" -> "DRAGON_BREATH";
            case "DRY_OUT" -> "DRYOUT";
            case "FREEZE" -> "FREEZE";
            case "FALLING_STALACTITE", "STALAGMITE" -> "FALLING_STALACTITE";
            case "MOB_ATTACK", "MOB_ATTACK_NO_AGGRO", "PLAYER_ATTACK" -> "ENTITY_ATTACK";
            case "ARROW", "TRIDENT", "MOB_PROJECTILE", "THROWN", "WIND_CHARGE", "UNATTRIBUTED_FIREBALL",
                    "FIREBALL" -> "PROJECTILE";
            case "EXPLOSION", "PLAYER_EXPLOSION" -> "ENTITY_EXPLOSION";
            default -> normalizedPath;
        };

        // LinkedHashSet keeps the path first and drops the alias when it equals the path, as with
        // "LAVA".
        Set<String> candidates = new LinkedHashSet<>(2);
        candidates.add(normalizedPath);
        candidates.add(bukkitName);
        return candidates;
    }
}
