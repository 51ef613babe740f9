/*
 * End-to-end checks of the mod's commands, config, storage and events, driven through one shared
 * server by typing console lines and waiting for the printed replies. run waits without ticking,
 * ticked keeps the server ticking while it waits, join waits until the new account exists, and
 * config rewrites one key in the file and ticks so the server reads it again. The server and its
 * database persist from test to test, so each test joins players under names no other test uses. A
 * test that changes a config value puts it back in a finally block, or later tests would see it.
 * Pay tokens are cut out of the printed confirm links by token.
 */
package dk.dorvevel.simpleeconomy;

import static dk.dorvevel.simpleeconomy.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;

import dk.dorvevel.simpleeconomy.config.ServerConfig;
import dk.dorvevel.tender.api.EconomyProvider;
import dk.dorvevel.tender.api.TransactionResult;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** One test a job of the mod, typed as a server owner and players type them. */
class JobsTest {

    @Test
    void modLoadsFromItsFabricModJsonAndHooksCommandsAndConfig() {
        assertNotNull(CommonClass.STORAGE, "the config's loading listener opens the storage");
        // ticked is used here because this reply comes from the server thread and only appears
        // while the server ticks.
        ticked("simpleeconomy baltop", "[Server] Top balances (page 1/");
    }

    @Test
    void configIsWrittenWithCommentsReadAgainWhenEditedAndInvalidValuesFallBack() throws IOException {
        // The freshly written file holds the default 0 along with its explaining comment line.
        assertTrue(Files.readString(CONFIG).contains(
                "# The balance a player's account is created with the first time they join the server.\nstartingBalance = 0\n"));
        join("Cora");
        try {
            // The value is written as a quoted TOML string, because config substitutes the text
            // verbatim into the key's line.
            config("currencyPrefix", "\"€\"");
            run("as Cora se balance", "[Cora] Your balance: €0");
            config("startingBalance", "7");
            assertEquals(7, ServerConfig.STARTING_BALANCE);
            // A negative starting balance is refused: the value falls back to the default 0, and
            // the file is rewritten to say so.
            config("startingBalance", "-5");
            assertEquals(0, ServerConfig.STARTING_BALANCE);
            assertTrue(Files.readString(CONFIG).contains("startingBalance = 0\n"), "the file is corrected");
            // A connection string the config rejects falls back to the default SQLite one.
            config("storageConnectionString", "\"mysql://x\"");
            assertEquals("jdbc:sqlite:simpleeconomy.db", ServerConfig.STORAGE_CONNECTION_STRING);
        } finally {
            config("currencyPrefix", "\"$\"");
            // DATABASE already carries its quotes, so it is written back unchanged.
            config("storageConnectionString", DATABASE);
        }
    }

    @Test
    void storageIsCreatedFromTheConnectionStringAndDrainedOnStopSoDataSurvivesARestart() {
        // The file exists because TestServer wrote a connection string that points into DIR.
        assertTrue(Files.exists(DIR.resolve("economy.db")));
        join("Abe");
        // This deposit is not waited on, so it survives only if stop finishes the queued storage
        // work before the restart.
        server.runLine("se admin deposit Abe 70");
        server.stop();
        // start builds a new server on the same folder and output stream, so the old database is
        // read again.
        start();
        run("se balance Abe", "[Server] Abe's balance: $70");
    }

    @Test
    void aNewPlayerGetsAnAccountWithTheStartingBalanceOnce() {
        // The starting balance is raised only for these two joins and reset in finally, so other
        // players still start at 0.
        config("startingBalance", "100");
        try {
            join("Dana");
            join("Dana");
        } finally {
            config("startingBalance", "0");
        }
        String log = ticked("se admin log Dana", "Transactions for Dana (page 1/1)");
        assertTrue(log.contains("+$100 (Starting funds) → $100"), log);
        // The first and last positions are equal only when "Starting funds" appears once, which
        // proves the second join granted nothing.
        assertEquals(log.indexOf("Starting funds"), log.lastIndexOf("Starting funds"));
        run("se balance Dana", "Dana's balance: $100");
    }

    @Test
    void aLoginRewardIsGrantedOncePerInterval() {
        // Erin joins twice within the interval, so only the first join pays the reward: the
        // balance ends at 25, not 50.
        config("loginRewardAmount", "25");
        try {
            // A plain run of "join Erin" is used instead of join, so the reward message itself can
            // be awaited.
            run("join Erin", "[Erin] You received a login reward of $25! Your balance is now $25");
            join("Erin");
        } finally {
            config("loginRewardAmount", "0");
        }
        run("se balance Erin", "Erin's balance: $25");
    }

    @Test
    void ownBalanceNeedsAPlayer() {
        join("Finn");
        run("as Finn se balance", "[Finn] Your balance: $0");
        // From the console there is no player to take the balance from.
        run("se balance", "[Server] error: A player is required to run this command here");
    }

    @Test
    void someoneElsesBalance() {
        join("Gail");
        join("Hank");
        // The lowercase "gail" still finds Gail.
        run("se balance gail", "[Server] Gail's balance: $0");
        // Ivy's profile goes to method_14508 without a join, so her name resolves but she has no
        // account, unlike Nobody below.
        server.method_3793().method_14508(new GameProfile(UUID.randomUUID(), "Ivy"));
        run("se balance Ivy", "[Server] error: Ivy does not have an account");
        // @a matches every online player, and the command accepts only one.
        run("se balance @a", "[Server] error: Please specify a single player");
        run("se balance Nobody", "[Server] error: Unknown player");
    }

    @Test
    void aPayRequestShowsAConfirmLinkOrIsRefused() {
        join("Jack");
        join("Kim");
        run("as Jack se pay Kim 5 for lunch",
                "[Jack] You are about to pay $5 to Kim. [Click here to confirm] (/simpleeconomy pay confirm ");
        run("as Jack se pay Jack 5", "[Jack] error: You cannot pay yourself");
        server.method_3793().method_14508(new GameProfile(UUID.randomUUID(), "Lou"));
        run("as Jack se pay Lou 5", "[Jack] error: Lou does not have an account");
        run("as Jack se pay @a 5", "[Jack] error: Please specify a single player to pay");
        // The amount 0 is refused while the argument is parsed, because the amount's minimum is 1.
        run("as Jack se pay Kim 0", "[Jack] error: Long must not be less than 1, found 0");
    }

    @Test
    void aConfirmedPaymentMovesTheMoneyAndTokensAreSingleUseForTheirSenderOnly() {
        join("Mia");
        join("Ned");
        run("se admin deposit Mia 100", "New balance: $100");
        String refused = "error: This payment request has expired or is no longer valid";
        // The first request is replaced by the second one from the same sender, so its token is
        // refused below.
        String voided = token(run("as Mia se pay Ned 30", "confirm "));
        String othersToken = token(run("as Mia se pay Ned 40", "confirm "));
        run("as Mia se pay confirm " + voided, "[Mia] " + refused);
        // A token works only for the player who asked for the payment, even though the money would
        // go to Ned.
        run("as Ned se pay confirm " + othersToken, "[Ned] " + refused);
        String token = token(run("as Mia se pay Ned 40", "confirm "));
        // The full command name behaves like the se alias.
        run("as Mia simpleeconomy pay confirm " + token, "[Mia] Paid $40 to Ned. Your balance is now $60");
        run("as Mia se pay confirm " + token, "[Mia] " + refused);
        run("as Mia se pay confirm unknown", "[Mia] " + refused);
        token = token(run("as Mia se pay Ned 500", "confirm "));
        // Funds are checked at confirmation, so a request larger than the balance is still issued,
        // and then refused here.
        run("as Mia se pay confirm " + token, "[Mia] error: Insufficient funds: you need $500 but only have $60");
        // Ned got only the one confirmed payment of 40.
        run("se balance Ned", "Ned's balance: $40");
    }

    @Test
    void receiversAreToldOfIncomingPaymentsEvery600Ticks() {
        join("Olga");
        join("Pete");
        join("Quin");
        run("se admin deposit Olga 100", "New balance: $100");
        run("se admin deposit Quin 1000", "New balance: $1000");
        run("as Olga se pay confirm " + token(run("as Olga se pay Quin 10", "confirm ")), "Paid");
        run("as Olga se pay confirm " + token(run("as Olga se pay Quin 15", "confirm ")), "Paid");
        // The ticks run as the action, so tick is false; the two payments, 10 + 15, are reported
        // together as $25.
        after(this::tick600, "[Quin] You received $25 from other players (2 payments).", false);
        run("as Olga se pay confirm " + token(run("as Olga se pay Pete 5", "confirm ")), "Paid");
        // A single payment is reported with singular wording.
        after(this::tick600, "[Pete] You received $5 from another player.", false);
    }

    private void tick600() {
        for (int i = 0; i < 600; i++) {
            server.tick();
        }
    }

    /**
     * Rank0 is given far more money than any other account, so it must be ranked first; the eleven
     * extra accounts make a second page.
     */
    @Test
    void theLeaderboardIsRankedAndPaged() {
        for (int i = 0; i < 11; i++) {
            join("Rank" + i);
        }
        run("se admin deposit Rank0 1000000", "New balance: $1000000");
        String page = ticked("se baltop", "Top balances (page 1/");
        assertTrue(page.contains("\n1. Rank0: $1000000\n"), page);
        assertTrue(page.contains("[Next >>] (/simpleeconomy baltop 2)"), page);
        ticked("se baltop 2", "[<< Prev] (/simpleeconomy baltop 1)");
        ticked("se baltop 99", "[Server] error: Page 99 is out of range (1-");
    }

    @Test
    void adminDeposit() {
        join("Sam");
        run("se admin deposit Sam 50", "[Server] Added $50 to Sam. New balance: $50");
        // A console adjustment is logged as made by Server, together with the balance after it.
        ticked("se admin log Sam", "+$50 (Admin adjustment by Server) → $50");
        server.method_3793().method_14508(new GameProfile(UUID.randomUUID(), "Tia"));
        // Tia resolves as a name but has no account, so the deposit fails in storage.
        run("se admin deposit Tia 5", "[Server] error: Tia — failed to add money: Account does not exist");
    }

    @Test
    void adminWithdraw() {
        join("Uma");
        run("se admin deposit Uma 30", "New balance: $30");
        run("se admin withdraw Uma 10 fine", "[Server] Deducted $10 from Uma. New balance: $20");
        // The refused withdrawal leaves the balance at 20.
        run("se admin withdraw Uma 50", "[Server] error: Uma has insufficient funds: needs $50 but only has $20");
    }

    @Test
    void theServerWideLedgerIsNewestFirst() {
        join("Vic");
        run("se admin deposit Vic 7 first", "New balance: $7");
        run("se admin deposit Vic 8 second", "New balance: $15");
        String log = ticked("se admin log", "[Server] Transactions (page 1/");
        // Each ledger line starts with a bracketed timestamp and then the player's name.
        assertTrue(log.matches("(?s).*\n\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] Vic: \\+\\$8 \\(second\\)\n.*"), log);
        assertTrue(log.indexOf("Vic: +$8 (second)") < log.indexOf("Vic: +$7 (first)"), log);
        ticked("se admin log 9999", "[Server] error: Page 9999 is out of range (1-");
    }

    @Test
    void aPlayersLedgerShowsTheBalanceAfterEachEntry() {
        join("Wes");
        ticked("se admin log Wes", "[Server] No transactions for Wes");
        run("se admin deposit Wes 5", "New balance: $5");
        run("se admin withdraw Wes 2", "New balance: $3");
        String log = ticked("se admin log Wes", "[Server] Transactions for Wes (page 1/1)");
        // The "[" after -$2 shows that another entry follows it, so the newer withdrawal comes
        // first.
        assertTrue(log.contains("] -$2 (Admin adjustment by Server) → $3\n["), log);
        assertTrue(log.contains("] +$5 (Admin adjustment by Server) → $5\n"), log);
    }

    @Test
    void playersAreRefusedAdminCommandsAndOthersBalances() {
        join("Xia");
        // A player without permission is told every one of these is unknown, as the dispatcher
        // skips any node whose requirement the source fails.
        for (String command : new String[] {"se admin deposit Xia 5", "se admin withdraw Xia 5", "se admin log",
                "se admin log Xia", "se balance Xia"}) {
            run("as Xia " + command, "[Xia] error: Unknown or incomplete command");
        }
    }

    @Test
    void tenderFindsTheProviderAndItWorksOnTheSameStorage() {
        join("Yan");
        join("Zoe");
        // The provider is found through ServiceLoader, the same way an outside plugin using the
        // Tender API would find it.
        EconomyProvider provider = ServiceLoader.load(EconomyProvider.class).findFirst().orElseThrow();
        assertEquals(new TransactionResult.Success(40), provider.deposit(id("Yan"), 40, "tender").join());
        // InsufficientFunds holds the amount needed, then the amount available: 100 needed, 40
        // held.
        assertEquals(new TransactionResult.InsufficientFunds(100, 40), provider.withdraw(id("Yan"), 100, null).join());
        // A transfer reports the sender's balance after it: 40 - 10 = 30.
        assertEquals(new TransactionResult.Success(30), provider.transfer(id("Yan"), id("Zoe"), 10, null).join());
        assertEquals(Optional.of(10L), provider.balance(id("Zoe")).join());
        assertEquals(Optional.of(true), provider.hasAccount(id("Zoe")).join());
        // An unknown id gives an empty result, not false.
        assertEquals(Optional.empty(), provider.hasAccount("nobody").join());
        run("se balance Yan", "Yan's balance: $30");
    }
}
