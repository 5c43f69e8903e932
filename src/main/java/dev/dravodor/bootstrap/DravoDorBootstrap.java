/*
 * Prepares the mod's folder under the Fabric config directory, copying bundled default YAML files
 * into it when they are absent. It also reads the command aliases from that config before any
 * server exists. Existing files are never overwritten, so user edits survive restarts.
 */
package dev.dravodor.bootstrap;

import dev.dravodor.DravoDorConstants;
import dev.dravodor.compat.AxGravesContract;
import dev.dravodor.config.YamlConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public final class DravoDorBootstrap {
    private DravoDorBootstrap() {
    }

    public static Path bootstrapRuntimeFiles() {
        Path root = FabricLoader.getInstance().getConfigDir().resolve(DravoDorConstants.MOD_ID);
        try {
            Files.createDirectories(root);
            copyDefaultIfMissing("config.yml", root.resolve("config.yml"));
            copyDefaultIfMissing("messages.yml", root.resolve("messages.yml"));
            return root;
        } catch (IOException exception) {
            // Turns an I/O failure into an unchecked error, so mod initialization stops instead of
            // going on without config files.
            throw new IllegalStateException("Failed to bootstrap DravoDor runtime files", exception);
        }
    }

    public static List<String> readCommandAliases(Path runtimeRoot) {
        Path configPath = runtimeRoot.resolve("config.yml");
        try {
            List<String> aliases = YamlConfig.load(configPath).getStringList("command-aliases");
            // An empty or absent list falls back to the defaults below, as does a read failure.
            if (!aliases.isEmpty()) {
                return aliases;
            }
        } catch (IOException exception) {
            DravoDorConstants.LOGGER.warn("Could not read command-aliases from config; using defaults", exception);
        }
        return AxGravesContract.DEFAULT_COMMAND_ALIASES;
    }

    private static void copyDefaultIfMissing(String resourceName, Path target) throws IOException {
        if (Files.exists(target)) {
            return;
        }
        try (InputStream inputStream = DravoDorBootstrap.class.getClassLoader().getResourceAsStream(resourceName)) {
            // A null stream means the resource is not bundled with the mod, which is a packaging
            // error rather than a user one.
            if (inputStream == null) {
                throw new IllegalStateException("Missing bundled resource: " + resourceName);
            }
            Files.copy(inputStream, target);
        }
        DravoDorConstants.LOGGER.info("Created default runtime file {}", target);
    }
}
