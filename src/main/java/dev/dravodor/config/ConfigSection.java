/*
 * Wraps a parsed YAML map and reads values by dotted path, returning the caller's default, null or
 * an empty list when the path is missing or holds the wrong type. Every typed getter goes through
 * get, which walks nested maps one key at a time, and getSection wraps the nested map it finds in
 * a new section over that same map object.
 */
package dev.dravodor.config;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ConfigSection {
    private final Map<?, ?> values;

    ConfigSection(Map<?, ?> values) {
        this.values = values;
    }

    public List<String> keys() {
        return values.keySet().stream().map(String::valueOf).toList();
    }

    public ConfigSection getSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigSection(map) : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        // Numbers and booleans come back as their text, so 5 reads as "5"; a map, a list or a
        // missing path gives def.
        return value instanceof String || value instanceof Number || value instanceof Boolean ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        // Any Number is accepted and intValue truncates it, so 2.9 reads as 2.
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public float getFloat(String path, float def) {
        return get(path) instanceof Number value ? value.floatValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        if (!(get(path) instanceof List<?> list)) {
            return List.of();
        }
        // Null elements are dropped and the rest become text, so [tomb, 7] gives "tomb" and "7".
        return list.stream().filter(Objects::nonNull).map(String::valueOf).toList();
    }

    /**
     * Keys are matched by their String.valueOf text, so a YAML key 7 answers the path "7"; a key
     * that itself contains a dot can't be reached.
     */
    private Object get(String path) {
        Object node = values;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            // Reset before each search so that a key missing at this level gives null rather than
            // the parent map.
            node = null;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (key.equals(String.valueOf(entry.getKey()))) {
                    node = entry.getValue();
                    break;
                }
            }
        }
        return node;
    }
}
