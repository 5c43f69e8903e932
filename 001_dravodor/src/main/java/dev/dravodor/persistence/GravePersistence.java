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

import net.minecraft.class_1799;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/**
 * Stores every grave as one pretty-printed JSON array in the world data folder, with item lists
 * nested as Base64 strings.
 */
public final class GravePersistence {
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  /**
   * Owner names shaped like a UUID are dropped on load, so a stored id is never shown as a name.
   */
  private static final Pattern UUID_LIKE_NAME = Pattern.compile(
      "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

  private final Path dataFile;
  private final Path tempFile;
  private final Path legacyDataFile;
  private final Path legacyTempFile;
  private final class_7225.class_7874 registries;

  public GravePersistence(Path configRoot, Path worldDataRoot, class_7225.class_7874 registries) {
    this.dataFile = worldDataRoot.resolve("data.json");
    this.tempFile = worldDataRoot.resolve("data.json.tmp");
    this.legacyDataFile = configRoot.resolve("data.json");
    this.legacyTempFile = configRoot.resolve("data.json.tmp");
    this.registries = registries;
  }

  /**
   * Blank or missing optional strings are left out, and loadFrom fills in defaults for them. Empty
   * main-hand stacks are also omitted.
   */
  public void save(List<Grave> graves) {
    JsonArray array = new JsonArray();
    for (Grave grave : graves) {
      JsonObject object = new JsonObject();
      object.addProperty("location", grave.location().encode());
      object.addProperty("owner", grave.ownerId().toString());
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
      if (grave.mainHandItem() != null && !grave.mainHandItem().method_7960()) {
        object.addProperty("main-hand-item", ItemStackPayloadCodec.encode(List.of(grave.copyMainHandItem()), this.registries));
      }
      object.addProperty("items", GraveStoredItemPayloadCodec.encode(grave.copyStoredItems(), this.registries));
      object.addProperty("xp", grave.storedXp());
      object.addProperty("date", grave.spawnedAt());
      array.add(object);
    }

    try {
      Files.createDirectories(this.dataFile.getParent());
      // The whole array goes to the temp file first, so a crash mid-write leaves the previous
      // data.json intact and loadInto can still fall back to the temp copy.
      try (Writer writer = Files.newBufferedWriter(this.tempFile)) {
        GSON.toJson(array, writer);
      }
      // The move fails rather than copying if the filesystem cannot do it atomically. Any
      // IOException surfaces as IllegalStateException.
      Files.move(this.tempFile, this.dataFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      if (DravoDorConstants.DEBUG) {
        DravoDorConstants.LOGGER.info("[debug] Saved {} grave(s) to {}", graves.size(), this.dataFile);
      }
    } catch (IOException exception) {
      throw new IllegalStateException("Failed to save graves to " + this.dataFile, exception);
    }
  }

  /**
   * Returns how many graves were added to the registry. Migration must run first so that a world
   * with no files of its own picks up files from the config folder.
   */
  public int loadInto(MinecraftServer server, GraveRegistry registry) {
    migrateLegacyFilesIfNeeded();
    if (Files.exists(this.dataFile)) {
      try {
        return loadFrom(server, registry, this.dataFile);
      } catch (Exception exception) {
        DravoDorConstants.LOGGER.error("Failed to read grave data from {}; attempting recovery from temp file", this.dataFile, exception);
        if (Files.exists(this.tempFile)) {
          DravoDorConstants.LOGGER.warn("Recovering graves from {}", this.tempFile);
          // An unreadable temp file here propagates as IllegalStateException instead of being
          // swallowed.
          return loadFrom(server, registry, this.tempFile);
        }
      }
      // If data.json is unreadable and there is no temp file, the server starts with no graves.
      return 0;
    }

    if (Files.exists(this.tempFile)) {
      DravoDorConstants.LOGGER.warn("data.json not found; recovering graves from {}", this.tempFile);
      return loadFrom(server, registry, this.tempFile);
    }
    return 0;
  }

  private void migrateLegacyFilesIfNeeded() {
    // This runs only when world storage has neither file, so existing world data is never
    // overwritten.
    if (Files.exists(this.dataFile) || Files.exists(this.tempFile)) {
      return;
    }

    try {
      Files.createDirectories(this.dataFile.getParent());
      if (Files.exists(this.legacyDataFile)) {
        Files.move(this.legacyDataFile, this.dataFile, StandardCopyOption.REPLACE_EXISTING);
        DravoDorConstants.LOGGER.info("Migrated DravoDor grave data from legacy config storage to world storage at {}", this.dataFile);
      }
      if (Files.exists(this.legacyTempFile)) {
        // Once a data file has been moved in, it takes precedence and the config temp file is
        // deleted instead of migrated.
        if (Files.exists(this.dataFile)) {
          Files.deleteIfExists(this.legacyTempFile);
        } else {
          Files.move(this.legacyTempFile, this.tempFile, StandardCopyOption.REPLACE_EXISTING);
          DravoDorConstants.LOGGER.info("Migrated DravoDor temp grave data from legacy config storage to world storage at {}", this.tempFile);
        }
      }
    } catch (IOException exception) {
      // A failed migration is only logged, and loading continues with whatever world storage
      // holds.
      DravoDorConstants.LOGGER.warn("Failed to migrate legacy DravoDor grave storage from {} to {}", this.legacyDataFile, this.dataFile, exception);
    }
  }

  /**
   * Throws only when the file as a whole cannot be parsed. Bad entries are logged and skipped, so
   * one corrupt grave does not lose the rest. An empty file parses to null and yields 0.
   */
  private int loadFrom(MinecraftServer server, GraveRegistry registry, Path source) {
    JsonArray array;
    try (Reader reader = Files.newBufferedReader(source)) {
      array = GSON.fromJson(reader, JsonArray.class);
    } catch (Exception exception) {
      throw new IllegalStateException("Failed to parse grave data from " + source, exception);
    }

    if (array == null) {
      return 0;
    }

    int loaded = 0;
    for (JsonElement element : array) {
      JsonObject object = null;
      try {
        object = element.getAsJsonObject();
        GraveLocation location = GraveLocation.parse(object.get("location").getAsString());
        // Graves whose level does not resolve on this server are skipped without a warning and are
        // not counted.
        if (location.resolveLevel(server) == null) {
          continue;
        }

        UUID ownerId = UUID.fromString(object.get("owner").getAsString());
        String ownerName = sanitizeLoadedOwnerName(object);
        String ownerTexture = object.has("owner-texture") && !object.get("owner-texture").isJsonNull()
            ? object.get("owner-texture").getAsString()
            : null;
        String deathCause = object.has("death-cause") && !object.get("death-cause").isJsonNull()
            ? object.get("death-cause").getAsString()
            : "Died";
        int selectedHotbarSlot = object.has("selected-hotbar-slot") && !object.get("selected-hotbar-slot").isJsonNull()
            ? GraveInventoryLayout.sanitizeSelectedHotbarSlot(object.get("selected-hotbar-slot").getAsInt())
            : 0;
        class_1799 mainHandItem = object.has("main-hand-item") && !object.get("main-hand-item").isJsonNull()
            ? decodeMainHandItem(object.get("main-hand-item").getAsString())
            : class_1799.field_8037;

        // The hotbar slot is passed along because decodeStoredItems needs it to lay out the older
        // flat format.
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
            date));
        loaded++;
      } catch (Exception exception) {
        // The object is still null when the element was not a JSON object. Item payloads that
        // start with the foreign binary header get a specific warning naming the owner.
        if (object != null && object.has("items") && ItemStackPayloadCodec.isBukkitFormat(object.get("items").getAsString())) {
          String owner = object.has("owner-name") ? object.get("owner-name").getAsString() : object.get("owner").getAsString();
          DravoDorConstants.LOGGER.warn(
              "Skipping grave owned by '{}': items are in Bukkit serialization format which cannot be read by DravoDor. "
                  + "This grave was created by the original AxGraves Bukkit plugin and cannot be migrated automatically.",
              owner);
        } else {
          DravoDorConstants.LOGGER.warn("Skipping incompatible grave entry during load", exception);
        }
      }
    }
    return loaded;
  }

  /**
   * Never returns null. A missing, null, blank or UUID-shaped name becomes "", and any other name
   * is trimmed.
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

  private class_1799 decodeMainHandItem(String payload) {
    List<class_1799> decoded = ItemStackPayloadCodec.decode(payload, this.registries);
    // An empty payload gives the empty stack, and any stacks after the first are ignored.
    if (decoded.isEmpty()) {
      return class_1799.field_8037;
    }
    return decoded.getFirst();
  }

  /**
   * The slotted format is tried first. An IllegalArgumentException means the payload is not an
   * array of slot/item objects, so it is reread as a flat stack list and given slots by
   * legacyLayout. Codec errors are IllegalStateException and are not retried.
   */
  private List<GraveStoredItem> decodeStoredItems(String payload, int selectedHotbarSlot) {
    try {
      return GraveStoredItemPayloadCodec.decode(payload, this.registries);
    } catch (IllegalArgumentException ignored) {
      return GraveInventoryLayout.legacyLayout(selectedHotbarSlot, ItemStackPayloadCodec.decode(payload, this.registries));
    }
  }
}
