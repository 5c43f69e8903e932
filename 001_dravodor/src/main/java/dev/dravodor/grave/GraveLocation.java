/*
 * Value form of a grave position: world name, coordinates and rotation. It converts to and from a
 * six-field string joined by ";" and to the level key used to look up a server level. The names
 * "world", "world_nether" and "world_the_end" map to class_1937.field_25179, field_25180 and
 * field_25181. Any other name is handled as resource-location text, and externalWorldName produces
 * the names that resourceKey reads.
 */
package dev.dravodor.grave;

import java.util.Locale;

import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public record GraveLocation(String worldName, double x, double y, double z, float yaw, float pitch) {

    public static GraveLocation parse(String encoded) {
        // A world name containing ";" splits into extra parts and is rejected, and String.split
        // drops trailing empty fields, so "w;1;2;3;4;" has 5 parts and throws. Number parse errors
        // propagate to the caller.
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
            Float.parseFloat(parts[5])
        );
    }

    public static GraveLocation fromLevel(class_3218 level, class_243 position, float yaw, float pitch) {
        return new GraveLocation(
            externalWorldName(level.method_27983()),
            position.field_1352,
            position.field_1351,
            position.field_1350,
            yaw,
            pitch
        );
    }

    public String encode() {
        // Whole numbers lose their ".0": x 10.0, y 64.0, z -3.0, yaw -90.5, pitch 0.0 in world
        // encode as "world;10;64;-3;-90.5;0", which parse reads back.
        return String.format(
            Locale.ENGLISH,
            "%s;%s;%s;%s;%s;%s",
            this.worldName,
            trimDouble(this.x),
            trimDouble(this.y),
            trimDouble(this.z),
            trimFloat(this.yaw),
            trimFloat(this.pitch)
        );
    }

    public class_243 toVec3() {
        return new class_243(this.x, this.y, this.z);
    }

    public class_3218 resolveLevel(MinecraftServer server) {
        return server.method_3847(resourceKey());
    }

    public class_5321<class_1937> resourceKey() {
        return switch (this.worldName) {
            case "world" -> class_1937.field_25179;
            case "world_nether" -> class_1937.field_25180;
            case "world_the_end" -> class_1937.field_25181;
            // Any other name is parsed by class_2960.method_60654 into a key of
            // class_7924.field_41223.
            default -> class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(this.worldName));
        };
    }

    public static String externalWorldName(class_5321<class_1937> levelKey) {
        if (class_1937.field_25179.equals(levelKey)) {
            return "world";
        }
        if (class_1937.field_25180.equals(levelKey)) {
            return "world_nether";
        }
        if (class_1937.field_25181.equals(levelKey)) {
            return "world_the_end";
        }
        return levelKey.method_29177().toString();
    }

    private static String trimDouble(double value) {
        // NaN fails this test and goes through Double.toString, which Double.parseDouble accepts.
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
