/*
 * Drives the grave command tree through console lines: help, list, tp and reload, their permission
 * nodes and op levels, and every alias. Most tests call graves() to kill Steve in the overworld
 * and Alex in the nether, each carrying bread, and then compare the printed lines. where() reads a
 * player's position back from the inv output, and append edits the config files on disk before a
 * reload.
 */
package dev.dravodor.command;

import dev.dravodor.TestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AxGravesCommandsTest {
    /**
     * The block coordinates are the floored death spot (10.3, 70.9, -5.7 gives 10, 70, -6), while
     * the click target is the block centre 10.5, -5.5; "Overworld" comes from the world-name
     * entry.
     */
    private static final String STEVE_LINE = "Steve in Overworld at 10, 70, -6 - 03:00 left {click: /axgraves tp world 10.500000 70.000000 -5.500000}";
    /**
     * world_nether has no world-name entry, so its raw name shows; -3.2, 40.5, 7.9 floors to -4,
     * 40, 7 and centres on -3.5 and 7.5.
     */
    private static final String ALEX_LINE = "Alex in world_nether at -4, 40, 7 - 03:00 left {click: /axgraves tp world_nether -3.500000 40.000000 7.500000}";

    private TestServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    private void start(String... config) {
        server = TestServer.start(config);
    }

    /**
     * Bread gives the death something to store; the player is then moved, killed by a fall and
     * respawned.
     */
    private void grave(String name, String world, String x, String y, String z) {
        server.run("give " + name + " bread 3", "pos " + name + " " + world + " " + x + " " + y + " " + z, "kill " + name + " fall", "respawn " + name);
    }

    private void graves() {
        start("world-name:", "  world: Overworld");
        server.run("join Steve", "join Alex");
        grave("Steve", "world", "10.3", "70.9", "-5.7");
        grave("Alex", "world_nether", "-3.2", "40.5", "7.9");
    }

    /**
     * Takes the last inv line, keeps the text between ", at " and the alive/dead flag, and floors
     * only the Y value, so "world 20.5 64.0 -3.5" becomes "world 20.5 64 -3.5".
     */
    private String where(String name) {
        List<String> lines = server.run("inv " + name);
        String[] words = lines.get(lines.size() - 1).replaceAll(".*, at (.*), (alive|dead)$", "$1").split(" ");
        return words[0] + " " + words[1] + " " + (int) Math.floor(Double.parseDouble(words[2])) + " " + words[3];
    }

    private static void append(String file, String... lines) throws IOException {
        Files.write(TestServer.CONFIG_DIR.resolve(file), List.of(lines), StandardOpenOption.APPEND);
    }

    @Test
    void rootAndHelpPrintTheHelpLines() {
        // Only messages.yml gets extra lines here; the printed help shows the & colour code and
        // the <b> tags removed.
        server = TestServer.start(List.of(), List.of("help:", "  - \"&6Graves <b>help</b>\"", "  - \"&e/axgraves list\""));
        List<String> help = List.of("[Server] Graves help", "[Server] /axgraves list");
        // The bare root command prints the same lines as help, and a player sees them under their
        // own name.
        assertEquals(help, server.run("axgraves"));
        assertEquals(help, server.run("axgraves help"));
        server.run("join Hugo");
        assertEquals(List.of("[Hugo] Graves help", "[Hugo] /axgraves list"), server.run("as Hugo axgraves help"));
    }

    @Test
    void listShowsEveryGraveToTheConsoleWithItsTeleportClick() {
        graves();
        assertEquals(List.of("[Server] Graves:", "[Server] " + STEVE_LINE, "[Server] " + ALEX_LINE), server.run("axgraves list"));
    }

    @Test
    void listWithoutGravesSaysSo() {
        start();
        server.run("join Nora");
        assertEquals(List.of("[Server] There are no graves."), server.run("axgraves list"));
        assertEquals(List.of("[Nora] There are no graves."), server.run("as Nora axgraves list"));
    }

    @Test
    void playersListOnlyTheirOwnGravesUnlessTheyMayListOthers() {
        graves();
        // Carl has only the list.other node; Dora is op 4 but has that node set to false, and the
        // false wins over her op level.
        server.run("join Carl", "join Dora", "perm Carl axgraves.list.other true", "op Dora 4", "perm Dora axgraves.list.other false");
        assertEquals(List.of("[Steve] Graves:", "[Steve] " + STEVE_LINE), server.run("as Steve graves list"));
        assertEquals(List.of("[Dora] There are no graves."), server.run("as Dora axgraves list"));
        assertEquals(List.of("[Carl] Graves:", "[Carl] " + STEVE_LINE, "[Carl] " + ALEX_LINE), server.run("as Carl axgraves list"));
        // At op 3 Alex sees the header and his own grave only, while op 4 lets him list both
        // graves, giving three lines.
        server.run("op Alex 3");
        assertEquals(2, server.run("as Alex axgraves list").size());
        server.run("op Alex 4");
        assertEquals(3, server.run("as Alex axgraves list").size());
    }

    @Test
    void tpTakesThePlayerToTheirNewestGrave() {
        graves();
        // A second grave for Steve becomes the newest, so tp must land at its centre, which
        // where() prints as 20.5 64 -3.5.
        grave("Steve", "world", "20.2", "64.7", "-3.9");
        server.run("perm Steve axgraves.tp true");
        server.run("as Steve grave tp");
        assertEquals("world 20.5 64 -3.5", where("Steve"));
        server.run("join Eve", "op Eve 4");
        // Eve has op 4 but no grave, so tp reports none; from the console tp is refused as
        // player-only, with or without coordinates.
        assertEquals(List.of("[Eve] There are no graves."), server.run("as Eve axgraves tp"));
        assertEquals(List.of("[Server] ! This command can only be used by a player."), server.run("axgraves tp"));
        assertEquals(List.of("[Server] ! This command can only be used by a player."), server.run("axgraves tp world 1 2 3"));
    }

    @Test
    void tpToAPlaceOnlyReachesTheOwnGraveWithinOneBlockWithoutBypass() {
        graves();
        server.run("perm Steve axgraves.tp true");
        String spawn = where("Steve");
        // Each target is refused: far from any grave, 1.1 blocks off on Z (-4.4 against -5.5), in
        // the wrong world, or at Alex's grave; Steve stays at spawn each time.
        for (String target : List.of("world 100.5 70 100.5", "world 10.5 70 -4.4", "world_nether 10.5 70 -5.5", "world_nether -3.5 40 7.5")) {
            server.run("as Steve axgraves tp " + target);
            assertEquals(spawn, where("Steve"), target);
        }
        // This point is within one block of the grave centre (0.2, 0.4 and 0.7 off), so Steve
        // lands on the centre 10.5 70 -5.5 rather than the typed point.
        server.run("as Steve axgraves tp world 10.3 70.4 -4.8");
        assertEquals("world 10.5 70 -5.5", where("Steve"));
        server.run("pos Steve world 0.5 64 0.5");
        // The click command from Steve's list line passes the same one-block check and brings him
        // back to the grave.
        String click = server.run("as Steve axgraves list").get(1).replaceAll(".*\\{click: /(.*)}$", "$1");
        server.run("as Steve " + click);
        assertEquals("world 10.5 70 -5.5", where("Steve"));
        // With the bypass node Max reaches a point where no grave exists.
        server.run("join Max", "perm Max axgraves.tp true", "perm Max axgraves.tp.bypass true");
        server.run("as Max axgraves tp world 100.5 70 100.5");
        assertEquals("world 100.5 70 100.5", where("Max"));
    }

    @Test
    void tpAndReloadNeedOpFourOrTheirNodeAndBypassNeedsOpFour() {
        start();
        // Bob at op 3 has neither node; Rita has only the reload node; Otto is op 4 but has reload
        // set to false.
        server.run("join Bob", "op Bob 3", "join Rita", "perm Rita axgraves.reload true", "join Otto", "op Otto 4", "perm Otto axgraves.reload false");
        assertTrue(server.run("as Bob axgraves reload").get(0).startsWith("[Bob] ! "));
        assertTrue(server.run("as Bob axgraves tp").get(0).startsWith("[Bob] ! "));
        assertTrue(server.run("as Otto axgraves reload").get(0).startsWith("[Otto] ! "));
        assertEquals(List.of("[Rita] Reloaded the configuration."), server.run("as Rita axgraves reload"));
        // The tp node alone lets Bob run tp but not bypass the check, so he stays at spawn 0.5 64
        // 0.5; after op 4 he can both reload and reach the far point.
        server.run("perm Bob axgraves.tp true", "as Bob axgraves tp world 100.5 70 100.5");
        assertEquals("world 0.5 64 0.5", where("Bob"));
        server.run("op Bob 4");
        assertEquals(List.of("[Bob] Reloaded the configuration."), server.run("as Bob axgraves reload"));
        server.run("as Bob axgraves tp world 100.5 70 100.5");
        assertEquals("world 100.5 70 100.5", where("Bob"));
    }

    @Test
    void everyAliasLeadsIntoTheSameTree() {
        start();
        server.run("join Ivy");
        List<String> help = server.run("axgraves help");
        // Each default alias reaches the same tree, down to the permission refusal, while a near
        // name like tombs stays unknown.
        for (String alias : List.of("dravodor", "axgrave", "graves", "grave")) {
            assertEquals(help, server.run(alias), alias);
            assertEquals(help, server.run(alias + " help"), alias);
            assertEquals(List.of("[Ivy] There are no graves."), server.run("as Ivy " + alias + " list"), alias);
            assertTrue(server.run("as Ivy " + alias + " reload").get(0).startsWith("[Ivy] ! "), alias);
            assertEquals(List.of("[Server] Reloaded the configuration."), server.run(alias + " reload"), alias);
        }
        assertTrue(server.run("tombs list").get(0).startsWith("[Server] ! Unknown command"));
    }

    @Test
    void reloadReadsBothFilesAgain() throws IOException {
        start();
        // The prefix is read from config.yml and the success text from messages.yml, so the
        // reloaded output proves both files were read again.
        append("config.yml", "prefix: \"&7[G] \"");
        append("messages.yml", "reload:", "  success: \"&aDone.\"");
        assertEquals(List.of("[Server] [G] Done."), server.run("axgraves reload"));
        assertEquals(List.of("[Server] [G] There are no graves."), server.run("axgraves list"));
    }

    @Test
    void reloadOfABrokenConfigFailsAndKeepsTheSettingsInForce() throws IOException {
        start("prefix: \"[Old] \"");
        // An unclosed flow sequence makes the file invalid; the reload fails with a message still
        // using the old prefix, and the old prefix stays in force until a valid file is reloaded.
        Files.writeString(TestServer.CONFIG_DIR.resolve("config.yml"), "prefix: [\"[New] \"\nworld-name: {\n");
        List<String> failed = server.run("axgraves reload");
        assertEquals(1, failed.size());
        assertTrue(failed.get(0).contains("[Old] Could not reload config.yml"), failed.get(0));
        assertEquals(List.of("[Server] [Old] There are no graves."), server.run("axgraves list"));
        Files.writeString(TestServer.CONFIG_DIR.resolve("config.yml"), "prefix: \"[New] \"\n");
        assertEquals(List.of("[Server] [New] Reloaded the configuration."), server.run("grave reload"));
    }
}
