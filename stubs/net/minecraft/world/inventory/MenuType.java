// Stand-in for Minecraft's MenuType: the chest menu sizes.
package net.minecraft.world.inventory;

public record MenuType<T extends AbstractContainerMenu>(String id) {
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>("minecraft:generic_9x1");
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>("minecraft:generic_9x2");
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>("minecraft:generic_9x3");
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>("minecraft:generic_9x4");
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>("minecraft:generic_9x5");
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>("minecraft:generic_9x6");
}
