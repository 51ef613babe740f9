/*
 * Connects the mod's shared storage to the Tender economy API. Each money operation goes to
 * CommonClass.STORAGE and stays asynchronous. Its Transaction outcome is converted into Tender's
 * TransactionResult by toTransactionResult. Balance lookups pass straight through, and account
 * existence is worked out from a balance lookup. The class holds no state of its own; every
 * account and balance lives in the shared storage.
 */
package dk.dorvevel.simpleeconomy.economy.tender;

import dk.dorvevel.simpleeconomy.CommonClass;
import dk.dorvevel.simpleeconomy.economy.Transaction;
import dk.dorvevel.tender.api.Capability;
import dk.dorvevel.tender.api.EconomyProvider;
import dk.dorvevel.tender.api.TransactionResult;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tender economy provider backed by {@link CommonClass#STORAGE}.
 */
public class SimpleEconomyProvider implements EconomyProvider {

    @Override
    public String id() {
        return "simple-economy";
    }

    @Override
    public String displayName() {
        return "Simply Economy";
    }

    @Override
    public int priority() {
        return 0;
    }

    @Override
    public Set<Capability> capabilities() {
        // Set.of returns an immutable set, so callers cannot add or remove advertised
        // capabilities.
        return Set.of(Capability.OFFLINE_DEPOSIT, Capability.OFFLINE_WITHDRAW);
    }

    @Override
    public CompletableFuture<TransactionResult> deposit(@NotNull String accountId, long amount, @Nullable String reason) {
        // thenApply converts only on normal completion; if the storage future fails, the exception
        // reaches the caller unchanged and no TransactionResult is built.
        return CommonClass.STORAGE.deposit(accountId, amount, reason)
                .thenApply(SimpleEconomyProvider::toTransactionResult);
    }

    @Override
    public CompletableFuture<TransactionResult> withdraw(@NotNull String accountId, long amount, @Nullable String reason) {
        return CommonClass.STORAGE.withdraw(accountId, amount, reason)
                .thenApply(SimpleEconomyProvider::toTransactionResult);
    }

    @Override
    public CompletableFuture<TransactionResult> transfer(
            @NotNull String fromAccountId, @NotNull String toAccountId, long amount, @Nullable String reason) {
        return CommonClass.STORAGE.transfer(fromAccountId, toAccountId, amount, reason)
                .thenApply(SimpleEconomyProvider::toTransactionResult);
    }

    @Override
    public CompletableFuture<Optional<Long>> balance(String accountId) {
        return CommonClass.STORAGE.getBalance(accountId);
    }

    @Override
    public CompletableFuture<Optional<Boolean>> hasAccount(String accountId) {
        // An account counts as existing when storage returns a balance, so this reports true or
        // nothing, and never Optional.of(false).
        return CommonClass.STORAGE.getBalance(accountId).thenApply(balance -> {
            if (balance.isPresent()) {
                return Optional.of(true);
            }else {
                return Optional.empty();
            }
        });
    }

    public static TransactionResult toTransactionResult(Transaction transaction) {
        // The switch has no default, so the compiler requires these patterns to cover every
        // permitted Transaction type. For example, Success(150) becomes
        // TransactionResult.Success(150).
        return switch (transaction) {
            case Transaction.Success(long newBalance) -> new TransactionResult.Success(newBalance);
            case Transaction.InsufficientFunds(long required, long available) ->
                    new TransactionResult.InsufficientFunds(required, available);
            case Transaction.Failure(String reason) -> new TransactionResult.Failure(reason);
        };
    }

}
