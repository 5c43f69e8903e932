// Stand-in for Fabric Loader: the game and config folders, and calling each mod's main entrypoints from fabric.mod.json.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;

import net.fabricmc.api.ModInitializer;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        // Null until loadMods runs, so getConfigDir throws before it; the real loader sets this
        // before mods start.
        return this.gameDir;
    }

    public Path getConfigDir() {
        return this.gameDir.resolve("config");
    }

    // Once per JVM, as the real loader: every fabric.mod.json on the classpath, each "main" entrypoint in order.
    public synchronized void loadMods(Path gameDir) throws IOException, ReflectiveOperationException {
        if (this.gameDir != null) {
            return;
        }
        this.gameDir = gameDir.toAbsolutePath();
        Enumeration<URL> descriptors = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
        while (descriptors.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(descriptors.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject descriptor = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject entrypoints = descriptor.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("main")) {
                    continue;
                }
                for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
                    // Only plain class names work; the real loader also takes objects naming a
                    // language adapter.
                    Class<?> type = Class.forName(entrypoint.getAsString());
                    ((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        }
    }
}
