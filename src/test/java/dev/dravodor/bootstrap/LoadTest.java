/*
 * Checks the mod's startup: which command names get registered from command-aliases, that
 * bootstrapRuntimeFiles restores a deleted config.yml from the bundled copy without touching an
 * edited messages.yml, and how readCommandAliases falls back to the default list. Each test gets a
 * fresh TestServer configured with the aliases axgraves and tomb, and stops it afterwards.
 */
package dev.dravodor.bootstrap;

import dev.dravodor.TestServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoadTest {
    /**
     * The list readCommandAliases returns when the configured list is empty or the file can't be
     * parsed.
     */
    private static final List<String> DEFAULT_ALIASES = List.of("axgraves", "dravodor", "axgrave", "graves", "grave");

    private TestServer server;

    @BeforeEach
    void start() {
        // Only axgraves and tomb are configured, so a default alias such as grave must stay
        // unknown.
        this.server = TestServer.start("command-aliases: [axgraves, tomb]");
    }

    @AfterEach
    void stop() {
        this.server.stop();
    }

    @Test
    void registersAxgravesAndTheConfiguredAliasesOnly() {
        List<String> help = this.server.run("tomb help");
        assertFalse(help.isEmpty());
        assertTrue(help.getFirst().contains("DravoDor commands"), help.toString());
        assertEquals(this.server.run("axgraves help"), help);
        List<String> unknown = this.server.run("grave help");
        assertEquals(1, unknown.size(), unknown.toString());
        // An unknown command prints a single line, prefixed with "[Server] ! " like every error.
        assertTrue(unknown.getFirst().startsWith("[Server] ! "), unknown.toString());
    }

    @Test
    void createsMissingFilesAndKeepsEditedOnes() throws IOException {
        Path config = TestServer.CONFIG_DIR.resolve("config.yml");
        Path messages = TestServer.CONFIG_DIR.resolve("messages.yml");
        Files.delete(config);
        Files.writeString(messages, "prefix: edited\n");

        // The call returns the config folder and, as the asserts below show, recreates only the
        // file that is missing.
        assertEquals(TestServer.CONFIG_DIR.toAbsolutePath(), DravoDorBootstrap.bootstrapRuntimeFiles().toAbsolutePath());
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(config));
        }
        assertEquals("prefix: edited\n", Files.readString(messages));
    }

    @Test
    void aliasesFallBackToTheDefaults(@TempDir Path dir) throws IOException {
        Path config = dir.resolve("config.yml");
        Files.writeString(config, "command-aliases: [tomb, crypt]\n");
        assertEquals(List.of("tomb", "crypt"), DravoDorBootstrap.readCommandAliases(dir));
        Files.writeString(config, "command-aliases: []\n");
        assertEquals(DEFAULT_ALIASES, DravoDorBootstrap.readCommandAliases(dir));
        // An unclosed bracket makes the YAML invalid, and that also falls back to the defaults
        // instead of throwing.
        Files.writeString(config, "command-aliases: [tomb\n");
        assertEquals(DEFAULT_ALIASES, DravoDorBootstrap.readCommandAliases(dir));
    }
}
