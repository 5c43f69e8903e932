// Stand-in for Minecraft's Style: colour, decorations and click event of a text.
package net.minecraft.network.chat;

/**
 * Keeps only colour, five decorations and click event; the game's Style also carries a hover
 * event, insertion and font, which have no place here.
 */
public record Style(TextColor getColor, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                    Boolean obfuscated, ClickEvent getClickEvent) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

    public Style withColor(TextColor color) {
        return new Style(color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.getClickEvent);
    }

    public Style withBold(Boolean value) {
        return new Style(this.getColor, value, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.getClickEvent);
    }

    public Style withItalic(Boolean value) {
        return new Style(this.getColor, this.bold, value, this.underlined, this.strikethrough, this.obfuscated, this.getClickEvent);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(this.getColor, this.bold, this.italic, value, this.strikethrough, this.obfuscated, this.getClickEvent);
    }

    public Style withStrikethrough(Boolean value) {
        return new Style(this.getColor, this.bold, this.italic, this.underlined, value, this.obfuscated, this.getClickEvent);
    }

    public Style withObfuscated(Boolean value) {
        return new Style(this.getColor, this.bold, this.italic, this.underlined, this.strikethrough, value, this.getClickEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(this.getColor, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, clickEvent);
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(this.bold);
    }

    public boolean isItalic() {
        return Boolean.TRUE.equals(this.italic);
    }

    public boolean isUnderlined() {
        return Boolean.TRUE.equals(this.underlined);
    }

    public boolean isStrikethrough() {
        return Boolean.TRUE.equals(this.strikethrough);
    }

    public boolean isObfuscated() {
        return Boolean.TRUE.equals(this.obfuscated);
    }
}
