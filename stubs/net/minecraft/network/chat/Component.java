// Stand-in for Minecraft's Component: a chat text with a style and sibling texts.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    String text();

    Style getStyle();

    List<Component> getSiblings();

    default String getString() {
        StringBuilder builder = new StringBuilder(text());
        for (Component sibling : getSiblings()) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text()).withStyle(getStyle());
        getSiblings().forEach(sibling -> copy.append(sibling.copy()));
        return copy;
    }
}
