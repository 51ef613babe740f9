package dk.dorvevel.simpleeconomy.util;

import dk.dorvevel.simpleeconomy.config.ServerConfig;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Message-builder helpers shared across all commands, so money is rendered
 * the same way everywhere.
 */
public final class Texts {

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private Texts() {
    }

    /** The configured currency string for a given amount. */
    public static String currency(long amount) {
        // Prefix, amount and suffix are joined with no separator. For example, prefix "$" and
        // suffix "c" turn 150 into "$150c".
        return ServerConfig.CURRENCY_PREFIX + amount + ServerConfig.CURRENCY_SUFFIX;
    }

    /** A label component ("Balance: "), gray. */
    public static class_5250 label(String text) {
        return class_2561.method_43470(text).method_27692(class_124.field_1080);
    }

    /** A title component, gold. */
    public static class_5250 header(String text) {
        return class_2561.method_43470(text).method_27692(class_124.field_1065);
    }

    /** A monetary amount, gold. */
    public static class_5250 money(long amount) {
        return class_2561.method_43470(currency(amount)).method_27692(class_124.field_1065);
    }

    /** A player name, yellow. */
    public static class_5250 player(String name) {
        return class_2561.method_43470(name).method_27692(class_124.field_1054);
    }

    /** A signed monetary change, green for gain / red for loss. */
    public static class_5250 delta(long amount) {
        // Zero counts as a gain: delta(0) is "+" and green. A loss prints "-" before the positive
        // amount, so -25 gives "-" plus currency(25).
        String text = (amount >= 0 ? "+" : "-") + currency(Math.abs(amount));
        return class_2561.method_43470(text).method_27692(amount >= 0 ? class_124.field_1060 : class_124.field_1061);
    }
}
