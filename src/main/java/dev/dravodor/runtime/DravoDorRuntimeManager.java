/*
 * Keeps at most one active runtime in a static slot and drives its lifecycle. start builds the
 * runtime and loads saved graves; tick expires graves, updates visuals and autosaves; stop saves
 * and tears down the visuals. Every entry point reads the slot, so before start or after stop tick
 * does nothing and current is empty.
 */
package dev.dravodor.runtime;

import dev.dravodor.DravoDorConstants;
import dev.dravodor.grave.Grave;
import dev.dravodor.grave.GraveRuntimeView;
import dev.dravodor.visual.GraveVisualManager;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.MinecraftServer;

public final class DravoDorRuntimeManager {
    private static final AtomicReference<DravoDorRuntime> ACTIVE_RUNTIME = new AtomicReference<>();

    private DravoDorRuntimeManager() {
    }

    public static DravoDorRuntime start(Path runtimeRoot, MinecraftServer server) {
        try {
            DravoDorRuntime runtime = new DravoDorRuntime(runtimeRoot, server);
            // The runtime is published before graves load, so code that calls current() during
            // loading already finds it.
            ACTIVE_RUNTIME.set(runtime);
            int loaded = runtime.saveGravesEnabled() ? runtime.persistence().loadInto(server, runtime.graveRegistry()) : 0;
            // Visuals are spawned for every grave in the registry once loading is done, whether or
            // not any were loaded.
            runtime.graveRegistry().snapshot().forEach(grave -> GraveVisualManager.get().spawn(runtime, grave));
            DravoDorConstants.LOGGER.info("DravoDor runtime started; loaded {} graves", loaded);
            return runtime;
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to start DravoDor runtime", exception);
        }
    }

    public static Optional<DravoDorRuntime> current() {
        return Optional.ofNullable(ACTIVE_RUNTIME.get());
    }

    public static void tick(MinecraftServer server) {
        DravoDorRuntime runtime = ACTIVE_RUNTIME.get();
        if (runtime == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The registry's tick reports which graves were removed, and these are torn down before
        // the snapshot below is taken for visual updates.
        List<Grave> removed = runtime.graveRegistry().tick(now).removed();
        removed.forEach(grave -> GraveRuntimeView.removeGrave(runtime, grave));
        runtime.graveRegistry().snapshot().forEach(grave -> GraveVisualManager.get().tick(runtime, grave, now));
        if (runtime.shouldAutosave(now)) {
            runtime.persistence().save(runtime.graveRegistry().snapshot());
            runtime.markSaved(now);
        }
    }

    public static void stop() {
        // Clearing the slot atomically first makes a second stop return at once and keeps later
        // ticks from touching this runtime.
        DravoDorRuntime runtime = ACTIVE_RUNTIME.getAndSet(null);
        if (runtime == null) {
            return;
        }
        if (runtime.saveGravesEnabled()) {
            runtime.persistence().save(runtime.graveRegistry().snapshot());
            runtime.markSaved(System.currentTimeMillis());
            DravoDorConstants.LOGGER.info("DravoDor runtime stopped; saved {} graves", runtime.graveRegistry().size());
        } else {
            DravoDorConstants.LOGGER.info("DravoDor runtime stopped with save-graves disabled");
        }
        // Visuals are removed whether or not saving is enabled, after any save has been written.
        runtime.graveRegistry().snapshot().forEach(grave -> GraveVisualManager.get().remove(runtime, grave));
    }
}
