// Stand-in for the Tender API's EconomyProvider: an economy that Tender finds with ServiceLoader.
package dk.dorvevel.tender.api;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public interface EconomyProvider {
    String id();

    String displayName();

    int priority();

    Set<Capability> capabilities();

    CompletableFuture<TransactionResult> deposit(String accountId, long amount, String reason);

    CompletableFuture<TransactionResult> withdraw(String accountId, long amount, String reason);

    CompletableFuture<TransactionResult> transfer(String fromAccountId, String toAccountId, long amount, String reason);

    CompletableFuture<Optional<Long>> balance(String accountId);

    CompletableFuture<Optional<Boolean>> hasAccount(String accountId);
}
