// Stand-in for Minecraft's Identifier: a namespaced id such as minecraft:overworld.
package net.minecraft.resources;

public record Identifier(String getNamespace, String getPath) {
    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        Identifier parsed = colon < 0 ? withDefaultNamespace(id) : new Identifier(id.substring(0, colon), id.substring(colon + 1));
        if (!parsed.getNamespace.matches("[a-z0-9_.-]+") || !parsed.getPath.matches("[a-z0-9_./-]+")) {
            // An IllegalArgumentException here; the game throws its own unchecked exception type.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + id);
        }
        return parsed;
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    @Override
    public String toString() {
        return this.getNamespace + ":" + this.getPath;
    }
}
