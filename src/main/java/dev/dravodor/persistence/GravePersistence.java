/*
 * Stores all graves as a pretty-printed JSON array in data.json under the world data root, with
 * item payloads Base64-encoded by the two payload codecs. save writes a temp file and atomically
 * moves it over data.json. loadInto first moves files over from the config root when the world
 * root has neither file, then reads data.json, falling back to the temp file when data.json is
 * missing or cannot be parsed. Entries are decoded one at a time, and a bad entry is logged and
 * skipped without stopping the load.
 */
package dev.dravodor.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dravodor.DravoDorConstants;
import dev.dravodor.grave.Grave;
import dev.dravodor.grave.GraveInventoryLayout;
import dev.dravodor.grave.GraveLocation;
import dev.dravodor.grave.GraveRegistry;
import dev.dravodor.grave.GraveStoredItem;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

public final class GravePersistence {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Matches a whole UUID string in any case; an owner name that matches loads as an empty name.
     */
    private static final Pattern UUID_LIKE_NAME = Pattern.compile("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    private final Path dataFile;
    private final Path tempFile;
    /**
     * These config-root paths are read only by the migration into the world root.
     */
    private final Path legacyDataFile;
    private final Path legacyTempFile;
    private final HolderLookup.Provider registries;

    public GravePersistence(Path configRoot, Path worldDataRoot, HolderLookup.Provider registries) {
        this.dataFile = worldDataRoot.resolve("data.json");
        this.tempFile = worldDataRoot.resolve("data.json.tmp");
        this.legacyDataFile = configRoot.resolve("data.json");
        this.legacyTempFile = configRoot.resolve("data.json.tmp");
        this.registries = registries;
    }

    /**
     * Replaces the whole file with every grave in the list; an IOException becomes an
     * IllegalStateException.
     */
    public void save(List<Grave> graves) {
        JsonArray array = new JsonArray();
        for (Grave grave : graves) {
            JsonObject object = new JsonObject();
            object.addProperty("location", grave.location().encode());
            object.addProperty("owner", grave.ownerId().toString());
            // Optional text fields are left out when null or blank, and loading fills in their
            // defaults.
            if (grave.ownerName() != null && !grave.ownerName().isBlank()) {
                object.addProperty("owner-name", grave.ownerName());
            }
            if (grave.ownerTexture() != null && !grave.ownerTexture().isBlank()) {
                object.addProperty("owner-texture", grave.ownerTexture());
            }
            if (grave.deathCause() != null && !grave.deathCause().isBlank()) {
                object.addProperty("death-cause", grave.deathCause());
            }
            object.addProperty("selected-hotbar-slot", grave.selectedHotbarSlot());
            // The main-hand item is wrapped in a one-element list for the list codec and is left
            // out when empty.
            if (grave.mainHandItem() != null && !grave.mainHandItem().isEmpty()) {
                object.addProperty("main-hand-item", ItemStackPayloadCodec.encode(List.of(grave.copyMainHandItem()), registries));
            }
            // Items are always written, so a grave with no items stores the encoding of an empty
            // array.
            object.addProperty("items", GraveStoredItemPayloadCodec.encode(grave.copyStoredItems(), registries));
            object.addProperty("xp", grave.storedXp());
            object.addProperty("date", grave.spawnedAt());
            array.add(object);
        }

        try {
            Files.createDirectories(dataFile.getParent());
            // The full array goes to the temp file first, and ATOMIC_MOVE then swaps it in, so
            // data.json holds either the old or the new contents. If the move fails, the temp file
            // stays behind for loadInto to recover from.
            try (Writer writer = Files.newBufferedWriter(tempFile)) {
                GSON.toJson(array, writer);
            }
            Files.move(tempFile, dataFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            if (DravoDorConstants.DEBUG) {
                DravoDorConstants.LOGGER.info("[debug] Saved {} grave(s) to {}", graves.size(), dataFile);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save graves to " + dataFile, exception);
        }
    }

    public int loadInto(MinecraftServer server, GraveRegistry registry) {
        migrateLegacyFilesIfNeeded();
        if (Files.exists(dataFile)) {
            try {
                // A read or parse failure in loadFrom happens before any grave is added, so a
                // retry with the temp file does not add graves twice. A failure in that retry
                // propagates.
                return loadFrom(server, registry, dataFile);
            } catch (Exception exception) {
                DravoDorConstants.LOGGER.error("Failed to read grave data from {}; attempting recovery from temp file", dataFile, exception);
                if (Files.exists(tempFile)) {
                    DravoDorConstants.LOGGER.warn("Recovering graves from {}", tempFile);
                    return loadFrom(server, registry, tempFile);
                }
                return 0;
            }
        }

        // Reached when data.json is absent, for example after a save that wrote the temp file but
        // failed to move it.
        if (Files.exists(tempFile)) {
            DravoDorConstants.LOGGER.warn("data.json not found; recovering graves from {}", tempFile);
            return loadFrom(server, registry, tempFile);
        }
        return 0;
    }

    /**
     * Runs only when the world root has neither file. data.json is moved first; the config temp
     * file is then deleted if a data.json now exists, or moved to the temp path if not. An
     * IOException is only logged, and loading goes on with whatever files exist.
     */
    private void migrateLegacyFilesIfNeeded() {
        if (Files.exists(dataFile) || Files.exists(tempFile)) {
            return;
        }

        try {
            Files.createDirectories(dataFile.getParent());
            if (Files.exists(legacyDataFile)) {
                Files.move(legacyDataFile, dataFile, StandardCopyOption.REPLACE_EXISTING);
                DravoDorConstants.LOGGER.info("Migrated DravoDor grave data from legacy config storage to world storage at {}", dataFile);
            }
            if (Files.exists(legacyTempFile)) {
                if (Files.exists(dataFile)) {
                    Files.deleteIfExists(legacyTempFile);
                } else {
                    Files.move(legacyTempFile, tempFile, StandardCopyOption.REPLACE_EXISTING);
                    DravoDorConstants.LOGGER.info("Migrated DravoDor temp grave data from legacy config storage to world storage at {}", tempFile);
                }
            }
        } catch (IOException exception) {
            DravoDorConstants.LOGGER.warn("Failed to migrate legacy DravoDor grave storage from {} to {}", legacyDataFile, dataFile, exception);
        }
    }

    /**
     * Parsing the file is all or nothing; after that each entry is decoded in its own try, so a
     * broken entry skips only itself.
     */
    private int loadFrom(MinecraftServer server, GraveRegistry registry, Path source) {
        JsonArray array;
        try (Reader reader = Files.newBufferedReader(source)) {
            array = GSON.fromJson(reader, JsonArray.class);
        } catch (Exception exception) {
            throw new IllegalStateException("Failed to parse grave data from " + source, exception);
        }

        // An empty file parses to null and counts as zero graves.
        if (array == null) {
            return 0;
        }

        int loaded = 0;
        for (JsonElement element : array) {
            JsonObject object = null;
            try {
                object = element.getAsJsonObject();
                GraveLocation location = GraveLocation.parse(object.get("location").getAsString());
                // Graves whose world cannot be resolved on this server are skipped without a
                // warning and are not counted.
                if (location.resolveLevel(server) == null) {
                    continue;
                }

                // location, owner, items, xp and date are required; a missing one throws inside
                // the try and the entry is skipped.
                UUID ownerId = UUID.fromString(object.get("owner").getAsString());
                String ownerName = sanitizeLoadedOwnerName(object);
                String ownerTexture = object.has("owner-texture") && !object.get("owner-texture").isJsonNull() ? object.get("owner-texture").getAsString() : null;
                // Absent optional fields default to a null texture, the death cause Died, hotbar
                // slot 0 and an empty main hand.
                String deathCause = object.has("death-cause") && !object.get("death-cause").isJsonNull() ? object.get("death-cause").getAsString() : "Died";
                int selectedHotbarSlot = object.has("selected-hotbar-slot") && !object.get("selected-hotbar-slot").isJsonNull()
                        ? GraveInventoryLayout.sanitizeSelectedHotbarSlot(object.get("selected-hotbar-slot").getAsInt())
                        : 0;
                ItemStack mainHandItem = object.has("main-hand-item") && !object.get("main-hand-item").isJsonNull()
                        ? decodeMainHandItem(object.get("main-hand-item").getAsString())
                        : ItemStack.EMPTY;
                // The selected slot is passed on so that a plain item list can be laid out into
                // slots.
                List<GraveStoredItem> items = decodeStoredItems(object.get("items").getAsString(), selectedHotbarSlot);
                int xp = object.get("xp").getAsInt();
                long date = object.get("date").getAsLong();

                registry.addLoadedGrave(new Grave(
                        location,
                        ownerId,
                        ownerName,
                        ownerTexture,
                        deathCause,
                        selectedHotbarSlot,
                        mainHandItem,
                        items,
                        xp,
                        date
                ));
                loaded++;
            } catch (Exception exception) {
                // A failed entry whose items payload starts with Java serialization bytes gets a
                // specific warning naming its owner; any other failure is logged with its
                // exception.
                if (object != null && object.has("items") && ItemStackPayloadCodec.isBukkitFormat(object.get("items").getAsString())) {
                    String owner = object.has("owner-name") ? object.get("owner-name").getAsString() : object.get("owner").getAsString();
                    DravoDorConstants.LOGGER.warn(
                        "Skipping grave owned by '{}': items are in Bukkit serialization format which cannot be read by DravoDor. " +
                        "This grave was created by the original AxGraves Bukkit plugin and cannot be migrated automatically.",
                        owner);
                } else {
                    DravoDorConstants.LOGGER.warn("Skipping incompatible grave entry during load", exception);
                }
            }
        }
        return loaded;
    }

    /**
     * Returns the trimmed owner-name, or an empty string when it is missing, null, blank or shaped
     * like a UUID.
     */
    private static String sanitizeLoadedOwnerName(JsonObject object) {
        if (!object.has("owner-name") || object.get("owner-name").isJsonNull()) {
            return "";
        }

        String ownerName = object.get("owner-name").getAsString().trim();
        if (ownerName.isBlank() || UUID_LIKE_NAME.matcher(ownerName).matches()) {
            return "";
        }
        return ownerName;
    }

    /**
     * Takes the first decoded stack, or EMPTY when the payload decodes to no items.
     */
    private ItemStack decodeMainHandItem(String payload) {
        List<ItemStack> decoded = ItemStackPayloadCodec.decode(payload, registries);
        if (decoded.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return decoded.getFirst();
    }

    /**
     * Tries the slotted format first. An IllegalArgumentException from it, such as for a payload
     * that is not an array of slot/item objects, switches to the plain list format laid out by
     * legacyLayout. Errors from that fallback reach the per-entry catch.
     */
    private List<GraveStoredItem> decodeStoredItems(String payload, int selectedHotbarSlot) {
        try {
            return GraveStoredItemPayloadCodec.decode(payload, registries);
        } catch (IllegalArgumentException ignored) {
            return GraveInventoryLayout.legacyLayout(selectedHotbarSlot, ItemStackPayloadCodec.decode(payload, registries));
        }
    }
}
