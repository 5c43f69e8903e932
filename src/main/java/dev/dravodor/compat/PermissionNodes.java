/*
 * Permission node strings, each formed from the root command name plus a suffix, such as
 * axgraves.tp.bypass; limit(5) appends the number to the prefix and yields axgraves.limit.5, so
 * any int, negatives included, produces a node.
 */
package dev.dravodor.compat;

public final class PermissionNodes {
    public static final String HELP = AxGravesContract.ROOT_COMMAND + ".help";
    public static final String RELOAD = AxGravesContract.ROOT_COMMAND + ".reload";
    public static final String LIST = AxGravesContract.ROOT_COMMAND + ".list";
    public static final String LIST_OTHER = AxGravesContract.ROOT_COMMAND + ".list.other";
    public static final String TELEPORT = AxGravesContract.ROOT_COMMAND + ".tp";
    public static final String TELEPORT_BYPASS = AxGravesContract.ROOT_COMMAND + ".tp.bypass";
    public static final String ALLOW_GRAVES = AxGravesContract.ROOT_COMMAND + ".allowgraves";
    public static final String ADMIN = AxGravesContract.ROOT_COMMAND + ".admin";
    /**
     * The trailing dot lets limit append the amount directly.
     */
    public static final String LIMIT_PREFIX = AxGravesContract.ROOT_COMMAND + ".limit.";

    private PermissionNodes() {
    }

    public static String limit(int amount) {
        return LIMIT_PREFIX + amount;
    }
}
