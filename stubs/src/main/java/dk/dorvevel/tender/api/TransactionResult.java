// Stand-in for the Tender API's TransactionResult: the outcome of a provider's money operation.
package dk.dorvevel.tender.api;

public sealed interface TransactionResult {
    record Success(long newBalance) implements TransactionResult {
    }

    record InsufficientFunds(long required, long available) implements TransactionResult {
    }

    record Failure(String reason) implements TransactionResult {
    }
}
