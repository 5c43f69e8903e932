/*
 * Checks how graves are read from and written to disk across server starts. A legacy JSON file
 * under the config folder is loaded and then removed. Graves are saved to the world's data file on
 * stop and on a timer. A temp file restores broken or missing data, and disabling saving turns
 * both loading and saving off. Test graves are JSON objects whose "items" field holds Base64 of
 * the given bytes, so saved files are compared after decoding that field.
 */
package dev.dravodor.persistence;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dravodor.TestServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PersistenceTest {
    /**
     * Deleted by loading, so each test writes it fresh before starting the server.
     */
    private static final Path LEGACY = TestServer.CONFIG_DIR.resolve("data.json");
    private static final Path DATA = TestServer.WORLD_DATA.resolve("data.json");
    private static final Path TEMP = TestServer.WORLD_DATA.resolve("data.json.tmp");
    /**
     * The listed position is the block holding the stored 10.5, 70, -5.5: 10.5 floors to 10 and
     * -5.5 to -6.
     */
    private static final String STEVE_LISTED = "Steve in world at 10, 70, -6";

    private TestServer server;

    @BeforeEach
    void clean() throws IOException {
        Files.createDirectories(TestServer.CONFIG_DIR);
        Files.deleteIfExists(LEGACY);
    }

    @AfterEach
    void stop() {
        this.server.stop();
    }

    @Test
    void loadsLegacyDataSpawnsVisualsAndSavesOnStop() throws IOException {
        // Three graves for the same owner: one with JSON item data, one whose item bytes are not
        // JSON, and one in a world named "nowhere".
        JsonObject steve = grave("world;10.5;70;-5.5;0;0", "[{\"slot\":3,\"item\":{\"id\":\"minecraft:bread\",\"count\":12}}]");
        JsonObject bukkit = grave("world;1;64;1;0;0", new byte[] {(byte) 0xAC, (byte) 0xED, 0, 5, 0x77, 4});
        JsonObject elsewhere = grave("nowhere;1;64;1;0;0", "[]");
        Files.writeString(LEGACY, array(bukkit, steve, elsewhere).toString());
        this.server = TestServer.start();

        assertFalse(Files.exists(LEGACY));
        List<String> list = this.server.run("axgraves list");
        // Two lines come back with Steve's grave second, and the saved file below holds only that
        // grave, so the other two aren't kept.
        assertEquals(2, list.size(), list.toString());
        assertTrue(list.get(1).contains(STEVE_LISTED), list.toString());
        List<String> entities = this.server.run("entities");
        // One grave gives two entities: a head armor stand with Steve's profile and a text display
        // that starts with the owner and the cause.
        assertEquals(2, entities.size(), entities.toString());
        assertTrue(entities.get(0).contains("minecraft:armor_stand") && entities.get(0).contains("profile Steve"), entities.toString());
        assertTrue(entities.get(1).contains("minecraft:text_display") && entities.get(1).contains("text 'Steve | Fell"), entities.toString());

        this.server.stop();
        // Stopping removes the visuals and writes the data file.
        assertEquals(List.of(), this.server.run("entities"));
        // Both sides are decoded so the items are matched as JSON content, not as Base64 text.
        assertEquals(decoded(array(steve)), decoded(JsonParser.parseString(Files.readString(DATA)).getAsJsonArray()));
    }

    @Test
    void recoversFromTheTempFile() throws IOException {
        String steve = array(grave("world;10.5;70;-5.5;0;0", "[]")).toString();
        this.server = TestServer.start();
        // The first pass leaves truncated JSON in data.json and the second leaves no data.json.
        // Each time the temp file holds the good grave.
        for (String data : new String[] {"[{\"location\": ", null}) {
            this.server.stop();
            // The stop above has just written data.json, so the delete doesn't throw.
            Files.delete(DATA);
            if (data != null) {
                Files.writeString(DATA, data);
            }
            Files.writeString(TEMP, steve);
            this.server.server.start();
            // The failure label is the data string, or "null" for the pass with no file.
            assertTrue(this.server.runText("axgraves list").contains(STEVE_LISTED), String.valueOf(data));
        }
    }

    @Test
    void savesEveryAutoSaveInterval() throws IOException {
        Files.writeString(LEGACY, array(grave("world;10.5;70;-5.5;0;0", "[]")).toString());
        this.server = TestServer.start("save-graves:", "  enabled: true", "  auto-save-seconds: 1");
        // Startup wrote data.json, and it is deleted so that only a timed save can bring it back.
        Files.delete(DATA);

        // A tick before a second has passed must not save.
        this.server.run("tick");
        assertFalse(Files.exists(DATA));
        this.server.run("sleep 1.1", "tick");
        // The check expects pretty-printed JSON, with a space after the colon.
        assertTrue(Files.readString(DATA).contains("\"owner-name\": \"Steve\""));
    }

    @Test
    void disabledSavingNeitherLoadsNorSaves() throws IOException {
        Files.writeString(LEGACY, array(grave("world;10.5;70;-5.5;0;0", "[]")).toString());
        this.server = TestServer.start("save-graves:", "  enabled: false", "  auto-save-seconds: 1");

        // With saving disabled, the legacy grave is not loaded, yet a new death still makes a
        // grave.
        assertFalse(this.server.runText("axgraves list").contains(STEVE_LISTED));
        assertTrue(this.server.runText("join Alex", "give Alex bread 5 0", "kill Alex", "tick", "axgraves list").contains("Alex in world"));
        this.server.run("sleep 1.1", "tick");
        this.server.stop();
        // Neither the timer after 1.1 seconds nor the stop writes a data file.
        assertFalse(Files.exists(DATA));
    }

    private static JsonObject grave(String location, String items) {
        return grave(location, items.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fixed owner, cause, hand slot 0 and 160 xp, with the current time in milliseconds as the
     * date.
     */
    private static JsonObject grave(String location, byte[] items) {
        JsonObject grave = new JsonObject();
        grave.addProperty("location", location);
        grave.addProperty("owner", "5627dd98-e6be-3c21-b8a8-e92344183641");
        grave.addProperty("owner-name", "Steve");
        grave.addProperty("death-cause", "Fell from a high place");
        grave.addProperty("selected-hotbar-slot", 0);
        grave.addProperty("items", Base64.getEncoder().encodeToString(items));
        grave.addProperty("xp", 160);
        grave.addProperty("date", System.currentTimeMillis());
        return grave;
    }

    private static JsonArray array(JsonObject... graves) {
        JsonArray array = new JsonArray();
        List.of(graves).forEach(array::add);
        return array;
    }

    /**
     * Works on a deep copy so the caller keeps its Base64 strings. parseString throws on item
     * bytes that are not JSON, so pass only graves built from JSON text.
     */
    private static JsonArray decoded(JsonArray graves) {
        JsonArray copy = graves.deepCopy();
        for (JsonElement grave : copy) {
            String items = grave.getAsJsonObject().get("items").getAsString();
            grave.getAsJsonObject().add("items", JsonParser.parseString(new String(Base64.getDecoder().decode(items), StandardCharsets.UTF_8)));
        }
        return copy;
    }
}
