/*
 * Grave position plus facing, stored with a world name and turned into and back from a
 * semicolon-separated string. The three vanilla dimensions use the names world, world_nether and
 * world_the_end, and other dimensions use their full identifier string. resourceKey reverses this
 * naming to look up the level on the server.
 */
package dev.dravodor.grave;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public record GraveLocation(String worldName, double x, double y, double z, float yaw, float pitch) {

    public static GraveLocation parse(String encoded) {
        // Expects exactly six fields in encode order: world, x, y, z, yaw, pitch. Bad numbers
        // throw NumberFormatException.
        String[] parts = encoded.split(";");
        if (parts.length != 6) {
            throw new IllegalArgumentException("Invalid grave location: " + encoded);
        }
        return new GraveLocation(
                parts[0],
                Double.parseDouble(parts[1]),
                Double.parseDouble(parts[2]),
                Double.parseDouble(parts[3]),
                Float.parseFloat(parts[4]),
                Float.parseFloat(parts[5]));
    }

    public static GraveLocation fromLevel(ServerLevel level, Vec3 position, float yaw, float pitch) {
        return new GraveLocation(externalWorldName(level.dimension()), position.x, position.y, position.z, yaw, pitch);
    }

    /**
     * Example: world at (10.0, 64.5, -3.0) facing (90.0, 0.0) encodes as world;10;64.5;-3;90;0.
     */
    public String encode() {
        return String.format(
                Locale.ENGLISH,
                "%s;%s;%s;%s;%s;%s",
                this.worldName,
                trimDouble(this.x),
                trimDouble(this.y),
                trimDouble(this.z),
                trimFloat(this.yaw),
                trimFloat(this.pitch));
    }

    public Vec3 toVec3() {
        return new Vec3(this.x, this.y, this.z);
    }

    /**
     * Returns whatever getLevel gives for the key, which is null when that dimension is not
     * loaded.
     */
    public ServerLevel resolveLevel(MinecraftServer server) {
        return server.getLevel(resourceKey());
    }

    public ResourceKey<Level> resourceKey() {
        return switch (this.worldName) {
            case "world" -> Level.OVERWORLD;
            case "world_nether" -> Level.NETHER;
            case "world_the_end" -> Level.END;
            // Identifier.parse rejects names that are not valid identifiers.
            default -> ResourceKey.create(Registries.DIMENSION, Identifier.parse(this.worldName));
        };
    }

    public static String externalWorldName(ResourceKey<Level> levelKey) {
        if (Level.OVERWORLD.equals(levelKey)) {
            return "world";
        }
        if (Level.NETHER.equals(levelKey)) {
            return "world_nether";
        }
        if (Level.END.equals(levelKey)) {
            return "world_the_end";
        }
        return levelKey.identifier().toString();
    }

    /**
     * Whole values print without a decimal part; others use Double.toString.
     */
    private static String trimDouble(double value) {
        if (value == Math.rint(value)) {
            return Long.toString(Math.round(value));
        }
        return Double.toString(value);
    }

    private static String trimFloat(float value) {
        if (value == Math.rint(value)) {
            return Integer.toString(Math.round(value));
        }
        return Float.toString(value);
    }
}
