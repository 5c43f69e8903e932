/*
 * Looks up message templates by path in messages.yml and turns them into styled components through
 * DravoDorText, substituting placeholders. The prefixed variants add the main config's prefix
 * string in front. send delivers the prefixed form to a command source.
 */
package dev.dravodor.text;

import dev.dravodor.config.YamlConfig;

import java.util.List;
import java.util.Map;

import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

public final class DravoDorMessages {
    private final YamlConfig config;
    private final YamlConfig messages;

    public DravoDorMessages(YamlConfig config, YamlConfig messages) {
        this.config = config;
        this.messages = messages;
    }

    public String getRaw(String path) {
        // A missing path yields "", so the result is an empty component rather than an error.
        return messages.getString(path, "");
    }

    public class_5250 get(String path) {
        return DravoDorText.component(getRaw(path), Map.of());
    }

    public class_5250 get(String path, Map<String, String> placeholders) {
        return DravoDorText.component(getRaw(path), placeholders);
    }

    public class_5250 getPrefixed(String path) {
        // The prefix is joined to the raw message before parsing, so a colour code in the prefix
        // carries into the message until another code or tag changes it.
        return DravoDorText.component(config.getString("prefix", "") + getRaw(path), Map.of());
    }

    public class_5250 getPrefixed(String path, Map<String, String> placeholders) {
        return DravoDorText.component(config.getString("prefix", "") + getRaw(path), placeholders);
    }

    /**
     * Each list entry is parsed on its own, so styles never carry from one line to the next. No
     * prefix is added, and a missing path gives whatever list getStringList returns.
     */
    public List<class_2561> getLines(String path, Map<String, String> placeholders) {
        List<String> lines = messages.getStringList(path);
        return lines.stream()
            .map(line -> DravoDorText.component(line, placeholders))
            .toList();
    }

    public void send(class_2168 source, String path) {
        // The component is built inside the supplier, so it is produced only when method_9226
        // invokes it.
        source.method_9226(() -> getPrefixed(path), false);
    }

    public void send(class_2168 source, String path, Map<String, String> placeholders) {
        source.method_9226(() -> getPrefixed(path, placeholders), false);
    }
}
