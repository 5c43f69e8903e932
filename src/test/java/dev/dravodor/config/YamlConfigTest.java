/*
 * Exercises ConfigSection reads over files written into a temporary folder: dotted paths, type
 * mismatches that fall back to defaults, list conversion, key order and section lookup, plus the
 * cases where YamlConfig.load throws IOException.
 */
package dev.dravodor.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class YamlConfigTest {
    @TempDir
    Path dir;

    @Test
    void readsDottedPathsWithDefaults() throws IOException {
        YamlConfig config = load("""
                zeta: 1
                save-graves:
                  enabled: false
                  auto-save-seconds: 5
                aliases: [tomb, 7]
                alpha: Steve
                """);

        // keys() follows the order in the file, not alphabetical order.
        assertEquals(List.of("zeta", "save-graves", "aliases", "alpha"), config.keys());
        assertEquals(5, config.getInt("save-graves.auto-save-seconds", 30));
        assertFalse(config.getBoolean("save-graves.enabled", true));
        assertTrue(config.getBoolean("save-graves.missing", true));
        // alpha holds a string, so descending into it gives the default, and reading it as an int
        // gives the default too.
        assertEquals(30, config.getInt("alpha.deeper", 30));
        assertEquals(3, config.getInt("alpha", 3));
        assertEquals("5", config.getString("save-graves.auto-save-seconds"));
        // A section is not a scalar, so getString gives null rather than the map's text.
        assertNull(config.getString("save-graves"));
        assertNull(config.getString("missing"));
        // The number 7 in the list comes back as the text "7".
        assertEquals(List.of("tomb", "7"), config.getStringList("aliases"));
        assertEquals(List.of(), config.getStringList("alpha"));
        assertEquals(List.of(), config.getStringList("missing"));
        assertEquals(List.of("enabled", "auto-save-seconds"), config.getSection("save-graves").keys());
        assertNull(config.getSection("alpha"));
        assertNull(config.getSection("missing"));
    }

    @Test
    void aFileThatIsNoMapIsAnIoException() throws IOException {
        // An unclosed bracket fails parsing, a list root is not a map, and an empty file has no
        // root at all.
        assertThrows(IOException.class, () -> load("aliases: [tomb\n"));
        assertThrows(IOException.class, () -> load("- tomb\n"));
        assertThrows(IOException.class, () -> load(""));
    }

    private YamlConfig load(String text) throws IOException {
        Path file = this.dir.resolve("config.yml");
        Files.writeString(file, text);
        return YamlConfig.load(file);
    }
}
