/*
 * Drives a started test server through text commands to check what using a grave does. A plain use
 * opens a menu that all players at the grave share and pays out the stored xp, a use while
 * sneaking moves stacks straight into the inventory, and an emptied grave is removed. Each test
 * starts its own server and builds a grave for a player from setup commands. That call returns a
 * string which later "use" commands target and which head(...) gives back while the grave stands,
 * or null once it is gone. Results are read from the lines the server prints for "entities",
 * "menu" and "inv".
 */
package dev.dravodor.interaction;

import dev.dravodor.TestServer;
import dev.dravodor.grave.GraveStoredItem;
import dev.dravodor.runtime.DravoDorRuntimeManager;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GraveInteractionTest {
    /**
     * Set by each test rather than in a constructor, so stop() needs every test to call
     * TestServer.start first.
     */
    private TestServer test;

    @AfterEach
    void stop() {
        this.test.stop();
    }

    /**
     * The listing carries each grave's summary, such as "4 items, 160 xp", which the tests match
     * as a substring.
     */
    private String entities() {
        return this.test.runText("entities");
    }

    @Test
    void openingGivesTheXpAndAMenuWhoseTakesChangeTheGrave() {
        this.test = TestServer.start();
        String head = this.test.grave("Steve", "10.3", "give Steve diamond_sword 1 0", "give Steve bread 12 5", "give Steve iron_helmet 1 39",
                "give Steve dirt 64", "select Steve 0", "xp Steve 10");
        // Level 10 is stored as 160 xp, the total held at exactly level 10 (10*10 + 6*10).
        assertTrue(entities().contains("4 items, 160 xp"));

        // The held sword (selected slot 0) comes first, and dirt given without a slot shows in
        // slot 1. Five rows of nine are needed to reach slot 39, where the helmet sits.
        assertEquals(List.of("[Server] menu 'Steve's grave' (5 rows)", "[Server]   slot 0: 1 minecraft:diamond_sword", "[Server]   slot 1: 64 minecraft:dirt",
                "[Server]   slot 5: 12 minecraft:bread", "[Server]   slot 39: 1 minecraft:iron_helmet"), this.test.run("use Steve " + head, "menu Steve"));
        // Opening pays the xp out at once: Steve is back at level 10 with no extra points, and the
        // grave's xp drops to 0 while its items stay.
        assertTrue(this.test.runText("inv Steve").contains("xp level 10 + 0 points"));
        assertTrue(entities().contains("4 items, 0 xp"));

        // Taking menu slot 0 puts the sword into inventory slot 0 and takes it out of the grave,
        // which then counts 3 items.
        assertEquals(List.of("[Server]   slot 0: 1 minecraft:diamond_sword"), this.test.run("take Steve 0", "inv Steve").subList(0, 1));
        assertTrue(entities().contains("3 items, 0 xp"));
        this.test.run("close Steve");
        // Items are still left after closing, so the same head stays.
        assertEquals(head, this.test.head("Steve"));
    }

    @Test
    void sneakingPutsEveryStackBackInItsOwnSlotAndReselectsTheHand() {
        this.test = TestServer.start();
        this.test.grave("Steve", "10.3", "give Steve diamond_sword 1 3", "give Steve dirt 64 0", "give Steve bread 12 5", "give Steve shield 1 40", "select Steve 3");

        // Steve switches to slot 7 and sneak-uses the grave's block. Every stack returns to its
        // recorded slot, including offhand slot 40, and slot 3 is selected again.
        assertEquals(List.of("[Server]   slot 0: 64 minecraft:dirt", "[Server]   slot 3: 1 minecraft:diamond_sword", "[Server]   slot 5: 12 minecraft:bread",
                "[Server]   slot 40: 1 minecraft:shield", "[Server] Steve: selected slot 3, xp level 0 + 0 points, at world 0.5 64 0.5, alive"),
                this.test.run("select Steve 7", "sneak Steve true", "use Steve 10 70 -6", "inv Steve"));
        // Nothing is left, so the grave is gone.
        assertNull(this.test.head("Steve"));
    }

    @Test
    void menuShowsTheHandFirstThenSlotsAroundTheSelectedOneAndMapsThemBack() {
        this.test = TestServer.start();
        String head = this.test.grave("Steve", "10.3", "give Steve dirt 64 0", "give Steve stone 64 2", "give Steve diamond_sword 1 3", "give Steve bread 12 4",
                "give Steve arrow 16 8", "select Steve 3");

        // The hand item takes menu slot 0. Slots below the selected one move up by one (0 to 1, 2
        // to 3), while slots above it keep their number (4, 8). Nothing lies beyond slot 8, so one
        // row is enough.
        assertEquals(List.of("[Server] menu 'Steve's grave' (1 rows)", "[Server]   slot 0: 1 minecraft:diamond_sword", "[Server]   slot 1: 64 minecraft:dirt",
                "[Server]   slot 3: 64 minecraft:stone", "[Server]   slot 4: 12 minecraft:bread", "[Server]   slot 8: 16 minecraft:arrow"),
                this.test.run("use Steve " + head, "menu Steve"));
        this.test.run("close Steve");
        // Read from the runtime's grave registry after closing, to check that the grave stores
        // inventory slots rather than menu positions.
        List<GraveStoredItem> stored = DravoDorRuntimeManager.current().orElseThrow().graveRegistry().snapshot().getFirst().copyStoredItems();
        assertEquals(List.of(0, 2, 4, 8), stored.stream().map(GraveStoredItem::inventorySlot).toList());
    }

    @Test
    void instantPickupFallsBackToAnySlotThenLeavesTheRestUntilItFits() {
        this.test = TestServer.start();
        String head = this.test.grave("Steve", "10.3", "give Steve diamond_sword 1 0", "give Steve dirt 64 1", "give Steve bread 12 5");
        // Fills slots 0 to 35 except 7 with stone and puts 60 bread in slot 5, so the grave's 12
        // bread only partly fits there.
        for (int slot = 0; slot < 36; slot++) {
            if (slot != 7) {
                this.test.run(slot == 5 ? "give Steve bread 60 5" : "give Steve stone 64 " + slot);
            }
        }

        // Slot 0 is taken, so the sword goes to the free slot 7. Bread fills slot 5 from 60 to 64,
        // leaving 8. The dirt finds no room and stays.
        String inventory = this.test.runText("sneak Steve true", "use Steve " + head, "inv Steve");
        assertTrue(inventory.contains("slot 5: 64 minecraft:bread") && inventory.contains("slot 7: 1 minecraft:diamond_sword"), inventory);
        assertTrue(entities().contains("2 items"));
        // A plain use then shows what is left at its inventory slots.
        assertEquals(List.of("[Server] menu 'Steve's grave' (1 rows)", "[Server]   slot 1: 64 minecraft:dirt", "[Server]   slot 5: 8 minecraft:bread"),
                this.test.run("sneak Steve false", "use Steve " + head, "menu Steve", "close Steve"));

        // Clearing the inventory on the server player makes room, so the second sneak-use takes
        // the rest into its own slots.
        this.test.server.getPlayerList().getPlayerByName("Steve").getInventory().clearContent();
        inventory = this.test.runText("sneak Steve true", "use Steve " + head, "inv Steve");
        assertTrue(inventory.contains("slot 1: 64 minecraft:dirt") && inventory.contains("slot 5: 8 minecraft:bread"), inventory);
        assertNull(this.test.head("Steve"));
    }

    @Test
    void onlyTheOwnerOrAnAdminOpensAndOnlyTheOwnerPicksUp() {
        // With both options on, opening needs ownership or admin rights, and sneak pickup needs
        // ownership.
        this.test = TestServer.start("interact-only-own: true", "instant-pickup-only-own: true");
        String head = this.test.grave("Steve", "10.3", "give Steve diamond_sword 1 0", "xp Steve 10");
        // Alex sneaks so the first use tries a pickup. Bob gets operator level 4 instead of the
        // permission.
        this.test.run("join Alex", "join Bob", "sneak Alex true", "op Bob 4");
        ServerPlayer alex = this.test.server.getPlayerList().getPlayerByName("Alex");

        // The refusal goes to Alex, no menu opens, and the grave keeps its item and 160 xp.
        assertEquals(List.of("[Alex] This is not your grave."), this.test.run("use Alex " + head));
        assertNull(alex.containerMenu);
        assertTrue(entities().contains("1 items, 160 xp"));

        // With the admin permission, Alex opens the menu even while sneaking. Closing without a
        // take leaves Alex without the sword.
        assertEquals("[Server] menu 'Steve's grave' (1 rows)", this.test.run("perm Alex axgraves.admin true", "use Alex " + head, "menu Alex").getFirst());
        assertFalse(this.test.runText("close Alex", "inv Alex").contains("diamond_sword"));
        assertEquals("[Server] menu 'Steve's grave' (1 rows)", this.test.run("use Bob " + head, "menu Bob", "close Bob").getFirst());

        assertTrue(this.test.runText("sneak Steve true", "use Steve " + head, "inv Steve").contains("slot 0: 1 minecraft:diamond_sword"));
    }

    @Test
    void playersAtOneGraveShareItsContentsSoNothingIsTakenTwice() {
        this.test = TestServer.start();
        String head = this.test.grave("Steve", "10.3", "give Steve diamond_sword 1 0", "give Steve dirt 64 2", "give Steve bread 12 5");
        // Both players open the same grave. Once Steve takes menu slot 0, Alex's take of slot 0
        // finds it empty, so the sword isn't duplicated.
        this.test.run("join Alex", "use Steve " + head, "use Alex " + head, "take Steve 0", "take Alex 0", "close Steve", "close Alex");
        assertFalse(this.test.runText("inv Alex").contains("diamond_sword"));
        assertTrue(entities().contains("2 items"));

        // Leaves only slot 2 free in Steve's inventory.
        for (int slot = 1; slot < 36; slot++) {
            if (slot != 2) {
                this.test.run("give Steve stone 64 " + slot);
            }
        }
        // While Alex's menu is open, Steve's sneak pickup moves the dirt into slot 2, so Alex's
        // take of slot 2 gets nothing. The bread's slot 5 is full, so it stays as the last item.
        this.test.run("use Alex " + head, "sneak Steve true", "use Steve " + head, "take Alex 2", "close Alex");
        assertTrue(this.test.runText("inv Steve").contains("slot 2: 64 minecraft:dirt"));
        assertFalse(this.test.runText("inv Alex").contains("dirt"));
        assertTrue(entities().contains("1 items"));
    }

    @Test
    void aGraveEmptiedByOpeningOrByItsMenuIsRemoved() {
        this.test = TestServer.start();
        String steve = this.test.grave("Steve", "10.3", "xp Steve 10");
        String alex = this.test.grave("Alex", "20.3", "give Alex diamond_sword 1 0");

        // A grave holding only xp is emptied by the payout, so it is removed without opening a
        // menu.
        String text = this.test.runText("use Steve " + steve, "menu Steve", "inv Steve");
        assertTrue(text.contains("Steve has no menu open") && text.contains("xp level 10 + 0 points"), text);
        assertNull(this.test.head("Steve"));
        // Taking the last item keeps the grave while the menu is open. It goes once the menu
        // closes.
        this.test.run("use Alex " + alex, "take Alex 0");
        assertEquals(alex, this.test.head("Alex"));
        this.test.run("close Alex");
        assertNull(this.test.head("Alex"));
    }
}
