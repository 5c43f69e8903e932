package dev.dravodor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

// Plays the host as the real server does: one game folder per JVM, the mod's entrypoint called once, a fresh world per test.
public final class TestServer {
    /**
     * One temporary folder serves the whole JVM, and every test reuses it, so start must clear
     * what the previous test left behind.
     */
    public static final Path GAME_DIR = createGameDir();
    public static final Path CONFIG_DIR = GAME_DIR.resolve("config").resolve("dravodor");
    public static final Path WORLD_DATA = GAME_DIR.resolve("world").resolve("data").resolve("dravodor");

    public final MinecraftServer server;
    public final List<String> output = new ArrayList<>();

    private TestServer(MinecraftServer server) {
        this.server = server;
        server.setOutput(this.output::add);
    }

    // Starts on a fresh world with the bundled config.yml and messages.yml, each followed by the given lines (a later key wins).
    public static TestServer start(List<String> configLines, List<String> messagesLines) {
        try {
            // Only the world is wiped. The config folder survives, but both files are overwritten
            // below, so edits from an earlier test never carry over.
            deleteTree(GAME_DIR.resolve("world"));
            Files.createDirectories(CONFIG_DIR);
            writeDefault("config.yml", configLines);
            writeDefault("messages.yml", messagesLines);
            return new TestServer(Main.start(GAME_DIR));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static TestServer start(String... configLines) {
        return start(List.of(configLines), List.of());
    }

    // Runs console lines and returns what they printed.
    public List<String> run(String... lines) {
        // Output keeps growing for the server's life, so noting its size first returns only what
        // these lines printed.
        int from = this.output.size();
        for (String line : lines) {
            Main.runLine(this.server, line);
        }
        return List.copyOf(this.output.subList(from, this.output.size()));
    }

    public String runText(String... lines) {
        return String.join("\n", run(lines));
    }

    // The player dies at X 70.9 -5.7 with what the lines gave and respawns; returns the grave head's UUID.
    public String grave(String name, String x, String... lines) {
        run("join " + name);
        run(lines);
        run("pos " + name + " world " + x + " 70.9 -5.7", "kill " + name + " fall", "respawn " + name);
        return head(name);
    }

    public String head(String owner) {
        // Takes the third space-separated word of the first entity line naming the owner's
        // profile, or null when there is no such head.
        return run("entities").stream().filter(line -> line.contains("profile " + owner)).findFirst().map(line -> line.split(" ")[2]).orElse(null);
    }

    public void stop() {
        this.server.stop();
    }

    public static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse path order puts children before their parents, so each folder is already
            // empty when it is deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }

    private static void writeDefault(String name, List<String> extraLines) throws IOException {
        try (InputStream bundled = TestServer.class.getClassLoader().getResourceAsStream(name)) {
            // Copying first and appending after puts the extra lines behind the bundled keys, so
            // they override them.
            Files.copy(bundled, CONFIG_DIR.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.write(CONFIG_DIR.resolve(name), extraLines, java.nio.file.StandardOpenOption.APPEND);
    }

    private static Path createGameDir() {
        try {
            return Files.createTempDirectory("dravodor-test");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
