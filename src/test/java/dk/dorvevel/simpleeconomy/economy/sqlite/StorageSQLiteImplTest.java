/*
 * Unit tests of StorageSQLiteImpl, each on its own database file in a temporary folder, opened
 * before the test and stopped after it. Many calls are not joined, so the joined result of a later
 * call can reflect them only because the storage runs its work in the order it was queued.
 */
package dk.dorvevel.simpleeconomy.economy.sqlite;

import static org.junit.jupiter.api.Assertions.*;

import dk.dorvevel.simpleeconomy.economy.Storage;
import dk.dorvevel.simpleeconomy.economy.Transaction;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the jobs, on a database of each test's own. */
class StorageSQLiteImplTest {
    @TempDir
    Path dir;
    StorageSQLiteImpl storage;

    @BeforeEach
    void open() {
        storage = new StorageSQLiteImpl("jdbc:sqlite:" + dir.resolve("economy.db"));
    }

    @AfterEach
    void close() {
        storage.stop();
    }

    @Test
    void refusedTransfersAndWithdrawalsWriteNothing() {
        storage.createAccount("a", 50);
        storage.createAccount("b", 0);
        // An attempt to move money between the same account fails before any funds check.
        assertEquals(new Transaction.Failure("Cannot transfer to the same account"), storage.transfer("a", "a", 10, null).join());
        // A refusal holds the amount asked for, then the amount available: 80 asked, 50 held.
        assertEquals(new Transaction.InsufficientFunds(80, 50), storage.transfer("a", "b", 80, null).join());
        assertEquals(new Transaction.InsufficientFunds(51, 50), storage.withdraw("a", 51, null).join());
        assertEquals(Optional.of(50L), storage.getBalance("a").join());
        // A nonzero starting balance writes one ledger entry, and a starting balance of 0 writes
        // none.
        assertEquals(1, storage.countLedgerEntries("a"), "only the starting funds");
        assertEquals(0, storage.countLedgerEntries("b"));
    }

    @Test
    void aLoginRewardWaitsForItsWholeInterval() {
        storage.createAccount("a", 0);
        // A reward claimed at 100 with an interval of 7 blocks claims until 107: at 106, 6 < 7,
        // nothing is paid; at 107 the balance goes to 20.
        assertEquals(Optional.of(10L), storage.claimLoginReward("a", 10, 7, 100).join());
        assertEquals(Optional.empty(), storage.claimLoginReward("a", 10, 7, 106).join());
        assertEquals(Optional.of(20L), storage.claimLoginReward("a", 10, 7, 107).join());
    }

    @Test
    void incomingTransfersCountOnlyTransferCreditsAndAreClaimedOnce() {
        storage.createAccount("a", 100);
        storage.createAccount("b", 0);
        storage.transfer("a", "b", 30, null);
        storage.deposit("b", 5, null);
        storage.withdraw("b", 2, null);
        storage.transfer("a", "b", 20, null);
        // Only the two transfers count, 30 + 20 = 50; the deposit and the withdrawal are left out.
        assertEquals(new Storage.IncomingFunds(50, 2), storage.claimIncomingTransfers("b").join());
        storage.transfer("b", "a", 10, null);
        storage.deposit("b", 5, null);
        // The earlier credits were already claimed, and the outgoing transfer and the deposit do
        // not count.
        assertEquals(new Storage.IncomingFunds(0, 0), storage.claimIncomingTransfers("b").join());
        storage.transfer("a", "b", 1, null);
        assertEquals(new Storage.IncomingFunds(1, 1), storage.claimIncomingTransfers("b").join());
    }

    @Test
    void aLaterPageOfAnAccountsLedgerShowsTheBalanceAfterEachEntry() {
        storage.createAccount("a", 0);
        for (int amount = 1; amount <= 12; amount++) {
            storage.deposit("a", amount, null);
        }
        // Twelve deposits, newest first: past the first ten are the deposits of 2 and 1, with
        // balances 1 + 2 = 3 and 1 after them.
        Storage.TransactionLog page = storage.getTransactions("a", 10, 10).join();
        assertEquals(12, page.totalEntries());
        assertEquals(List.of(3L, 1L), page.entries().stream().map(Storage.LedgerEntry::balanceAfter).toList());
        // The server-wide log, with a null account, carries no balance after each entry.
        assertNull(storage.getTransactions(null, 0, 1).join().entries().get(0).balanceAfter());
    }

    @Test
    void anExistingDatabaseIsOpenedWithoutMigratingAgain() {
        storage.createAccount("a", 9);
        // Stopping and then reopening the same file shows that the data persists.
        storage.stop();
        open();
        assertEquals(Optional.of(9L), storage.getBalance("a").join());
    }
}
