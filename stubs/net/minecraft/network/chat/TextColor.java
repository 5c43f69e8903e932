// Stand-in for Minecraft's TextColor: an RGB text colour.
package net.minecraft.network.chat;

import java.util.Locale;

import net.minecraft.ChatFormatting;

public record TextColor(int getValue) {
    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb & 0xFFFFFF);
    }

    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        return fromRgb(formatting.getColor());
    }

    @Override
    public String toString() {
        // Named colours print as hex here; the game prints names.
        return String.format(Locale.ROOT, "#%06X", this.getValue);
    }
}
