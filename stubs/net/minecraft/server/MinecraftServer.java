// Stand-in for Minecraft's dedicated server: three levels, players, game rules, the command dispatcher, ticks and Fabric's lifecycle events.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer {
    public static final Vec3 SPAWN = new Vec3(0.5D, 64.0D, 0.5D);

    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final GameRules gameRules = new GameRules();
    private final CommandBuildContext registries = new CommandBuildContext() {
    };
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private Consumer<String> output = System.out::println;

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            this.levels.put(key, new ServerLevel(this, key));
        }
        CommandRegistrationCallback.EVENT.invoker().register(this.dispatcher, this.registries, Commands.CommandSelection.DEDICATED);
    }

    public void start() {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /**
     * Only SERVER_STOPPING fires here; vanilla's shutdown also fires SERVER_STOPPED afterwards.
     */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }

    /**
     * Only the two Fabric tick events fire, back to back; vanilla's tickServer ticks every level
     * and the players between them.
     */
    public void tickServer() {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public Path getWorldPath(LevelResource resource) {
        return this.worldPath.resolve(resource.getId()).normalize();
    }

    public HolderLookup.Provider registryAccess() {
        return this.registries;
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return this.levels.get(key);
    }

    public ServerLevel overworld() {
        return this.levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return this.levels.values();
    }

    public PlayerList getPlayerList() {
        return this.playerList;
    }

    public GameRules getGameRules() {
        return this.gameRules;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, "Server", null, 4);
    }

    // Runs a command line as the source; a syntax error is told to the source as a failure.
    public int performCommand(CommandSourceStack source, String command) {
        // Only syntax errors are caught, so any other exception from a command reaches the caller,
        // whereas vanilla's Commands reports it to the source as a failure.
        try {
            return this.dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    public void setOutput(Consumer<String> output) {
        this.output = output;
    }

    // Prints what the server or a command tells the console (name null) or a player: "[Name] text", "! " before a failure.
    public void sendMessage(String recipient, Component message, boolean failure) {
        StringBuilder line = new StringBuilder("[").append(recipient == null ? "Server" : recipient).append("] ");
        line.append(failure ? "! " : "").append(message.getString());
        appendClicks(message, line);
        this.output.accept(line.toString());
    }

    private static void appendClicks(Component component, StringBuilder line) {
        if (component.getStyle().getClickEvent() instanceof ClickEvent.RunCommand(String command)) {
            line.append(" {click: ").append(command).append('}');
        }
        component.getSiblings().forEach(sibling -> appendClicks(sibling, line));
    }
}
