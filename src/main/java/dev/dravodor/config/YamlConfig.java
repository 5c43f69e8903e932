/*
 * Loads a YAML file into a ConfigSection and turns a parse error, or a root that isn't a map (an
 * empty file, a list or a scalar), into IOException, so callers handle a single failure type.
 */
package dev.dravodor.config;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class YamlConfig extends ConfigSection {
    private YamlConfig(Map<?, ?> values) {
        super(values);
    }

    public static YamlConfig load(Path path) throws IOException {
        Object root;
        try (Reader reader = Files.newBufferedReader(path)) {
            // SafeConstructor builds only plain maps, lists and scalars, not arbitrary Java
            // objects named by YAML tags.
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (YAMLException exception) {
            throw new IOException("Invalid YAML in " + path, exception);
        }
        if (!(root instanceof Map<?, ?> map)) {
            throw new IOException("Root of " + path + " is not a map");
        }
        return new YamlConfig(map);
    }
}
