// Stand-in for Minecraft's GameRules: the server's game rule values (only the rule the mod reads).
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

public final class GameRules {
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", false);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) this.values.getOrDefault(rule, rule.defaultValue());
    }

    public <T> void set(GameRule<T> rule, T value) {
        this.values.put(rule, value);
    }
}
