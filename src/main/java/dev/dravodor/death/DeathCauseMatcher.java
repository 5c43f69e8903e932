/*
 * Checks whether a damage source matches a configured death-cause blacklist. The damage type's
 * registry path is turned into a set of candidate names, and the set is compared with upper-cased
 * config entries. candidateNames reads the path from the damage type key, or uses the source's
 * toString when there is no key. candidateNamesFromPath adds the Bukkit-style cause name for that
 * path.
 */
package dev.dravodor.death;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.damagesource.DamageSource;

final class DeathCauseMatcher {

    private DeathCauseMatcher() {
    }

    /**
     * Matching ignores case because both sides are upper-cased with Locale.ROOT. An empty
     * configured list never matches.
     */
    static boolean isBlacklisted(List<String> configuredCauses, DamageSource damageSource) {
        Set<String> candidates = candidateNames(damageSource);
        return configuredCauses.stream()
                .map(value -> value.toUpperCase(Locale.ROOT))
                .anyMatch(candidates::contains);
    }

    private static Set<String> candidateNames(DamageSource damageSource) {
        // When the damage type holder has no registry key, the source's toString text is used, so
        // such sources match only an entry equal to that text in upper case.
        String path = damageSource.typeHolder().unwrapKey()
                .map(key -> key.identifier().getPath())
                .orElseGet(damageSource::toString)
                .toUpperCase(Locale.ROOT);
        return candidateNamesFromPath(path);
    }

    private static Set<String> candidateNamesFromPath(String path) {
        // A null path becomes UNKNOWN, so the switch and set always get a non-null key.
        String normalizedPath = path == null ? "UNKNOWN" : path.toUpperCase(Locale.ROOT);
        // Map vanilla damage type paths to their Bukkit-style cause names so either form matches.
        String causeName = switch (normalizedPath) {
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
            case "ARROW", "TRIDENT", "MOB_PROJECTILE", "THROWN", "WIND_CHARGE", "UNATTRIBUTED_FIREBALL", "FIREBALL" ->
                "PROJECTILE";
            case "EXPLOSION", "PLAYER_EXPLOSION" -> "ENTITY_EXPLOSION";
            // Unmapped paths map to themselves.
            default -> normalizedPath;
        };
        // The set merges duplicates when the path and cause are the same: LAVA yields just {LAVA},
        // while IN_WALL yields {IN_WALL, SUFFOCATION}.
        Set<String> candidates = new LinkedHashSet<>(2);
        candidates.add(normalizedPath);
        candidates.add(causeName);
        return candidates;
    }
}
