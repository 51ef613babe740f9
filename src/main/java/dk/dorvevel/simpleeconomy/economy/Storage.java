package dk.dorvevel.simpleeconomy.economy;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

/**
 * Money amounts are whole longs. Operations that return futures finish on the storage's own
 * thread, not the caller's.
 */
public interface Storage {
    /**
     * The amount is applied as given. A null reason is stored as no reason.
     */
    CompletableFuture<Transaction> deposit(String accountId, long amount, @Nullable String reason);

    CompletableFuture<Transaction> withdraw(String accountId, long amount, @Nullable String reason);

    CompletableFuture<Transaction> transfer(String fromAccountId, String toAccountId, long amount, @Nullable String reason);

    CompletableFuture<Optional<Long>> getBalance(String accountId);

    /**
     * Completes once the account exists, or exceptionally if the insert failed.
     */
    CompletableFuture<Void> createAccount(String accountId, long initialBalance);

    /**
     * Atomically grants {@code amount} if at least {@code intervalDays} calendar days have passed since the last grant
     * for this account. Returns the new balance if the reward was granted, empty otherwise.
     */
    CompletableFuture<Optional<Long>> claimLoginReward(String accountId, long amount, long intervalDays, long currentEpochDay);

    record BalanceEntry(String accountId, long balance) {
    }

    /**
     * {@code totalAccounts} is the number of all accounts, not just this page. {@code entries} is capped to the
     * requested page.
     */
    record TopBalances(List<BalanceEntry> entries, long totalAccounts) {
    }

    /**
     * {@code balanceAfter} is only meaningful for an account-scoped query; it's null when querying across all accounts.
     */
    record LedgerEntry(long id, String accountId, long amount, @Nullable String reason, @Nullable String correlationId, String timestamp, @Nullable Long balanceAfter) {
    }

    /**
     * {@code totalEntries} is the size of the whole scope (all accounts or one account), not just this page.
     */
    record TransactionLog(List<LedgerEntry> entries, long totalEntries) {
    }

    /**
     * Offset and limit page through the accounts. totalAccounts lets callers compute the page
     * count.
     */
    CompletableFuture<TopBalances> getTopBalances(int offset, int limit);

    /**
     * Paged ledger listing, newest first. {@code accountId} of null queries across all accounts.
     */
    CompletableFuture<TransactionLog> getTransactions(@Nullable String accountId, int offset, int limit);

    /**
     * Sum and number of the incoming transfer credits found in one claim.
     */
    record IncomingFunds(long total, int count) {
    }

    /**
     * Returns the sum and count of incoming transfer credits recorded for the account since the current claim
     * boundary, and advances the boundary to the latest ledger entry in the same transaction.
     */
    CompletableFuture<IncomingFunds> claimIncomingTransfers(String accountId);

    /**
     * Ends use of this storage. No operation should be submitted afterwards.
     */
    void stop();
}
