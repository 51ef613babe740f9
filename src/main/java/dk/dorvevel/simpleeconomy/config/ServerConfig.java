/*
 * Declares the server-side config spec and mirrors its values into public static fields. Each
 * define call on the shared builder registers one key, and the spec is built only after all of
 * them, so a new setting must be declared above SPEC. The static fields hold their defaults (null,
 * zero, "$" and an empty suffix) until onModConfigEvent runs, and they change only when it is
 * called again.
 */
package dk.dorvevel.simpleeconomy.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ServerConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Accepted only as a non-blank string starting with jdbc:sqlite:; anything else fails
     * validation.
     */
    private static final ModConfigSpec.ConfigValue<String> storageConnectionString = BUILDER
            .comment("The connection string for the storage provider. For SQLite, this should be in the format jdbc:sqlite:path/to/database.db.")
            .define("storageConnectionString", "jdbc:sqlite:simpleeconomy.db", o -> o instanceof String s && !s.isBlank() && s.startsWith("jdbc:sqlite:"));

    private static final ModConfigSpec.LongValue startingBalance = BUILDER
            .comment("The balance a player's account is created with the first time they join the server.")
            .defineInRange("startingBalance", 0L, 0L, Long.MAX_VALUE);

    private static final ModConfigSpec.LongValue loginRewardAmount = BUILDER
            .comment("Amount of money granted to a player when they log in, at most once per loginRewardIntervalDays. Set to 0 to disable login rewards.")
            .defineInRange("loginRewardAmount", 0L, 0L, Long.MAX_VALUE);

    /**
     * The minimum is 1, so a reward interval of zero days can't be configured.
     */
    private static final ModConfigSpec.LongValue loginRewardIntervalDays = BUILDER
            .comment("How many calendar days (UTC) must pass between login rewards. 1 means once per day. Defaults to 1.")
            .defineInRange("loginRewardIntervalDays", 1L, 1L, Long.MAX_VALUE);

    private static final ModConfigSpec.ConfigValue<String> currencyPrefix = BUILDER
        .comment("Text shown before a money amount, e.g. \"$\" renders 100 as \"$100\". Leave blank for none.")
        .define("currencyPrefix", "$");

    private static final ModConfigSpec.ConfigValue<String> currencySuffix = BUILDER
        .comment("Text shown after a money amount, e.g. \" coins\" renders 100 as \"100 coins\". Include a leading space if you want one. Leave blank for none.")
        .define("currencySuffix", "");

    /**
     * Must stay after every define, since static fields initialise in source order and build fixes
     * the set of keys.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    public static String STORAGE_CONNECTION_STRING;
    public static long STARTING_BALANCE;
    public static long LOGIN_REWARD_AMOUNT;
    public static long LOGIN_REWARD_INTERVAL_DAYS;
    public static String CURRENCY_PREFIX = "$";
    public static String CURRENCY_SUFFIX = "";

    /**
     * Copies every spec value into the static fields; readers see stale values until this has run.
     */
    public static void onModConfigEvent() {
        STORAGE_CONNECTION_STRING = storageConnectionString.get();
        STARTING_BALANCE = startingBalance.get();
        LOGIN_REWARD_AMOUNT = loginRewardAmount.get();
        LOGIN_REWARD_INTERVAL_DAYS = loginRewardIntervalDays.get();
        CURRENCY_PREFIX = currencyPrefix.get();
        CURRENCY_SUFFIX = currencySuffix.get();
    }
}
