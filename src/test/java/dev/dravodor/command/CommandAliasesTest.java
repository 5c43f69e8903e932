/*
 * Checks that a configured command-aliases list replaces the defaults: axgraves stays registered
 * though the list omits it, tomb reaches the same commands, and the default alias graves becomes
 * unknown.
 */
package dev.dravodor.command;

import dev.dravodor.TestServer;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandAliasesTest {
    private TestServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void theConfiguredAliasesReplaceTheDefaultOnes() {
        server = TestServer.start("command-aliases:", "  - tomb", "  - dravodor");
        List<String> help = server.run("axgraves help");
        assertEquals(help, server.run("tomb help"));
        assertEquals(List.of("[Server] There are no graves."), server.run("tomb list"));
        assertTrue(server.run("graves list").get(0).startsWith("[Server] ! Unknown command"));
    }
}
