// Stand-in for Minecraft's HolderLookup: the registries handed to codecs.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
