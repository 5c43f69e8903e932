/*
 * Checks what a player's death does: which deaths make a grave, which items and how much XP move
 * into it, where it stands, and what the player keeps. Each test starts a server with config lines
 * and drives it through console commands. It then inspects the registry snapshot of the current
 * DravoDorRuntimeManager next to the printed inventory and entities.
 */
package dev.dravodor.death;

import dev.dravodor.TestServer;
import dev.dravodor.grave.Grave;
import dev.dravodor.grave.GraveStoredItem;
import dev.dravodor.runtime.DravoDorRuntimeManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeathCaptureTest {
    private TestServer server;

    @AfterEach
    void stop() {
        this.server.stop();
    }

    @Test
    void deathMovesInventoryAndXpIntoAGraveAtTheDeathSpot() {
        this.server = TestServer.start();
        // The last number of give is the inventory slot: the sword sits in slot 0, which is
        // selected as the main hand, and the helmet goes to slot 39.
        this.server.run("join Steve", "give Steve diamond_sword 1 0", "give Steve bread 12 5", "give Steve iron_helmet 1 39",
            "give Steve dirt 64", "select Steve 0", "xp Steve 10", "pos Steve world 10.3 70.9 -5.7");
        String out = this.server.runText("kill Steve fall", "inv Steve", "entities");
        // Four items (sword, dirt, bread, helmet) and 10 levels, which amount to 160 points, all
        // go into the grave, and the player is left at level 0.
        assertTrue(out.contains("xp level 0 + 0 points") && out.contains("at world 10.5 70.4 -5.5") && out.contains("profile Steve")
            && out.contains("text 'Steve | Hit the ground too hard | Despawns in 03:00 | 4 items, 160 xp'"), out);
        // No slot is left filled, nothing drops as an item entity, and no chat line goes to Steve.
        assertFalse(out.contains("  slot ") || out.contains("minecraft:item ") || out.contains("[Steve]"), out);
        Grave grave = graves().getFirst();
        // The selected slot's item is kept apart as mainHandItem, and the other three are keyed by
        // their original slot.
        assertEquals("1 minecraft:diamond_sword", grave.mainHandItem().toString());
        assertEquals(Map.of(1, "64 minecraft:dirt", 5, "12 minecraft:bread", 39, "1 minecraft:iron_helmet"),
            grave.storedItems().stream().collect(Collectors.toMap(GraveStoredItem::inventorySlot, item -> item.stack().toString())));
    }

    @Test
    void noGraveInDisabledWorldsWithoutPermissionForBlacklistedCausesOrWithNothingToStore() {
        this.server = TestServer.start("disabled-worlds: [world_nether]", "blacklisted-death-causes: [fall, VOID, DROWNING]");
        for (String name : List.of("Nether", "Denied", "Fall", "Void", "Drown", "Lava")) {
            this.server.run("join " + name, "give " + name + " bread 3");
        }
        // Six deaths make no grave: world_nether is disabled, Denied lacks axgraves.allowgraves,
        // the fall, out_of_world and drown kills match blacklisted causes, and Empty carries
        // nothing; only Lava gets one.
        this.server.run("pos Nether world_nether 1 60 1", "perm Denied axgraves.allowgraves false", "join Empty",
            "kill Nether", "kill Denied", "kill Fall fall", "kill Void out_of_world", "kill Drown drown",
            "kill Empty", "kill Lava lava");
        assertEquals(List.of("Lava"), graves().stream().map(Grave::ownerName).toList());
        // The five players who carried bread but got no grave drop it as in vanilla, the Nether
        // one inside world_nether.
        List<String> drops = this.server.run("entities").stream().filter(line -> line.contains("item 3 minecraft:bread")).toList();
        assertEquals(5, drops.size(), drops.toString());
        assertTrue(drops.stream().anyMatch(line -> line.contains("at world_nether")), drops.toString());
    }

    /**
     * Each row gives the keepInventory gamerule, one config line, whether a grave appears, its
     * item count and stored XP, and the player's level afterwards; for example keepInventory
     * without an override makes no grave and the player keeps level 10.
     */
    @ParameterizedTest
    @CsvSource({
        "true, '', false, 0, 0, 10",
        "true, 'override-keep-inventory: true', true, 1, 0, 10",
        "true, 'override-keep-level: true', true, 0, 160, 0",
        "false, 'store-items: false', true, 0, 160, 0",
        "false, 'store-xp: false', true, 1, 0, 0"
    })
    void keepInventoryAndStoreFlagsDecideWhatIsCaptured(boolean keepInventory, String config, boolean grave, int items, int xp, int level) {
        this.server = TestServer.start(config);
        String inv = this.server.runText("join Steve", "give Steve bread 3 4", "xp Steve 10", "gamerule keepInventory " + keepInventory,
            "kill Steve", "inv Steve");
        assertEquals(grave ? 1 : 0, graves().size());
        if (grave) {
            assertEquals(items, graves().getFirst().itemCount());
            assertEquals(xp, graves().getFirst().storedXp());
        }
        // Bread stays in slot 4 only when keepInventory is on and nothing went into the grave.
        assertEquals(keepInventory && items == 0, inv.contains("slot 4: 3 minecraft:bread"), inv);
        assertTrue(inv.contains("xp level " + level + " + 0 points"), inv);
    }

    @Test
    void storedXpIsTheTotalOfLevelsAndProgressTimesTheKeptShare() {
        // Half of each total is stored: 20 levels is 550 points, 40 levels is 2920, and 3 levels
        // plus 5 points is 27 + 5 = 32, giving 275, 1460 and 16.
        this.server = TestServer.start("xp-keep-percentage: 0.5");
        this.server.run("join Ann", "xp Ann 20", "join Ben", "xp Ben 40", "join Cat", "xp Cat 3");
        this.server.server.getPlayerList().getPlayerByName("Cat").giveExperiencePoints(5);
        this.server.run("kill Ann", "kill Ben", "kill Cat");
        assertEquals(Map.of("Ann", 275, "Ben", 1460, "Cat", 16),
            graves().stream().collect(Collectors.toMap(Grave::ownerName, Grave::storedXp)));
        // Ben keeps no XP after death, neither the stored half nor the rest.
        assertTrue(this.server.runText("inv Ben").contains("xp level 0 + 0 points"));
    }

    @Test
    void blacklistedItemsStayOutOfTheGraveAndDropAsInVanilla() {
        // One rule matches by material and the other by a piece of the name, so both the dirt and
        // the diamond sword stay out of the grave.
        this.server = TestServer.start("blacklisted-items: {d: {material: dirt}, s: {name-contains: Sword}}");
        String out = this.server.runText("join Steve", "give Steve diamond_sword 1 0", "give Steve dirt 64 1", "give Steve bread 5 2",
            "kill Steve", "inv Steve", "entities");
        Grave grave = graves().getFirst();
        assertTrue(grave.mainHandItem().isEmpty());
        assertEquals(List.of("5 minecraft:bread"), grave.storedItems().stream().map(item -> item.stack().toString()).toList());
        assertFalse(out.contains("  slot ") || out.contains("item 5 minecraft:bread"), out);
        // The blacklisted items drop as item entities, while the stored bread is neither left in a
        // slot nor dropped.
        assertTrue(out.contains("item 1 minecraft:diamond_sword") && out.contains("item 64 minecraft:dirt"), out);
    }

    @Test
    void deathMessageNamesTheCauseWorldAndBlock() {
        // The placeholders are filled from the cause text, the world-name entry and the floored
        // block position, so 10.3, 70.9, -5.7 prints as 10 70 -6.
        this.server = TestServer.start(List.of("world-name: {world: Overworld, world_nether: Nether}"),
            List.of("death-message:", "  enabled: true", "  message: \"%death-cause% in %world% at %x% %y% %z%\""));
        List<String> out = this.server.run("join Steve", "join Alex", "xp Steve 1", "xp Alex 1", "pos Steve world 10.3 70.9 -5.7",
            "pos Alex world_nether -3.2 40.6 7", "kill Steve fall", "kill Alex magic");
        assertTrue(out.contains("[Steve] Hit the ground too hard in Overworld at 10 70 -6"), out.toString());
        assertTrue(out.contains("[Alex] Killed by magic in Nether at -4 40 7"), out.toString());
    }

    @Test
    void graveHeightIsClampedToTheWorldsLimits() {
        this.server = TestServer.start("spawn-height-limits: {world_the_end: {min: 5, max: 100}}");
        // Low is below the overworld floor and lands at -64, Nether at -10 is raised to 0, and the
        // End uses the configured range of 5 to 100.
        Map<String, String> spots = Map.of("Low", "world 0 -100.2 0", "Nether", "world_nether 0 -10 0", "EndLow", "world_the_end 0 2 0",
            "EndHigh", "world_the_end 0 250 0");
        spots.forEach((name, spot) -> this.server.run("join " + name, "xp " + name + " 1", "pos " + name + " " + spot, "kill " + name));
        assertEquals(Map.of("Low", -64.0D, "Nether", 0.0D, "EndLow", 5.0D, "EndHigh", 100.0D),
            graves().stream().collect(Collectors.toMap(Grave::ownerName, grave -> grave.location().y())));
    }

    @Test
    void atTheLimitTheOldestGraveGoesAndDropsItsItems() {
        this.server = TestServer.start("grave-limit: 1");
        // grave-limit 1 holds for Steve, while Bob ends with two graves, so his higher limit node
        // applies.
        this.server.run("join Steve", "give Steve bread 3", "pos Steve world 10.3 70.9 10.3", "kill Steve", "respawn Steve",
            "give Steve dirt 2", "kill Steve", "join Bob", "perm Bob axgraves.limit.1 true", "perm Bob axgraves.limit.2 true");
        for (int death = 1; death <= 3; death++) {
            this.server.run("respawn Bob", "give Bob emerald " + death, "kill Bob");
        }
        assertEquals(List.of("Steve:2 minecraft:dirt", "Bob:2 minecraft:emerald", "Bob:3 minecraft:emerald"), graves().stream()
            .map(grave -> grave.ownerName() + ":" + grave.mainHandItem()).toList());
        String entities = this.server.runText("entities");
        // Steve's first grave was removed and its bread dropped at that grave's block centre,
        // Bob's first emerald dropped the same way, and one armor stand remains for each of the
        // three graves left.
        assertTrue(entities.contains("at world 10.5 70 10.5 yaw 0 tags [] item 3 minecraft:bread"), entities);
        assertTrue(entities.contains("item 1 minecraft:emerald"), entities);
        assertEquals(3, entities.split("armor_stand", -1).length - 1, entities);
    }

    @Test
    void cancelledDeathGivesItemsAndXpBackOnTheNextTick() {
        this.server = TestServer.start();
        List<String> before = this.server.run("join Steve", "give Steve diamond_sword 1 0", "give Steve bread 12 5",
            "give Steve iron_helmet 1 39", "xp Steve 10", "inv Steve").subList(1, 5);
        // A cancelled death returns the items and XP only on the following tick, so a tick runs
        // before the inventory is compared.
        this.server.run("kill Steve generic cancelled", "tick");
        assertEquals(before, this.server.run("inv Steve"));
        assertTrue(graves().isEmpty());
        assertTrue(this.server.run("entities").isEmpty());
    }

    /**
     * Reads the graves held by the running runtime; orElseThrow fails the test if no runtime is
     * current.
     */
    private static List<Grave> graves() {
        return DravoDorRuntimeManager.current().orElseThrow().graveRegistry().snapshot();
    }
}
