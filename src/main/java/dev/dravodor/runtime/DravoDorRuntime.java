/*
 * Holds the live state of one server session: the paths, the two YAML configs, the message
 * formatter built from them, the grave registry and grave persistence. Reload swaps the configs
 * and messages, while the registry and persistence are built once and kept. It also records when
 * graves were last saved, so callers can ask whether an autosave is due and then mark the save
 * done.
 */
package dev.dravodor.runtime;

import dev.dravodor.DravoDorConstants;
import dev.dravodor.config.YamlConfig;
import dev.dravodor.grave.GraveRegistry;
import dev.dravodor.persistence.GravePersistence;
import dev.dravodor.text.DravoDorMessages;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class DravoDorRuntime {
    private final Path configRoot;
    private final Path worldDataRoot;
    private final MinecraftServer server;
    /**
     * Volatile so that a replacement made by reload is visible to other threads reading these
     * fields. The three fields are swapped one at a time, not as a unit.
     */
    private volatile YamlConfig config;
    private volatile YamlConfig messagesConfig;
    private volatile DravoDorMessages messages;
    private final GraveRegistry graveRegistry;
    private final GravePersistence persistence;
    private volatile long lastSaveAt;

    public DravoDorRuntime(Path configRoot, MinecraftServer server) throws IOException {
        this.configRoot = configRoot;
        // Grave data lives under the world's data/dravodor folder, so each world keeps its own
        // graves, while config files stay under configRoot.
        this.worldDataRoot = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("dravodor");
        this.server = server;
        this.config = YamlConfig.load(configRoot.resolve("config.yml"));
        this.messagesConfig = YamlConfig.load(configRoot.resolve("messages.yml"));
        this.messages = new DravoDorMessages(config, messagesConfig);
        // The supplier reads the field on each call, so the registry sees whatever config a later
        // reload installs.
        this.graveRegistry = new GraveRegistry(() -> config);
        this.persistence = new GravePersistence(configRoot, worldDataRoot, server.registryAccess());
        // Starting the clock here makes the first autosave wait a full interval after startup.
        this.lastSaveAt = System.currentTimeMillis();
        DravoDorConstants.DEBUG = config.getBoolean("debug", false);
    }

    public Path configRoot() {
        return configRoot;
    }

    public Path worldDataRoot() {
        return worldDataRoot;
    }

    public MinecraftServer server() {
        return server;
    }

    public YamlConfig config() {
        return config;
    }

    public YamlConfig messagesConfig() {
        return messagesConfig;
    }

    public DravoDorMessages messages() {
        return messages;
    }

    public GraveRegistry graveRegistry() {
        return graveRegistry;
    }

    public GravePersistence persistence() {
        return persistence;
    }

    /**
     * If a load throws, the fields already assigned keep their new values and the later ones keep
     * their old values.
     */
    public void reload() throws IOException {
        this.config = YamlConfig.load(configRoot.resolve("config.yml"));
        this.messagesConfig = YamlConfig.load(configRoot.resolve("messages.yml"));
        this.messages = new DravoDorMessages(config, messagesConfig);
        DravoDorConstants.DEBUG = config.getBoolean("debug", false);
    }

    public boolean saveGravesEnabled() {
        return config.getBoolean("save-graves.enabled", true);
    }

    public boolean shouldAutosave(long now) {
        if (!saveGravesEnabled()) {
            return false;
        }
        int seconds = config.getInt("save-graves.auto-save-seconds", 30);
        if (seconds == -1) {
            return false;
        }
        // Example: with an interval of 30, a last save at 1000 ms and now at 31000 ms, 30000 >=
        // 30000, so a save is due. An interval of 0 makes every call due.
        return now - lastSaveAt >= seconds * 1000L;
    }

    public void markSaved(long now) {
        this.lastSaveAt = now;
    }
}
