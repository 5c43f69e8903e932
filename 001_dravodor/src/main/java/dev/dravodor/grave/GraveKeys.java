package dev.dravodor.grave;

import net.minecraft.class_2338;

public final class GraveKeys {

    private GraveKeys() {}

    public static String blockKey(GraveLocation location) {
        class_2338 pos = class_2338.method_49637(location.x(), location.y(), location.z());
        return location.worldName() + ":" + pos.method_10263() + ":" + pos.method_10264() + ":" + pos.method_10260();
    }
}
