/*
 * Checks the text formatter that turns config strings into Minecraft chat components. It covers
 * legacy "&" codes, named and hex colour tags, nested decoration tags, gradient and reset tags,
 * placeholders, line breaks and unknown markup. The helpers find a styled run by its exact text
 * among the result's siblings. Every test therefore relies on each differently styled run being
 * its own sibling.
 */
package dev.dravodor.text;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DravoDorTextTest {
    private static Component text(String input) {
        // Passes no placeholders, so only the markup is exercised.
        return DravoDorText.component(input, Map.of());
    }

    private static Style style(Component component, String part) {
        // Takes the first sibling whose text equals part exactly, and fails with the full sibling
        // list when none does.
        return component.getSiblings().stream().filter(sibling -> sibling.getString().equals(part)).findFirst()
                .orElseThrow(() -> new AssertionError("no part '" + part + "' in " + component.getSiblings())).getStyle();
    }

    private static Integer color(Component component, String part) {
        TextColor color = style(component, part).getColor();
        // Null when the run has no colour, as for text after a closed gradient.
        return color == null ? null : color.getValue();
    }

    @Test
    void legacyColourCodesResetDecorationsAndAmpersandCodesDecorate() {
        // A colour code such as &7 ends the bold from &l, while a decoration code after a colour
        // keeps that colour. &r clears everything, and &#RRGGBB accepts hex digits in either case.
        Component component = text("&6&lA&7B&oC&rD&#Ff8800E&kK&r&mM&r&nN");
        assertEquals("ABCDEKMN", component.getString());
        assertEquals(0xFFAA00, color(component, "A"));
        assertTrue(style(component, "A").isBold());
        assertEquals(0xAAAAAA, color(component, "B"));
        assertFalse(style(component, "B").isBold());
        assertTrue(style(component, "C").isItalic());
        assertEquals(0xAAAAAA, color(component, "C"));
        assertEquals(Style.EMPTY, style(component, "D"));
        assertEquals(0xFF8800, color(component, "E"));
        assertTrue(style(component, "K").isObfuscated());
        assertTrue(style(component, "M").isStrikethrough());
        assertTrue(style(component, "N").isUnderlined());
    }

    @Test
    void namedAndHexColourTags() {
        // Colour tags need no closing tag; each one replaces the previous colour.
        Component component = text("<red>R<#00ff00>G<dark_aqua>A<gold>O");
        assertEquals("RGAO", component.getString());
        assertEquals(0xFF5555, color(component, "R"));
        assertEquals(0x00FF00, color(component, "G"));
        assertEquals(0x00AAAA, color(component, "A"));
        assertEquals(0xFFAA00, color(component, "O"));
    }

    @Test
    void decorationTagsNestAndCloseBackToTheOuterStyle() {
        // Closing </i> and </b> return to the style outside them, so "b" is bold but not italic
        // and "P" is only red.
        Component nested = text("<red><b>B<i>I</i>b</b>P");
        assertTrue(style(nested, "I").isBold() && style(nested, "I").isItalic());
        assertTrue(style(nested, "b").isBold());
        assertFalse(style(nested, "b").isItalic());
        assertFalse(style(nested, "P").isBold());
        assertEquals(0xFF5555, color(nested, "P"));
        // The short names u, st and obf each decorate text only up to their closing tag.
        Map<String, Predicate<Style>> tags = Map.of("u", Style::isUnderlined, "st", Style::isStrikethrough, "obf", Style::isObfuscated);
        tags.forEach((tag, decorated) -> {
            Component component = text("<" + tag + ">X</" + tag + ">Y");
            assertTrue(decorated.test(style(component, "X")), tag);
            assertFalse(decorated.test(style(component, "Y")), tag);
        });
    }

    @Test
    void gradientTakesItsFirstColourAndResetClearsEverything() {
        // A gradient colours its text with its first colour only, and text after </gradient> has
        // no colour. <reset> clears both the bold and the red.
        Component component = text("<gradient:#ff0000:#0000ff>G</gradient>N<b><red>X<reset>Y");
        assertEquals("GNXY", component.getString());
        assertEquals(0xFF0000, color(component, "G"));
        assertNull(color(component, "N"));
        assertTrue(style(component, "X").isBold());
        assertEquals(Style.EMPTY, style(component, "Y"));
    }

    @Test
    void placeholdersAndLineBreaks() {
        // Placeholder keys include their percent signs and are replaced by the map's values. <br>
        // becomes a newline, and &e leaves no text.
        Component component = DravoDorText.component("&eHi %player%<br>at %x%", Map.of("%player%", "Steve", "%x%", "-6"));
        assertEquals("Hi Steve\nat -6", component.getString());
    }

    @Test
    void unknownTagsAreDroppedAndOtherBrackets() {
        // Unknown tags such as <rainbow> and <hover:...>, and their closers, are removed while the
        // text between them stays.
        assertEquals("abc", text("a<rainbow>b<hover:show_text:x_1>c</rainbow>").getString());
        // Brackets that don't form a tag, as in "<3 x>" or a lone "<", stay as written.
        assertEquals("I <3 x> you, 1 < 2", text("I <3 x> you, 1 < 2").getString());
        // An & not followed by a code letter is kept.
        assertEquals("Tom&Jerry", text("Tom&Jerry").getString());
    }
}
