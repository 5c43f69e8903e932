/*
 * Checks when graves disappear and what they drop: after despawn-time-seconds, once emptied
 * through the menu, or never when both are turned off. Graves come from TestServer.grave, whose
 * returned head UUID opens the grave menu through use. Removal happens on the tick after the
 * condition is met, and that tick also closes any menu open on the grave.
 */
package dev.dravodor.grave;

import dev.dravodor.TestServer;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GraveDespawnTest {
    private TestServer test;

    @AfterEach
    void stop() {
        this.test.stop();
    }

    // Entities as printed, without their random UUIDs.
    private List<String> entities() {
        return this.test.run("entities").stream().map(line -> line.replaceAll("[0-9a-f-]{36} ", "")).toList();
    }

    @Test
    void anOldGraveDropsItsContentsAndClosesItsMenuOnTheNextTick() {
        this.test = TestServer.start("despawn-time-seconds: 1");
        this.test.grave("Steve", "10.3", "give Steve diamond_sword 1 0", "give Steve bread 12 5", "xp Steve 10");
        String alex = this.test.grave("Alex", "20.3", "give Alex stone 1 0");
        // Alex opens his grave's menu so the test can see the despawn close it; the two graves
        // show as four entities.
        this.test.run("use Alex " + alex, "tick");
        assertEquals(4, entities().size());

        // Sleeping 1.2 s passes the one-second limit; both graves drop at their block centres, and
        // Steve's 160 XP comes out as orbs of 149, 7, 3 and 1.
        this.test.run("sleep 1.2", "tick");
        assertEquals(List.of(
                "[Server] minecraft:item at world 10.5 70 -5.5 yaw 0 tags [] item 1 minecraft:diamond_sword motion 0 0 0",
                "[Server] minecraft:item at world 10.5 70 -5.5 yaw 0 tags [] item 12 minecraft:bread motion 0 0 0",
                "[Server] minecraft:experience_orb at world 10.5 70 -5.5 yaw 0 tags [] xp 149",
                "[Server] minecraft:experience_orb at world 10.5 70 -5.5 yaw 0 tags [] xp 7",
                "[Server] minecraft:experience_orb at world 10.5 70 -5.5 yaw 0 tags [] xp 3",
                "[Server] minecraft:experience_orb at world 10.5 70 -5.5 yaw 0 tags [] xp 1",
                "[Server] minecraft:item at world 20.5 70 -5.5 yaw 0 tags [] item 1 minecraft:stone motion 0 0 0"), entities());
        assertEquals(List.of("[Server] ! Alex has no menu open"), this.test.run("menu Alex"));
    }

    @Test
    void anEmptiedGraveGoesOnTheNextTickClosingItsMenu() {
        this.test = TestServer.start();
        String head = this.test.grave("Steve", "10.3", "give Steve diamond_sword 1 0");
        // Taking the only item empties the grave, so it goes on the following tick.
        this.test.run("use Steve " + head, "take Steve 0", "tick");

        assertEquals(List.of(), entities());
        assertEquals(List.of("[Server] ! Steve has no menu open"), this.test.run("menu Steve"));
    }

    @Test
    void aGraveStaysWithoutTimeoutAndWithoutEmptyDespawn() {
        // With a timeout of -1 and despawn-when-empty off, neither a tick nor an emptied grave
        // removes it, so the head is still listed.
        this.test = TestServer.start("despawn-time-seconds: -1", "despawn-when-empty: false");
        String head = this.test.grave("Steve", "10.3", "give Steve diamond_sword 1 0");
        this.test.run("tick", "use Steve " + head, "take Steve 0", "close Steve", "tick");

        assertTrue(this.test.runText("entities").contains(head));
    }

    @Test
    void dropsFollowDropItemsAndDroppedItemVelocity() {
        // With drop-items off only the XP drops: one level is 7 points, which come out as a single
        // orb.
        this.test = TestServer.start("despawn-time-seconds: 1", "drop-items: false");
        this.test.grave("Steve", "10.3", "give Steve diamond_sword 1 0", "xp Steve 1");
        this.test.run("sleep 1.2", "tick");
        assertEquals(List.of("[Server] minecraft:experience_orb at world 10.5 70 -5.5 yaw 0 tags [] xp 7"), entities());
        // The first server is stopped before TestServer.start reuses the same game folder for the
        // second run.
        this.test.stop();

        // dropped-item-velocity gives the dropped sword a motion other than 0 0 0.
        this.test = TestServer.start("despawn-time-seconds: 1", "dropped-item-velocity: true");
        this.test.grave("Steve", "10.3", "give Steve diamond_sword 1 0");
        this.test.run("sleep 1.2", "tick");
        List<String> entities = entities();
        assertEquals(1, entities.size());
        assertTrue(entities.getFirst().contains("item 1 minecraft:diamond_sword"));
        assertFalse(entities.getFirst().endsWith("motion 0 0 0"), entities.getFirst());
    }
}
