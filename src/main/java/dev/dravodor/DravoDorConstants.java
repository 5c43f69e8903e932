/*
 * Shared identifiers and the logger used across the mod, plus a global debug switch.
 */
package dev.dravodor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DravoDorConstants {
    public static final String MOD_ID = "dravodor";

    public static final String MOD_NAME = "DravoDor";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);

    /**
     * Volatile, so a change made on one thread is seen by all others.
     */
    public static volatile boolean DEBUG = false;

    private DravoDorConstants() {
    }
}
