/*
 * Looks up message text by path in the messages YAML and turns it into chat components through
 * DravoDorText, optionally with the main config's prefix in front. It can also send prefixed
 * messages to a command source.
 */
package dev.dravodor.text;

import dev.dravodor.config.YamlConfig;

import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class DravoDorMessages {
    private final YamlConfig config;
    private final YamlConfig messages;

    public DravoDorMessages(YamlConfig config, YamlConfig messages) {
        this.config = config;
        this.messages = messages;
    }

    public String getRaw(String path) {
        // A missing path yields an empty string, which renders as an empty component.
        return messages.getString(path, "");
    }

    public MutableComponent get(String path) {
        return DravoDorText.component(getRaw(path), Map.of());
    }

    public MutableComponent get(String path, Map<String, String> placeholders) {
        return DravoDorText.component(getRaw(path), placeholders);
    }

    public MutableComponent getPrefixed(String path) {
        // The prefix is joined before formatting, so its colors and any unclosed tags carry into
        // the message text.
        return DravoDorText.component(config.getString("prefix", "") + getRaw(path), Map.of());
    }

    public MutableComponent getPrefixed(String path, Map<String, String> placeholders) {
        return DravoDorText.component(config.getString("prefix", "") + getRaw(path), placeholders);
    }

    public List<Component> getLines(String path, Map<String, String> placeholders) {
        List<String> lines = messages.getStringList(path);
        // Each list entry becomes its own component, with the same placeholders applied to every
        // line.
        return lines.stream().<Component>map(line -> DravoDorText.component(line, placeholders)).toList();
    }

    public void send(CommandSourceStack source, String path) {
        // The supplier builds the component lazily, and false is passed as the flag for
        // broadcasting to operators.
        source.sendSuccess(() -> getPrefixed(path), false);
    }

    public void send(CommandSourceStack source, String path, Map<String, String> placeholders) {
        source.sendSuccess(() -> getPrefixed(path, placeholders), false);
    }
}
