// Stand-in for Minecraft's MutableComponent: a component that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

public final class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String text() {
        return this.text;
    }

    @Override
    public Style getStyle() {
        return this.style;
    }

    @Override
    public List<Component> getSiblings() {
        return this.siblings;
    }

    public MutableComponent append(Component sibling) {
        this.siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(Style style) {
        // Replaces the style; the game's withStyle(Style) merges the given style over the current
        // one.
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> operator) {
        this.style = operator.apply(this.style);
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent that && this.text.equals(that.text) && this.style.equals(that.style) && this.siblings.equals(that.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.text, this.style, this.siblings);
    }

    @Override
    public String toString() {
        // Plain text here; the game's toString lists contents, style and siblings.
        return getString();
    }
}
