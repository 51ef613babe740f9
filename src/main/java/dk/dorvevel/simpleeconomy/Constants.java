/*
 * Shared identifiers: the mod id used when registering config, and a logger named after the mod.
 */
package dk.dorvevel.simpleeconomy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants {
    public static final String MOD_ID = "simpleeconomy";
    public static final String MOD_NAME = "SimpleEconomy";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_NAME);
}
