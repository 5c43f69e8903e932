/*
 * Checks the entities that mark a grave: a small invisible armor stand wearing the owner's head or
 * a configured one, and a text display above it whose lines come from the hologram message. Each
 * test kills a player through text commands and then looks up the spawned entities in the
 * overworld. Positions, rotation, text and display flags are checked against the config. Updates
 * on later ticks are covered too, as are removal of stale visuals at the spot and removal of both
 * entities with the grave.
 */
package dev.dravodor.visual;

import dev.dravodor.TestServer;
import dev.dravodor.runtime.DravoDorRuntimeManager;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GraveVisualTest {
    private TestServer server;

    @AfterEach
    void stop() {
        this.server.stop();
    }

    @Test
    void graveShowsALockedHeadAndAHologramThatEachTickUpdates() throws InterruptedException {
        this.server = TestServer.start();
        // The player gets the skin texture "SKIN", which the head must copy, and dies by falling
        // at 10.3, 70.9, -5.7 facing yaw 37.
        this.server.run("join Steve SKIN", "give Steve bread 3", "xp Steve 10", "pos Steve world 10.3 70.9 -5.7 37", "kill Steve fall");
        ArmorStand head = only(ArmorStand.class);
        ResolvableProfile profile = head.getItemBySlot(EquipmentSlot.HEAD).get(DataComponents.PROFILE);
        // The head stand is small and invisible, and every bit of the 0x3F3F3F mask is set among
        // its disabled slots, which locks the head.
        assertTrue(head.isSmall() && head.isInvisible() && (head.getDisabledSlots() & 0x3F3F3F) == 0x3F3F3F);
        assertEquals(this.server.server.getPlayerList().getPlayerByName("Steve").getUUID(), profile.partialProfile().id());
        assertEquals("SKIN", texture(head));
        // X and Z move to the centre of the block holding the death spot (10.3 to 10.5, -5.7 to
        // -5.5), and yaw 37 is kept.
        assertEquals(List.of(10.5D, -5.5D, 37.0F), List.of(head.getX(), head.getZ(), head.getYRot()));
        // At default heights the head stands at 70.4. The second test gets 71.0 with head-height
        // 0.0.
        assertEquals(70.4D, head.getY(), 1.0E-6D);
        Display.TextDisplay hologram = only(Display.TextDisplay.class);
        // Level 10 shows as 160 xp.
        assertEquals("Steve\nHit the ground too hard\nDespawns in 03:00\n1 items, 160 xp", hologram.getText().getString());
        assertEquals(List.of(0, Display.BillboardConstraints.VERTICAL, (byte) 0x01),
            List.of(hologram.getBackgroundColor(), hologram.getBillboardConstraints(), hologram.dravodor$getFlags()));

        // Changing the xp on the registry's grave and then waiting over a second shows that a tick
        // rewrites both the countdown and the summary.
        DravoDorRuntimeManager.current().orElseThrow().graveRegistry().snapshot().getFirst().setStoredXp(0);
        Thread.sleep(1100);
        this.server.run("tick");
        // The regex accepts any last digit, since the exact elapsed time varies.
        assertTrue(hologram.getText().getString().matches("Steve\nHit the ground too hard\nDespawns in 02:5\\d\n1 items, 0 xp"),
            hologram.getText().getString());
    }

    @Test
    void customSkullTurnsAndHeightsFollowTheConfig() {
        this.server = TestServer.start("custom-grave-skull: {enabled: true, base64: CUSTOM}", "rotate-head-360: false",
            "auto-rotation: {enabled: true, speed: 15}", "head-height: 0.0", "hologram-height: 2.0");
        this.server.run("join Steve SKIN", "xp Steve 1", "pos Steve world 10.3 70.9 -5.7 100", "kill Steve");
        ArmorStand head = only(ArmorStand.class);
        assertEquals("CUSTOM", texture(head));
        // With rotate-head-360 off, yaw 100 becomes 90, and with head-height 0.0 the head sits at
        // 71.0.
        assertEquals(List.of(71.0D, 90.0F), List.of(head.getY(), head.getYRot()));
        this.server.run("tick 2");
        // Two ticks at speed 15 turn the head from 90 to 120.
        assertEquals(120.0F, head.getYRot());
        // With hologram-height 2.0, the text display stands at 72.95.
        assertEquals(72.95D, only(Display.TextDisplay.class).getY(), 1.0E-6D);
    }

    @Test
    void hologramLinesAndFlagsFollowMessagesAndConfig() {
        this.server = TestServer.start(List.of("holograms: {shadow: false, see-through: true, alignment: right, billboard: center,"
            + " background-color: '#80FF0000'}"), List.of("hologram: ['%player% has %xp% xp']"));
        this.server.run("join Steve", "xp Steve 10", "kill Steve", "tick");
        Display.TextDisplay hologram = only(Display.TextDisplay.class);
        assertEquals("Steve has 160 xp", hologram.getText().getString());
        // "#80FF0000" is read as the ARGB int 0x80FF0000. The shadow, see-through and alignment
        // options change the flag byte from the default 0x01 to 0x12.
        assertEquals(List.of(0x80FF0000, Display.BillboardConstraints.CENTER, (byte) 0x12),
            List.of(hologram.getBackgroundColor(), hologram.getBillboardConstraints(), hologram.dravodor$getFlags()));
        this.server.stop();

        this.server = TestServer.start(List.of(), List.of("hologram: []"));
        this.server.run("join Steve", "xp Steve 10", "kill Steve", "tick");
        // An empty hologram list spawns no text display, so the head is the only entity.
        assertEquals(1, overworld().getAllEntities().size());
    }

    @Test
    void staleVisualsAtTheSpotGoAndARemovedGraveTakesBothEntities() {
        this.server = TestServer.start();
        ServerLevel level = overworld();
        // Two stands sit at the head's default spot, but only one is tagged dravodor_visual. The
        // untagged, gravity-free, invulnerable text display is placed at 71.6.
        ArmorStand staleHead = new ArmorStand(level, 10.5D, 70.4D, -5.5D);
        ArmorStand unrelated = new ArmorStand(level, 10.5D, 70.4D, -5.5D);
        Display.TextDisplay staleHologram = new Display.TextDisplay(EntityType.TEXT_DISPLAY, level);
        staleHead.addTag("dravodor_visual");
        staleHologram.setPos(10.5D, 71.6D, -5.5D);
        staleHologram.setNoGravity(true);
        staleHologram.setInvulnerable(true);
        List.of(staleHead, staleHologram, unrelated).forEach(level::addFreshEntity);

        this.server.run("join Steve", "give Steve bread 3", "pos Steve world 10.3 70.9 -5.7", "kill Steve");
        // Making the grave removes the tagged stand and the stale display but keeps the untagged
        // stand. That leaves the untagged stand plus the new head and hologram.
        assertTrue(staleHead.isRemoved() && staleHologram.isRemoved() && !unrelated.isRemoved());
        assertEquals(3, level.getAllEntities().size());

        // The discarded head is restored by the next tick, so the count is 3 again.
        graveHead(level).discard();
        this.server.run("tick");
        assertEquals(3, level.getAllEntities().size());
        this.server.run("respawn Steve", "sneak Steve true", "use Steve " + graveHead(level).getUUID(), "tick");
        // The sneak pickup empties the grave, and both of its entities go with it.
        assertEquals(List.of(unrelated), level.getAllEntities());
        assertTrue(this.server.runText("inv Steve").contains("3 minecraft:bread"));
    }

    private static String texture(ArmorStand head) {
        ResolvableProfile profile = head.getItemBySlot(EquipmentSlot.HEAD).get(DataComponents.PROFILE);
        // Reads the first "textures" property on the head item's profile.
        return profile.partialProfile().properties().get("textures").iterator().next().value();
    }

    private static Entity graveHead(ServerLevel level) {
        // The grave's own head carries the dravodor_head tag; this throws if none is found.
        return level.getAllEntities().stream().filter(entity -> entity.entityTags().contains("dravodor_head")).findFirst().orElseThrow();
    }

    private ServerLevel overworld() {
        return this.server.server.getLevel(Level.OVERWORLD);
    }

    private <T extends Entity> T only(Class<T> type) {
        // Fails unless exactly one entity of the type is in the overworld.
        List<T> found = overworld().getAllEntities().stream().filter(type::isInstance).map(type::cast).toList();
        assertEquals(1, found.size(), found.toString());
        return found.getFirst();
    }
}
