/*
 * Outcome of a balance change: new balance, required versus available when short, or a failure
 * message.
 */
package dk.dorvevel.simpleeconomy.economy;

public sealed interface Transaction {
    record Success(long newBalance) implements Transaction {
    }

    record InsufficientFunds(long required, long available) implements Transaction {
    }

    record Failure(String reason) implements Transaction {
    }
}
