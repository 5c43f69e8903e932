// Stand-in for the dedicated server's start with Fabric Loader: loads the mods, starts the server and reads console lines from standard input.
package net.minecraft.server;

import com.google.common.collect.ImmutableMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.lucko.fabric.api.permissions.v0.Permissions;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class Main {
    private static final Map<String, ResourceKey<Level>> WORLDS = Map.of("world", Level.OVERWORLD, "world_nether", Level.NETHER, "world_the_end", Level.END);

    private static boolean cancelListenerRegistered;
    private static volatile boolean cancelNextDeath;

    private Main() {
    }

    /**
     * Reads scripted lines from standard input until stop or end of input; the real Main parses
     * options and starts a dedicated server that reads its console on a thread of its own.
     */
    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(Path.of(""));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // A line reading stop ends the loop and stops the server without reaching the command
        // dispatcher, whereas the game handles stop as a command.
        for (String line = input.readLine(); line != null && !line.strip().equals("stop"); line = input.readLine()) {
            runLine(server, line);
        }
        server.stop();
    }

    // As the real server with Fabric Loader: mods are loaded once, then a server with its levels is made and started.
    public static synchronized MinecraftServer start(Path gameDir) throws Exception {
        FabricLoader.getInstance().loadMods(gameDir);
        if (!cancelListenerRegistered) {
            cancelListenerRegistered = true;
            ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> !cancelNextDeath);
        }
        MinecraftServer server = new MinecraftServer(FabricLoader.getInstance().getGameDir().resolve("world"));
        server.start();
        return server;
    }

    /**
     * Unlike anything in the real server, the first word picks a scripted step that acts on
     * players or the world directly; any other line runs as a console command, and errors are
     * printed rather than thrown.
     */
    public static void runLine(MinecraftServer server, String rawLine) {
        String line = rawLine.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(server, words);
                case "op" -> player(server, words[1]).setOpLevel(Integer.parseInt(words[2]));
                case "perm" -> Permissions.set(player(server, words[1]).getUUID(), words[2], Boolean.parseBoolean(words[3]));
                case "give" -> give(player(server, words[1]), words);
                case "select" -> player(server, words[1]).getInventory().setSelectedSlot(slot(words[2], 8));
                case "xp" -> player(server, words[1]).giveExperienceLevels(Integer.parseInt(words[2]));
                case "pos" -> teleport(server, player(server, words[1]), words);
                case "sneak" -> player(server, words[1]).setShiftKeyDown(Boolean.parseBoolean(words[2]));
                case "gamerule" -> gamerule(server, words);
                case "kill" -> kill(player(server, words[1]), words);
                case "respawn" -> player(server, words[1]).respawn();
                case "use" -> use(server, player(server, words[1]), words);
                case "menu" -> menu(server, player(server, words[1]));
                case "take" -> take(player(server, words[1]), Integer.parseInt(words[2]));
                case "close" -> player(server, words[1]).closeContainer();
                case "inv" -> inventory(server, player(server, words[1]));
                case "entities" -> entities(server);
                case "tick" -> {
                    for (int tick = words.length > 1 ? Integer.parseInt(words[1]) : 1; tick > 0; tick--) {
                        server.tickServer();
                    }
                }
                case "sleep" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000.0D));
                case "as" -> server.performCommand(player(server, words[1]).createCommandSourceStack(), line.split("\\s+", 3)[2]);
                default -> server.performCommand(server.createCommandSourceStack(), line);
            }
        } catch (ArrayIndexOutOfBoundsException exception) {
            say(server, "! Missing arguments: " + line, false);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException exception) {
            say(server, "! " + exception.getMessage(), false);
        }
    }

    /**
     * Puts the player straight into the player list with no connection or login, which the game
     * goes through before placing a player.
     */
    private static void join(MinecraftServer server, String[] words) {
        String name = words[1];
        if (server.getPlayerList().getPlayerByName(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        PropertyMap properties = new PropertyMap(words.length > 2 ? ImmutableMultimap.of("textures", new Property("textures", words[2])) : ImmutableMultimap.of());
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(uuid, name, properties));
        player.setPos(MinecraftServer.SPAWN.x, MinecraftServer.SPAWN.y, MinecraftServer.SPAWN.z);
        server.getPlayerList().getPlayers().add(player);
        say(server, name + " joined the game (" + uuid + ")", false);
    }

    private static ServerPlayer player(MinecraftServer server, String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name);
        }
        return player;
    }

    private static int slot(String text, int max) {
        int slot = Integer.parseInt(text);
        if (slot < 0 || slot > max) {
            throw new IllegalArgumentException("Slot " + slot + " is not between 0 and " + max);
        }
        return slot;
    }

    private static void give(ServerPlayer player, String[] words) {
        ItemStack stack = new ItemStack(Items.byId(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1);
        if (words.length > 4) {
            player.getInventory().setItem(slot(words[4], 40), stack);
        } else if (!player.getInventory().add(stack)) {
            throw new IllegalArgumentException("Inventory full: " + stack + " left over");
        }
    }

    private static void teleport(MinecraftServer server, ServerPlayer player, String[] words) {
        ResourceKey<Level> key = WORLDS.get(words[2]);
        if (key == null) {
            throw new IllegalArgumentException("Unknown world " + words[2] + "; worlds: world, world_nether, world_the_end");
        }
        Vec3 position = new Vec3(Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
        float yaw = words.length > 6 ? Float.parseFloat(words[6]) : player.getYRot();
        player.teleport(new TeleportTransition(server.getLevel(key), position, Vec3.ZERO, yaw, player.getXRot(), TeleportTransition.DO_NOTHING));
    }

    private static void gamerule(MinecraftServer server, String[] words) {
        if (!words[1].equals(GameRules.KEEP_INVENTORY.id())) {
            throw new IllegalArgumentException("Unknown game rule " + words[1]);
        }
        server.getGameRules().set(GameRules.KEEP_INVENTORY, Boolean.parseBoolean(words[2]));
    }

    private static void kill(ServerPlayer player, String[] words) {
        if (!player.isAlive()) {
            throw new IllegalArgumentException(player.getGameProfile().name() + " is dead; respawn first");
        }
        DamageSource source = new DamageSource(words.length > 2 ? words[2] : "generic");
        cancelNextDeath = words.length > 3 && words[3].equals("cancelled");
        try {
            player.hurtServer(player.level(), source, Float.MAX_VALUE);
        } finally {
            cancelNextDeath = false;
        }
    }

    private static void use(MinecraftServer server, ServerPlayer player, String[] words) {
        if (words.length > 4) {
            BlockPos pos = new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
            UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, new BlockHitResult(pos));
            return;
        }
        List<Entity> matches = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            level.getAllEntities().stream().filter(entity -> entity.getUUID().toString().startsWith(words[2])).forEach(matches::add);
        }
        if (matches.size() != 1) {
            throw new IllegalArgumentException(matches.isEmpty() ? "No entity " + words[2] : "More than one entity starts with " + words[2]);
        }
        Entity entity = matches.getFirst();
        UseEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, entity, new EntityHitResult(entity));
    }

    private static ChestMenu openMenu(ServerPlayer player) {
        if (!(player.containerMenu instanceof ChestMenu menu)) {
            throw new IllegalArgumentException(player.getGameProfile().name() + " has no menu open");
        }
        return menu;
    }

    private static void take(ServerPlayer player, int slot) {
        openMenu(player).quickMoveStack(player, slot);
    }

    private static void menu(MinecraftServer server, ServerPlayer player) {
        ChestMenu menu = openMenu(player);
        say(server, "menu '" + player.getMenuTitle().getString() + "' (" + menu.getRowCount() + " rows)", false);
        for (int slot = 0; slot < menu.getContainer().getContainerSize(); slot++) {
            ItemStack stack = menu.getContainer().getItem(slot);
            if (!stack.isEmpty()) {
                say(server, "  slot " + slot + ": " + stack, false);
            }
        }
    }

    private static void inventory(MinecraftServer server, ServerPlayer player) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (!inventory.getItem(slot).isEmpty()) {
                say(server, "  slot " + slot + ": " + inventory.getItem(slot), false);
            }
        }
        say(server, player.getGameProfile().name() + ": selected slot " + inventory.getSelectedSlot()
                + ", xp level " + player.experienceLevel + " + " + Math.round(player.experienceProgress * player.getXpNeededForNextLevel()) + " points"
                + ", at " + worldName(player.level()) + " " + position(player.position())
                + (player.isAlive() ? ", alive" : ", dead"), false);
    }

    private static void entities(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                StringBuilder line = new StringBuilder(entity.getType().id()).append(' ').append(entity.getUUID())
                        .append(" at ").append(worldName(level)).append(' ').append(position(entity.position()))
                        .append(" yaw ").append(number(entity.getYRot())).append(" tags ").append(entity.entityTags());
                if (entity instanceof ArmorStand stand) {
                    ItemStack head = stand.getItemBySlot(EquipmentSlot.HEAD);
                    ResolvableProfile profile = head.get(DataComponents.PROFILE);
                    line.append(" head ").append(head).append(profile == null ? "" : " profile " + profile.partialProfile().name());
                    line.append(stand.isSmall() ? " small" : "").append(stand.isInvisible() ? " invisible" : "");
                } else if (entity instanceof Display.TextDisplay display) {
                    line.append(" text '").append(display.getText().getString().replace("\n", " | ")).append("'");
                } else if (entity instanceof ItemEntity item) {
                    line.append(" item ").append(item.getItem()).append(" motion ").append(position(item.getDeltaMovement()));
                } else if (entity instanceof ExperienceOrb orb) {
                    line.append(" xp ").append(orb.getValue());
                }
                say(server, line.toString(), false);
            }
        }
    }

    private static String worldName(Level level) {
        return WORLDS.entrySet().stream().filter(entry -> entry.getValue().equals(level.dimension())).map(Map.Entry::getKey).findFirst().orElseThrow();
    }

    private static String position(Vec3 position) {
        return String.join(" ", Arrays.stream(new double[] {position.x, position.y, position.z}).mapToObj(Main::number).toList());
    }

    private static String number(double value) {
        return BigDecimal.valueOf(Math.round(value * 1000.0D) / 1000.0D).stripTrailingZeros().toPlainString();
    }

    private static void say(MinecraftServer server, String text, boolean failure) {
        server.sendMessage(null, Component.literal(text), failure);
    }
}
