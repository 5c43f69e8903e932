/*
 * Read-only typed view over the YAML config that returns the grave settings with their defaults.
 * The defaults are no grave limit (-1), a 180 second despawn, despawn when empty, and saving on
 * with a 30 second auto-save. Each call reads the config again.
 */
package dev.dravodor.grave;

import dev.dravodor.config.YamlConfig;

import java.util.List;

public final class GraveConfigView {

    private final YamlConfig config;

    public GraveConfigView(YamlConfig config) {
        this.config = config;
    }

    public int graveLimit() {
        return this.config.getInt("grave-limit", -1);
    }

    public int despawnTimeSeconds() {
        return this.config.getInt("despawn-time-seconds", 180);
    }

    public boolean despawnWhenEmpty() {
        return this.config.getBoolean("despawn-when-empty", true);
    }

    public boolean saveGravesEnabled() {
        return this.config.getBoolean("save-graves.enabled", true);
    }

    public int autoSaveSeconds() {
        return this.config.getInt("save-graves.auto-save-seconds", 30);
    }

    public List<String> disabledWorlds() {
        return this.config.getStringList("disabled-worlds");
    }

    public List<String> blacklistedDeathCauses() {
        return this.config.getStringList("blacklisted-death-causes");
    }
}
