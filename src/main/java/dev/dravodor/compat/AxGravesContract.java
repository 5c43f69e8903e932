/*
 * Fixed names shared across the mod: the root command, its default aliases, and the config,
 * messages and data file names.
 */
package dev.dravodor.compat;

import java.util.List;

public final class AxGravesContract {
    public static final String ROOT_COMMAND = "axgraves";
    public static final List<String> DEFAULT_COMMAND_ALIASES = List.of("axgraves", "dravodor", "axgrave", "graves", "grave");
    public static final String CONFIG_FILE_NAME = "config.yml";
    public static final String MESSAGES_FILE_NAME = "messages.yml";
    public static final String DATA_FILE_NAME = "data.json";

    private AxGravesContract() {
    }
}
