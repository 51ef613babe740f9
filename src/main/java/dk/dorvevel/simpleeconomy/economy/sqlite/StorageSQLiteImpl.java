/*
 * Implements Storage over one SQLite connection, keeping balances in an accounts table and
 * appending every balance change to a ledger table. Every Storage operation except stop runs on a
 * single-thread executor and returns its future, so database access happens one task at a time in
 * submission order. Writes go through inTransaction, which commits a balance update and its ledger
 * rows together or rolls both back. stop drains the executor before closing the connection, so
 * queued work finishes first.
 */
package dk.dorvevel.simpleeconomy.economy.sqlite;

import dk.dorvevel.simpleeconomy.economy.Storage;
import dk.dorvevel.simpleeconomy.economy.Transaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;
import org.sqlite.JDBC;
import org.sqlite.SQLiteConfig;

public class StorageSQLiteImpl implements Storage {
    /**
     * Shared by every task; after construction it is used only on the executor thread, apart from
     * the close in stop.
     */
    private final Connection connection;
    /**
     * One thread means tasks never overlap, so inTransaction's auto-commit switching on the shared
     * connection cannot interleave with another task.
     */
    private final ExecutorService dbExecutor;

    public StorageSQLiteImpl(String connectionString) {
        try {
            SQLiteConfig config = new SQLiteConfig();
            // WAL journaling with NORMAL sync; both take effect because they are passed in as
            // connection properties below.
            config.setJournalMode(SQLiteConfig.JournalMode.WAL);
            config.setSynchronous(SQLiteConfig.SynchronousMode.NORMAL);

            // Calls the driver directly with the config properties, bypassing DriverManager
            // lookup.
            this.connection = new JDBC().connect(connectionString, config.toProperties());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Migration runs on the constructing thread before the executor exists, so every later
        // task sees the full schema; a failure aborts construction.
        Migrations.migrate(this.connection);

        dbExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "sqlite-db-thread");
            // A daemon thread does not keep the JVM running if stop is never called.
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public CompletableFuture<Transaction> deposit(String accountId, long amount, @Nullable String reason) {
        return CompletableFuture.supplyAsync(() -> inTransaction(conn -> {
            // A missing account yields Failure with nothing written; otherwise the balance and its
            // ledger entry commit together.
            Long currentBalance = fetchBalance(conn, accountId);
            if (currentBalance == null) {
                return new Transaction.Failure("Account does not exist");
            }

            long newBalance = currentBalance + amount;
            setBalance(conn, accountId, newBalance);
            recordEntry(conn, accountId, amount, reason, null);

            return new Transaction.Success(newBalance);
        }), dbExecutor);
    }

    @Override
    public CompletableFuture<Transaction> withdraw(String accountId, long amount, @Nullable String reason) {
        return CompletableFuture.supplyAsync(() -> inTransaction(conn -> {
            Long currentBalance = fetchBalance(conn, accountId);
            if (currentBalance == null) {
                return new Transaction.Failure("Account does not exist");
            }
            // For example, balance 30 and amount 50 gives InsufficientFunds(50, 30), and nothing
            // is written.
            if (currentBalance < amount) {
                return new Transaction.InsufficientFunds(amount, currentBalance);
            }

            long newBalance = currentBalance - amount;
            setBalance(conn, accountId, newBalance);
            recordEntry(conn, accountId, -amount, reason, null);

            return new Transaction.Success(newBalance);
        }), dbExecutor);
    }

    @Override
    public CompletableFuture<Transaction> transfer(String fromAccountId, String toAccountId, long amount, @Nullable String reason) {
        return CompletableFuture.supplyAsync(() -> inTransaction(conn -> {
            // Checked before any read, so a self-transfer fails even for an account that doesn't
            // exist.
            if (fromAccountId.equals(toAccountId)) {
                return new Transaction.Failure("Cannot transfer to the same account");
            }

            Long fromBalance = fetchBalance(conn, fromAccountId);
            if (fromBalance == null) {
                return new Transaction.Failure("Source account does not exist");
            }
            Long toBalance = fetchBalance(conn, toAccountId);
            if (toBalance == null) {
                return new Transaction.Failure("Destination account does not exist");
            }
            // Both accounts are checked for existence before funds, so a missing account reports
            // Failure even when the sender is also short.
            if (fromBalance < amount) {
                return new Transaction.InsufficientFunds(amount, fromBalance);
            }

            // Both ledger rows share this id; claimIncomingTransfers counts only positive rows
            // with a non-null correlation id.
            String correlationId = UUID.randomUUID().toString();
            setBalance(conn, fromAccountId, fromBalance - amount);
            setBalance(conn, toAccountId, toBalance + amount);
            recordEntry(conn, fromAccountId, -amount, reason, correlationId);
            recordEntry(conn, toAccountId, amount, reason, correlationId);

            // Reports the sender's new balance, not the recipient's.
            return new Transaction.Success(fromBalance - amount);
        }), dbExecutor);
    }

    @Override
    public CompletableFuture<Optional<Long>> getBalance(String accountId) {
        // A single read outside inTransaction; a missing account gives an empty Optional, and an
        // SQL error fails the future through fetchBalance's CompletionException.
        return CompletableFuture.supplyAsync(() -> Optional.ofNullable(fetchBalance(connection, accountId)), dbExecutor);
    }

    @Override
    public CompletableFuture<Void> createAccount(String accountId, long initialBalance) {
        // The caller gets the future, so it can wait for the insert and see its errors.
        return CompletableFuture.runAsync(() -> inTransaction(conn -> {
            int inserted = 0;

            // ON CONFLICT DO NOTHING turns a repeat call into a no-op that still completes
            // normally, with inserted left at 0.
            String query = "INSERT INTO simple_economy_accounts (account_id, balance) VALUES (?, ?) ON CONFLICT(account_id) DO NOTHING";

            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, accountId);
                stmt.setLong(2, initialBalance);
                inserted = stmt.executeUpdate();
            }

            // Starting funds are logged only when a row was actually inserted and the balance is
            // positive, so a repeat call never duplicates the entry.
            if (inserted > 0 && initialBalance > 0) {
                recordEntry(conn, accountId, initialBalance, "Starting funds", null);
            }

            // runAsync discards this value; it only gives TransactionalWork a return type.
            return Optional.empty();
        }), dbExecutor);
    }

    @Override
    public CompletableFuture<Optional<Long>> claimLoginReward(String accountId, long amount, long intervalDays, long currentEpochDay) {
        return CompletableFuture.supplyAsync(() -> inTransaction(conn -> {
            String select = "SELECT balance, last_reward_day FROM simple_economy_accounts WHERE account_id = ?";
            long balance;
            Long lastRewardDay;
            try (PreparedStatement stmt = conn.prepareStatement(select)) {
                stmt.setString(1, accountId);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (!rs.next()) {
                        return Optional.empty();
                    }
                    balance = rs.getLong("balance");
                    // getLong returns 0 for SQL NULL, so wasNull separates a never-rewarded
                    // account from one rewarded on day 0.
                    long value = rs.getLong("last_reward_day");
                    lastRewardDay = rs.wasNull() ? null : value;
                }
            }

            // For example, last reward on day 100 with interval 1: on day 100 the gap is 0 < 1, so
            // no reward; on day 101 the gap is 1 and the reward is granted. A null day always
            // grants.
            if (lastRewardDay != null && (currentEpochDay - lastRewardDay) < intervalDays) {
                return Optional.empty();
            }

            // The read, update and ledger insert share one transaction on the single database
            // thread, so two claims for the same day can't both pass the check.
            long newBalance = balance + amount;
            String update = "UPDATE simple_economy_accounts SET balance = ?, last_reward_day = ? WHERE account_id = ?";
            try (PreparedStatement stmt = conn.prepareStatement(update)) {
                stmt.setLong(1, newBalance);
                stmt.setLong(2, currentEpochDay);
                stmt.setString(3, accountId);
                stmt.executeUpdate();
            }

            // No correlation id, so the reward is never counted as an incoming transfer.
            recordEntry(conn, accountId, amount, "Login reward", null);

            return Optional.of(newBalance);
        }), dbExecutor);
    }

    @Override
    public CompletableFuture<IncomingFunds> claimIncomingTransfers(String accountId) {
        return CompletableFuture.supplyAsync(() -> inTransaction(conn -> {
            String seenQuery = "SELECT last_seen_tx_id FROM simple_economy_accounts WHERE account_id = ?";
            long lastSeen;
            try (PreparedStatement stmt = conn.prepareStatement(seenQuery)) {
                stmt.setString(1, accountId);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (!rs.next()) {
                        // A missing account reports nothing and writes nothing.
                        return new IncomingFunds(0, 0);
                    }
                    lastSeen = rs.getLong("last_seen_tx_id");
                }
            }

            // An aggregate without GROUP BY always returns one row, even when no ledger entries
            // match; COALESCE turns the empty sums into 0 and makes max_id fall back to lastSeen.
            String scanQuery = """
                SELECT
                    COALESCE(SUM(CASE WHEN correlation_id IS NOT NULL AND amount > 0 THEN amount ELSE 0 END), 0) AS total,
                    COALESCE(SUM(CASE WHEN correlation_id IS NOT NULL AND amount > 0 THEN 1 ELSE 0 END), 0) AS cnt,
                    COALESCE(MAX(id), ?) AS max_id
                FROM simple_economy_transactions
                WHERE account_id = ? AND id > ?
                """;
            long total;
            int count;
            long maxId;
            try (PreparedStatement stmt = conn.prepareStatement(scanQuery)) {
                // lastSeen is bound twice: as the max_id fallback and as the lower id bound.
                stmt.setLong(1, lastSeen);
                stmt.setString(2, accountId);
                stmt.setLong(3, lastSeen);
                try (ResultSet rs = stmt.executeQuery()) {
                    // Always true, since the aggregate yields exactly one row.
                    rs.next();
                    total = rs.getLong("total");
                    count = rs.getInt("cnt");
                    maxId = rs.getLong("max_id");
                }
            }

            // The boundary moves to the newest scanned entry of any kind, so debits and
            // non-transfer credits are skipped for good as well. For example, lastSeen 5 with
            // entries 6 (+30, transfer), 7 (-10, transfer) and 8 (+20, reward) returns total 30
            // and count 1, and stores 8.
            if (maxId > lastSeen) {
                String update = "UPDATE simple_economy_accounts SET last_seen_tx_id = ? WHERE account_id = ?";
                try (PreparedStatement stmt = conn.prepareStatement(update)) {
                    stmt.setLong(1, maxId);
                    stmt.setString(2, accountId);
                    stmt.executeUpdate();
                }
            }

            return new IncomingFunds(total, count);
        }), dbExecutor);
    }

    @Override
    public CompletableFuture<TopBalances> getTopBalances(int offset, int limit) {
        // The count and the page are two reads without a transaction; the single executor thread
        // still runs no write between them.
        return CompletableFuture.supplyAsync(() -> {
            long total;
            try (PreparedStatement stmt = connection.prepareStatement("SELECT COUNT(*) FROM simple_economy_accounts");
                 ResultSet rs = stmt.executeQuery()) {
                rs.next();
                total = rs.getLong(1);
            } catch (SQLException e) {
                throw new CompletionException(e);
            }

            List<BalanceEntry> entries = new ArrayList<>();
            // account_id breaks balance ties, so equal balances keep a stable order across pages.
            String query = "SELECT account_id, balance FROM simple_economy_accounts ORDER BY balance DESC, account_id ASC LIMIT ? OFFSET ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setInt(1, limit);
                stmt.setInt(2, offset);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        entries.add(new BalanceEntry(rs.getString("account_id"), rs.getLong("balance")));
                    }
                }
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
            return new TopBalances(entries, total);
        }, dbExecutor);
    }

    @Override
    public CompletableFuture<TransactionLog> getTransactions(@Nullable String accountId, int offset, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            // One filter shared by the count and the page query; when present, the account id is
            // always the first parameter.
            String where = accountId != null ? " WHERE account_id = ?" : "";
            long total;
            try (PreparedStatement stmt = connection.prepareStatement("SELECT COUNT(*) FROM simple_economy_transactions" + where)) {
                if (accountId != null) {
                    stmt.setString(1, accountId);
                }
                try (ResultSet rs = stmt.executeQuery()) {
                    rs.next();
                    total = rs.getLong(1);
                }
            } catch (SQLException e) {
                throw new CompletionException(e);
            }

            // For account-scoped pages, reconstruct the balance after each entry of this page: the current balance,
            // less the sum of every entry newer than this page, stepped down as entries are read newest to oldest.
            boolean withBalance = accountId != null;
            // Stays 0 and unused for the all-accounts listing.
            long running = 0;
            if (withBalance) {
                Long currentBalance = fetchBalance(connection, accountId);
                long newerSum = 0;
                // Sums the account's offset newest entries, the ones shown on earlier pages; with
                // offset 0 the LIMIT is 0 and the sum is 0.
                String newerQuery = "SELECT COALESCE(SUM(amount), 0) FROM (SELECT amount FROM simple_economy_transactions WHERE account_id = ? ORDER BY id DESC LIMIT ?)";
                try (PreparedStatement stmt = connection.prepareStatement(newerQuery)) {
                    stmt.setString(1, accountId);
                    stmt.setInt(2, offset);
                    try (ResultSet rs = stmt.executeQuery()) {
                        rs.next();
                        newerSum = rs.getLong(1);
                    }
                } catch (SQLException e) {
                    throw new CompletionException(e);
                }
                // For example, balance 150 with entries newest first +50, -20, +100 and offset 1:
                // newerSum is 50, so running starts at 100. A missing account counts as balance 0.
                running = (currentBalance != null ? currentBalance : 0) - newerSum;
            }

            List<LedgerEntry> entries = new ArrayList<>();
            String query = "SELECT id, account_id, amount, reason, correlation_id, timestamp FROM simple_economy_transactions" + where + " ORDER BY id DESC LIMIT ? OFFSET ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                int idx = 1;
                if (accountId != null) {
                    stmt.setString(idx++, accountId);
                }
                // Parameter positions shift by one when the account filter is present.
                stmt.setInt(idx++, limit);
                stmt.setInt(idx, offset);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        long amount = rs.getLong("amount");
                        // running is the balance right after this entry; continuing the example,
                        // -20 shows 100 and then +100 shows 120.
                        Long balanceAfter = withBalance ? running : null;
                        entries.add(new LedgerEntry(rs.getLong("id"), rs.getString("account_id"), amount,
                                rs.getString("reason"), rs.getString("correlation_id"), rs.getString("timestamp"),
                                balanceAfter));
                        // Undoing this entry gives the balance before it, which is the balance
                        // after the next older entry.
                        running -= amount;
                    }
                }
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
            return new TransactionLog(entries, total);
        }, dbExecutor);
    }

    @Override
    public void stop() {
        // Drain queued writes before closing the connection.
        dbExecutor.shutdown();
        try {
            // JDBC work ignores interrupts, so the wait lasts until every queued task has run.
            // Closing earlier would fail the running task and leave the queued futures pending.
            dbExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupt drops the queued tasks and restores the thread's interrupt flag before
            // the close below.
            dbExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        try {
            // Closed only after the executor has drained, or the wait was interrupted.
            this.connection.close();
        } catch (SQLException e) {
            // Close errors reach the caller unchecked.
            throw new RuntimeException(e);
        }
    }

    @FunctionalInterface
    private interface TransactionalWork<T> {
        T run(Connection conn) throws SQLException;
    }

    /**
     * Returns the account's balance, or null if it does not exist.
     */
    @Nullable
    private static Long fetchBalance(Connection conn, String accountId) {
        // Throws CompletionException instead of SQLException so lambdas that can't throw checked
        // exceptions can call it; inside inTransaction it is a RuntimeException and still causes a
        // rollback.
        String query = "SELECT balance FROM simple_economy_accounts WHERE account_id = ?";
        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, accountId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getLong("balance") : null;
            }
        } catch (SQLException e) {
            throw new CompletionException(e);
        }
    }

    /**
     * Updates nothing if the account is missing; its callers check existence first with
     * fetchBalance.
     */
    private static void setBalance(Connection conn, String accountId, long balance) throws SQLException {
        String query = "UPDATE simple_economy_accounts SET balance = ? WHERE account_id = ?";
        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setLong(1, balance);
            stmt.setString(2, accountId);
            stmt.executeUpdate();
        }
    }

    private static void recordEntry(Connection conn, String accountId, long amount, @Nullable String reason, @Nullable String correlationId) throws SQLException {
        // Leaves the id and timestamp to the table's AUTOINCREMENT and CURRENT_TIMESTAMP default.
        String query = "INSERT INTO simple_economy_transactions (account_id, amount, reason, correlation_id) VALUES (?, ?, ?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, accountId);
            stmt.setLong(2, amount);
            stmt.setString(3, reason);
            stmt.setString(4, correlationId);
            stmt.executeUpdate();
        }
    }

    /**
     * Runs {@code work} in a transaction, committing on success and rolling back on failure.
     */
    private <T> T inTransaction(TransactionalWork<T> work) {
        try {
            // Restored in the finally below, so the non-transactional reads find the connection in
            // its earlier mode.
            boolean previousAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                T result = work.run(connection);
                connection.commit();
                return result;
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                // Runtime errors, including fetchBalance's CompletionException, are rethrown as
                // they are; checked SQL errors are wrapped so the supplier lambda can throw them
                // and the future completes exceptionally.
                throw (e instanceof RuntimeException re) ? re : new CompletionException(e);
            } finally {
                connection.setAutoCommit(previousAutoCommit);
            }
        } catch (SQLException e) {
            // Catches failures from reading or switching auto-commit and from the rollback itself.
            throw new CompletionException(e);
        }
    }

    /**
     * Counts one account's ledger rows, blocking the caller until the executor has run the query;
     * it must not be called from a task already on that executor, whose only thread would then
     * wait on itself.
     */
    long countLedgerEntries(String accountId) {
        return CompletableFuture.supplyAsync(() -> {
            String query = "SELECT COUNT(*) FROM simple_economy_transactions WHERE account_id = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, accountId);
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        }, dbExecutor).join();
    }
}
