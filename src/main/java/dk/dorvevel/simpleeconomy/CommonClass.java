/*
 * Holds the shared economy storage and drives it from server events. setupStorage picks a storage
 * backend from the configured connection string. onPlayerJoin opens an account with the starting
 * balance if none exists and then tries the login reward. onServerTick periodically claims pending
 * transfers for each online player and messages them. Every event handler returns early while
 * STORAGE is null, so nothing happens until setupStorage has run. Storage calls return futures,
 * and failures are logged in exceptionally stages instead of reaching the caller.
 */
package dk.dorvevel.simpleeconomy;

import dk.dorvevel.simpleeconomy.config.ServerConfig;
import dk.dorvevel.simpleeconomy.economy.Storage;
import dk.dorvevel.simpleeconomy.economy.sqlite.StorageSQLiteImpl;
import dk.dorvevel.simpleeconomy.util.Texts;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class CommonClass {
    /**
     * Assigned only by setupStorage. Until then it is null, which the event handlers treat as a
     * signal to do nothing.
     */
    public static Storage STORAGE;

    /**
     * Ticks between each check for incoming transfers. 600 ticks = 30 seconds.
     */
    private static final int INCOMING_NOTIFY_INTERVAL_TICKS = 600;
    /**
     * Counts server ticks since the last transfer check and is reset to 0 on reaching the
     * interval, so with 600 the check runs on every 600th tick.
     */
    private static int incomingNotifyTicks = 0;

    public static void init() {
    }

    public static void setupStorage() {
        // Only the prefix of the connection string selects the backend. A PostgreSQL prefix or any
        // other prefix throws IllegalArgumentException and leaves STORAGE unassigned.
        if (ServerConfig.STORAGE_CONNECTION_STRING.startsWith("jdbc:sqlite:")) {
            Constants.LOG.info("Initializing SQLite storage");
            STORAGE = new StorageSQLiteImpl(ServerConfig.STORAGE_CONNECTION_STRING);
        } else if (ServerConfig.STORAGE_CONNECTION_STRING.startsWith("jdbc:postgresql:")) {
            Constants.LOG.info("Initializing PostgreSQL storage");
            throw new IllegalArgumentException("PostgreSQL storage is not yet implemented");
        } else {
            throw new IllegalArgumentException("Unsupported storage type in connection string: " + ServerConfig.STORAGE_CONNECTION_STRING);
        }
    }

    public static void stop() {
        if (STORAGE != null) {
            STORAGE.stop();
        }
    }

    public static void onPlayerJoin(class_3222 joinedPlayer) {
        if (STORAGE == null) {
            return;
        }

        String accountId = joinedPlayer.method_5845();

        // The steps are chained in order: look up the balance, create the account only if none is
        // found, then claim the login reward. This way the reward claim always runs against an
        // existing account.
        STORAGE.getBalance(accountId).thenCompose(balanceOpt -> {
            if (balanceOpt.isPresent()) {
                return CompletableFuture.completedFuture(null);
            }

            // join() blocks this async task until the insert completes, so the following reward
            // stage starts only after the account exists.
            return CompletableFuture.runAsync(() -> {
                Constants.LOG.debug("Creating account for player {} with ID {}", joinedPlayer.method_5477().getString(), accountId);
                STORAGE.createAccount(accountId, ServerConfig.STARTING_BALANCE).join();
            });
        }).thenCompose(ignored -> grantLoginReward(joinedPlayer, accountId)).exceptionally(ex -> {
            Constants.LOG.error("Failed to create account for player {}: {}", joinedPlayer.method_5477().getString(), ex.getMessage(), ex);
            return null;
        });
    }

    public static void onServerTick(MinecraftServer server) {
        if (STORAGE == null) {
            return;
        }

        // After reaching 600 the counter restarts at 0, so players are checked once per interval
        // and not on every tick.
        incomingNotifyTicks++;
        if (incomingNotifyTicks < INCOMING_NOTIFY_INTERVAL_TICKS) {
            return;
        }
        incomingNotifyTicks = 0;

        for (class_3222 player : server.method_3760().method_14571()) {
            notifyIncomingFunds(player);
        }
    }

    private static void notifyIncomingFunds(class_3222 player) {
        String accountId = player.method_5845();
        // Claiming returns a count and a total. A count of zero or less means there is nothing to
        // announce.
        STORAGE.claimIncomingTransfers(accountId).thenAccept(incoming -> {
            if (incoming.count() <= 0) {
                return;
            }

            class_2561 message;
            // Exactly one payment gets the singular wording. Three payments would end with "from
            // other players (3 payments)."
            if (incoming.count() == 1) {
                message = Texts.label("You received ")
                        .method_10852(Texts.money(incoming.total()))
                        .method_10852(Texts.label(" from another player."));
            } else {
                message = Texts.label("You received ")
                        .method_10852(Texts.money(incoming.total()))
                        .method_10852(Texts.label(" from other players (" + incoming.count() + " payments)."));
            }
            player.method_43496(message);
        }).exceptionally(ex -> {
            Constants.LOG.error("Failed to check incoming funds for {}: {}", player.method_5477().getString(), ex.getMessage(), ex);
            return null;
        });
    }

    private static CompletableFuture<?> grantLoginReward(class_3222 player, String accountId) {
        long amount = ServerConfig.LOGIN_REWARD_AMOUNT;
        // A configured amount of zero or less turns the reward off without calling storage.
        if (amount <= 0) {
            return CompletableFuture.completedFuture(null);
        }

        long intervalDays = ServerConfig.LOGIN_REWARD_INTERVAL_DAYS;
        // The day number comes from the server's default time zone, so it changes at local
        // midnight.
        long currentEpochDay = LocalDate.now(ZoneId.systemDefault()).toEpochDay();
        return STORAGE.claimLoginReward(accountId, amount, intervalDays, currentEpochDay).thenAccept(newBalanceOpt -> {
            // An empty result means storage granted no reward, so the player gets no message.
            newBalanceOpt.ifPresent(newBalance -> player.method_43496(Texts.label("You received a login reward of ")
                    .method_10852(Texts.money(amount))
                    .method_10852(Texts.label("! Your balance is now "))
                    .method_10852(Texts.money(newBalance))));
        });
    }
}
