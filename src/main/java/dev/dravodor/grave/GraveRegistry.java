/*
 * In-memory store of active graves, kept in an insertion-ordered concurrent queue and a concurrent
 * id map. addGrave enforces the owner's grave limit by removing their oldest grave first;
 * addLoadedGrave skips that check. tick only reports graves that have timed out or, if configured,
 * become empty. It does not remove them, so callers must pass each one to removeGrave, which flags
 * the grave and drops it from both collections.
 */
package dev.dravodor.grave;

import dev.dravodor.DravoDorConstants;
import dev.dravodor.config.YamlConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public final class GraveRegistry {

    private final ConcurrentLinkedQueue<Grave> graves = new ConcurrentLinkedQueue<>();
    private final Supplier<YamlConfig> configSupplier;
    private final Map<UUID, Grave> byId = new ConcurrentHashMap<>();

    public GraveRegistry(Supplier<YamlConfig> configSupplier) {
        this.configSupplier = configSupplier;
    }

    /**
     * A limit of -1 means unlimited. With a limit of 3 and three existing graves, the one with the
     * smallest spawnedAt is removed and returned to the caller. Only one grave is removed per
     * call, so an owner already over the limit stays over it. The isEmpty guard stops getFirst
     * from throwing when the limit is 0 and the owner has no graves.
     */
    public Optional<Grave> addGrave(Grave grave, ServerPlayer owner) {
        int limit = GraveLimitResolver.resolve(owner, new GraveConfigView(this.configSupplier.get()));
        Grave evicted = null;
        if (limit != -1) {
            List<Grave> owned = this.graves.stream()
                    .filter(existing -> existing.ownerId().equals(grave.ownerId()))
                    .sorted(Comparator.comparingLong(Grave::spawnedAt))
                    .toList();
            if (owned.size() >= limit && !owned.isEmpty()) {
                evicted = owned.getFirst();
                if (DravoDorConstants.DEBUG) {
                    DravoDorConstants.LOGGER.info("[debug] Evicting oldest grave for {} (limit {})", grave.ownerName(), limit);
                }
                removeGrave(evicted);
            }
        }
        this.graves.add(grave);
        this.byId.put(grave.graveId(), grave);
        return Optional.ofNullable(evicted);
    }

    public void addLoadedGrave(Grave grave) {
        this.graves.add(grave);
        this.byId.put(grave.graveId(), grave);
    }

    /**
     * The flag is set first, so code still going through the queue or an earlier snapshot can skip
     * this grave.
     */
    public void removeGrave(Grave grave) {
        grave.markRemoved();
        this.graves.remove(grave);
        this.byId.remove(grave.graveId());
    }

    /**
     * Immutable copy that later adds and removals do not change.
     */
    public List<Grave> snapshot() {
        return List.copyOf(this.graves);
    }

    /**
     * Returns the earliest-inserted match in queue order, not the one with the smallest spawnedAt.
     */
    public Optional<Grave> findFirstByOwner(UUID ownerId) {
        return this.graves.stream()
                .filter(grave -> grave.ownerId().equals(ownerId))
                .findFirst();
    }

    public List<Grave> findByOwner(UUID ownerId) {
        return this.graves.stream()
                .filter(grave -> grave.ownerId().equals(ownerId))
                .toList();
    }

    /**
     * Picks the match with the largest spawnedAt.
     */
    public Optional<Grave> findLatestByOwner(UUID ownerId) {
        return this.graves.stream()
                .filter(grave -> grave.ownerId().equals(ownerId))
                .max(Comparator.comparingLong(Grave::spawnedAt));
    }

    public int size() {
        return this.graves.size();
    }

    public Optional<Grave> findById(UUID graveId) {
        return Optional.ofNullable(this.byId.get(graveId));
    }

    /**
     * Writes only the id map; the queue is left as it is.
     */
    public void touch(Grave grave) {
        this.byId.put(grave.graveId(), grave);
    }

    public TickResult tick(long now) {
        GraveConfigView config = new GraveConfigView(this.configSupplier.get());
        int despawnSeconds = config.despawnTimeSeconds();
        boolean despawnWhenEmpty = config.despawnWhenEmpty();
        List<Grave> removed = new ArrayList<>();
        for (Grave grave : this.graves) {
            // Graves already flagged removed are not reported again.
            if (grave.removed()) {
                continue;
            }

            // Uses >=: with a 180 second setting, a grave is due once its age reaches 180 000 ms.
            // A setting of -1 turns timeouts off.
            boolean timedOut = despawnSeconds != -1 && grave.ageMillis(now) >= despawnSeconds * 1000L;
            boolean empty = despawnWhenEmpty && grave.isEmpty();
            if (timedOut || empty) {
                removed.add(grave);
            }
        }

        if (!removed.isEmpty() && DravoDorConstants.DEBUG) {
            DravoDorConstants.LOGGER.info("[debug] Tick despawning {} grave(s)", removed.size());
        }
        return new TickResult(removed);
    }

    /**
     * Empties both collections without calling markRemoved on the graves.
     */
    public void clear() {
        this.graves.clear();
        this.byId.clear();
    }

    public record TickResult(List<Grave> removed) {
    }
}
