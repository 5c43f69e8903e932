/*
 * Wires the mod into Fabric at load time: it prepares the config folder, registers commands with
 * aliases read from it, and hooks death capture and grave interaction. It then ties the runtime to
 * server start, each tick and server stop. The runtime exists only after the server starts, so
 * command handlers must cope with its absence before then.
 */
package dev.dravodor;

import dev.dravodor.bootstrap.DravoDorBootstrap;
import dev.dravodor.command.AxGravesCommandRegistrar;
import dev.dravodor.death.DeathCaptureService;
import dev.dravodor.interaction.GraveInteractionService;
import dev.dravodor.runtime.DravoDorRuntimeManager;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

public final class DravoDorMod implements ModInitializer {
    @Override
    public void onInitialize() {
        // Must run first, because both the alias list and the runtime start read files under this
        // root.
        Path runtimeRoot = DravoDorBootstrap.bootstrapRuntimeFiles();

        AxGravesCommandRegistrar.register(DravoDorBootstrap.readCommandAliases(runtimeRoot));
        DeathCaptureService.get().register();
        new GraveInteractionService().register();

        ServerLifecycleEvents.SERVER_STARTED.register(server -> DravoDorRuntimeManager.start(runtimeRoot, server));
        ServerTickEvents.START_SERVER_TICK.register(DravoDorRuntimeManager::tick);
        ServerTickEvents.END_SERVER_TICK.register(DeathCaptureService.get()::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> DravoDorRuntimeManager.stop());

        DravoDorConstants.LOGGER.info("Initialized {} bootstrap at {}", DravoDorConstants.MOD_NAME, runtimeRoot);
    }
}
