/*
 * Builds the economy's chat command tree and runs the actions behind it: balance lookups,
 * player-to-player payments, a balance leaderboard, and admin deposit, withdraw and ledger views.
 * Each executor reads its arguments and calls CommonClass.STORAGE, which returns a
 * CompletableFuture. The reply is sent from that future's completion callback, so the command's
 * own result only means the request was queued. The leaderboard and the server-wide ledger turn
 * account IDs into names and then hop back onto the server with server.execute before replying,
 * and both reuse one paging formula and one clickable footer. Payments take two steps: requestPay
 * stores a PendingPayment in the shared static PENDING map under a random token and offers a
 * clickable confirm command, and confirmPay removes that token before it calls transfer.
 */
package dk.dorvevel.simpleeconomy.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dk.dorvevel.simpleeconomy.CommonClass;
import dk.dorvevel.simpleeconomy.economy.Storage;
import dk.dorvevel.simpleeconomy.economy.Transaction;
import dk.dorvevel.simpleeconomy.permissions.EconomyPermission;
import dk.dorvevel.simpleeconomy.platform.Services;
import dk.dorvevel.simpleeconomy.util.Texts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2191;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2631;
import net.minecraft.class_3222;
import net.minecraft.class_3312;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the {@code /simpleeconomy} command tree and executes the actions behind
 * it. Storage work is asynchronous, so results are reported from completion
 * callbacks.
 */
public class CommandHandler {

    /** How long a {@code /se pay} confirmation link stays valid. */
    private static final long PAYMENT_TIMEOUT_MS = 60_000L;

    /** Entries shown per page of the {@code /se baltop} leaderboard. */
    private static final int BALTOP_PAGE_SIZE = 10;

    /** Entries shown per page of the {@code /se admin log} ledger views. */
    private static final int LOG_PAGE_SIZE = 10;

    /** Outstanding {@code /se pay} requests keyed by their confirmation token. */
    private static final Map<String, PendingPayment> PENDING = new ConcurrentHashMap<>();

    /**
     * Registers the full command tree, the {@code /se} shorthand and the
     * {@code /simpleeco} alias.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // dispatcher.register returns the built root node, and keeping it lets the two aliases
        // redirect into the same subtree, so each subcommand and its permission check is defined
        // only once.
        LiteralCommandNode<class_2168> root = dispatcher.register(
                class_2170.method_9247("simpleeconomy")
                        .then(balance())
                        .then(pay())
                        .then(baltop())
                        .then(admin())
        );
        // A redirect hands parsing over to root's children, so /se pay confirm <token> reaches the
        // same executor as the full /simpleeconomy form.
        dispatcher.register(class_2170.method_9247("se").redirect(root));
        dispatcher.register(class_2170.method_9247("simpleeco").redirect(root));
    }

    /** Builds a requirement predicate for an {@link EconomyPermission}. */
    private static Predicate<class_2168> perm(EconomyPermission permission) {
        // The predicate comes from the implementation behind Services.PERMISSION, so how a
        // permission is decided depends on that service, not on this class.
        return Services.PERMISSION.getCommandPermissionPredicate(permission);
    }

    private static LiteralArgumentBuilder<class_2168> balance() {
        // The bare form reports the caller's own account. The player argument has its own stricter
        // requirement, so a source holding only BALANCE can run the bare form but not the
        // other-player form.
        return class_2170.<class_2168>method_9247("balance")
                .requires(perm(EconomyPermission.BALANCE))
                .executes(ctx -> {
                    class_3222 player = ctx.getSource().method_9207();
                    balance(ctx.getSource(), player.method_5845(), player.method_5477().getString(), true);
                    // Returns 1 at once because the balance arrives later in the storage callback,
                    // so this result says nothing about whether the lookup succeeded.
                    return 1;
                })
                .then(class_2170.method_9244("player", class_2191.method_9329())
                        .requires(perm(EconomyPermission.BALANCE_OTHERS))
                        .executes(ctx -> withSingleProfile(ctx, (source, accountId, name) ->
                                balance(source, accountId, name, false))));
    }

    private static LiteralArgumentBuilder<class_2168> pay() {
        // Two branches hang off pay: confirm <token> finishes a request, while <player> <amount>
        // [reason] starts one. The amount argument has a minimum of 1, so zero and negative
        // amounts are rejected while parsing.
        return class_2170.<class_2168>method_9247("pay")
                .requires(perm(EconomyPermission.PAY))
                // Clickable confirmation: the message holds a one-time link,
                // and the token embedded in it is checked by confirmPay.
                .then(class_2170.method_9247("confirm")
                        .then(class_2170.method_9244("token", StringArgumentType.word())
                                .executes(ctx -> confirmPay(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "token")))))
                .then(class_2170.method_9244("player", class_2191.method_9329())
                        .then(class_2170.method_9244("amount", LongArgumentType.longArg(1))
                                .executes(ctx -> requestPay(ctx.getSource(),
                                        class_2191.method_9330(ctx, "player"),
                                        LongArgumentType.getLong(ctx, "amount"), null))
                                .then(class_2170.method_9244("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> requestPay(ctx.getSource(),
                                                class_2191.method_9330(ctx, "player"),
                                                LongArgumentType.getLong(ctx, "amount"),
                                                StringArgumentType.getString(ctx, "reason"))))));
    }

    private static LiteralArgumentBuilder<class_2168> baltop() {
        // page defaults to 1 and the argument type keeps it at 1 or more, so the offset computed
        // from it is never negative.
        return class_2170.<class_2168>method_9247("baltop")
                .requires(perm(EconomyPermission.BALTOP))
                .executes(ctx -> baltop(ctx.getSource(), 1))
                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                        .executes(ctx -> baltop(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "page"))));
    }

    private static LiteralArgumentBuilder<class_2168> admin() {
        // The admin literal has no requirement of its own. Each child checks its own permission,
        // so a source may be able to run only some of the admin subcommands.
        return class_2170.<class_2168>method_9247("admin")
                .then(class_2170.<class_2168>method_9247("deposit")
                        .requires(perm(EconomyPermission.ADMIN_DEPOSIT))
                        .then(adminAmountArgument(CommandHandler::adminDeposit)))
                .then(class_2170.<class_2168>method_9247("withdraw")
                        .requires(perm(EconomyPermission.ADMIN_WITHDRAW))
                        .then(adminAmountArgument(CommandHandler::adminWithdraw)))
                .then(class_2170.<class_2168>method_9247("log")
                        .requires(perm(EconomyPermission.ADMIN_LOG))
                        // No player given: show the server-wide transaction ledger.
                        .executes(ctx -> transactionLog(ctx.getSource(), null, null, 1))
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                .executes(ctx -> transactionLog(ctx.getSource(), null, null,
                                        IntegerArgumentType.getInteger(ctx, "page"))))
                        // Player given: show that player's transactions only.
                        .then(class_2170.method_9244("player", class_2191.method_9329())
                                .executes(ctx -> logForProfile(ctx, 1))
                                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                        .executes(ctx -> logForProfile(ctx,
                                                IntegerArgumentType.getInteger(ctx, "page"))))));
    }

    /** Shared {@code <player> <amount> [reason]} branch of the admin subcommands. */
    private static RequiredArgumentBuilder<class_2168, ?> adminAmountArgument(AdminAction action) {
        // Deposit and withdraw both use this builder and differ only in the AdminAction. reason is
        // a greedy string, so it takes the rest of the input, spaces included.
        return class_2170.method_9244("player", class_2191.method_9329())
                .then(class_2170.method_9244("amount", LongArgumentType.longArg(1))
                        .executes(ctx -> {
                            // Each executor reads its own arguments. This branch passes a null
                            // reason, and the action replaces it with a default note.
                            long amount = LongArgumentType.getLong(ctx, "amount");
                            return withSingleProfile(ctx,
                                    (source, accountId, name) -> action.run(source, accountId, name, amount, null));
                        })
                        .then(class_2170.method_9244("reason", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    long amount = LongArgumentType.getLong(ctx, "amount");
                                    String reason = StringArgumentType.getString(ctx, "reason");
                                    return withSingleProfile(ctx,
                                            (source, accountId, name) -> action.run(source, accountId, name, amount, reason));
                                })));
    }

    /**
     * Resolves the {@code player} argument that must match exactly one profile.
     */
    private static int withSingleProfile(CommandContext<class_2168> ctx, ProfileAction action)
            throws CommandSyntaxException {
        // A selector can match several profiles and a name can match none. Any count other than
        // exactly one gives an error reply and result 0, and the action is not called.
        Collection<GameProfile> profiles = class_2191.method_9330(ctx, "player");
        if (profiles.size() != 1) {
            ctx.getSource().method_9213(class_2561.method_43470("Please specify a single player"));
            return 0;
        }
        GameProfile profile = profiles.iterator().next();
        // nameOf falls back to the UUID string, so the action gets a display name even for a
        // profile without a name.
        action.run(ctx.getSource(), profile.getId().toString(), nameOf(profile));
        return 1;
    }

    /**
     * Reports the balance only. Nothing is returned because the callers fix the command result
     * before the lookup finishes.
     */
    private static void balance(class_2168 source, String accountId, String displayName, boolean self) {
        // getBalance completes with an Optional: empty means there is no account, which is
        // different from a zero balance, and a zero balance is shown as an amount.
        CommonClass.STORAGE.getBalance(accountId).whenComplete((balance, ex) -> {
            if (ex != null) {
                source.method_9213(class_2561.method_43470("Failed to look up balance: " + ex.getMessage()));
                return;
            }
            if (balance.isEmpty()) {
                // self is true only for the bare /se balance form, and it picks second-person
                // wording instead of naming the account's owner.
                source.method_9213(self
                        ? class_2561.method_43470("You do not have an account yet")
                        : Texts.player(displayName).method_10852(class_2561.method_43470(" does not have an account")));
                return;
            }
            long value = balance.get();
            // The text is passed as a supplier, so it is built only when the feedback is actually
            // sent.
            source.method_9226(() -> self
                    ? Texts.label("Your balance: ").method_10852(Texts.money(value))
                    : Texts.player(displayName).method_10852(Texts.label("'s balance: "))
                            .method_10852(Texts.money(value)), false);
        });
    }

    /** Handles {@code /se baltop [page]}, resolving usernames on the server thread. */
    private static int baltop(class_2168 source, int page) {
        MinecraftServer server = source.method_9211();
        // page is at least 1, so the offset starts at 0. Page 3 with a page size of 10 gives
        // offset 20, which covers ranks 21 to 30.
        int offset = (page - 1) * BALTOP_PAGE_SIZE;
        // The callback may run off the server thread, so the work is handed to server.execute. The
        // name lookups then finish on other threads, which is why sendBaltop is scheduled with a
        // second server.execute.
        CommonClass.STORAGE.getTopBalances(offset, BALTOP_PAGE_SIZE).whenComplete((result, ex) -> {
            if (ex != null) {
                source.method_9213(class_2561.method_43470("Failed to fetch balances: " + ex.getMessage()));
                return;
            }
            // Name resolution and the reply run on the server thread.
            server.execute(() -> resolveNames(server,
                    result.entries().stream()
                            .map(Storage.BalanceEntry::accountId)
                            .toList())
                    .thenAccept(names -> server.execute(() -> sendBaltop(source, result, page, names))));
        });
        // 1 means the request was queued. The leaderboard, or a storage error, is sent later from
        // the callback.
        return 1;
    }

    /**
     * Resolves a batch of account IDs to display names concurrently. Entries
     * that cannot be resolved keep their (raw) account-id string.
     */
    private static CompletableFuture<List<String>> resolveNames(MinecraftServer server, List<String> accountIds) {
        // Each ID gets its own future so the lookups run at the same time. The list keeps the
        // input order, so the names line up index by index with the storage entries.
        List<CompletableFuture<String>> futures = new ArrayList<>(accountIds.size());
        for (String accountId : accountIds) {
            futures.add(resolveName(server, accountId));
        }
        // allOf completes once every lookup is done, so join no longer blocks. resolveName turns
        // lookup failures into the raw ID, so these joins do not throw for a failed lookup.
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> futures.stream().map(CompletableFuture::join).toList());
    }

    private static CompletableFuture<String> resolveName(MinecraftServer server, String accountId) {
        UUID uuid;
        try {
            // An ID that is not a UUID string cannot be looked up, so it is returned unchanged as
            // its own display name.
            uuid = UUID.fromString(accountId);
        } catch (IllegalArgumentException e) {
            return CompletableFuture.completedFuture(accountId);
        }
        // Cheap in-memory lookup first.
        class_3312 cache = server.method_3793();
        // The user cache may be missing, and then this step is skipped. Any miss falls through to
        // method_59539, where an empty result and a failure both end up as the raw accountId.
        if (cache != null) {
            Optional<GameProfile> cached = cache.method_14512(uuid);
            // A cached profile without a name counts as a miss, so the slower lookup below can
            // still find the name.
            if (cached.isPresent() && cached.get().getName() != null) {
                return CompletableFuture.completedFuture(cached.get().getName());
            }
        }
        // Cache miss: fall back to an asynchronous profile lookup.
        return class_2631.method_59539(uuid)
                .thenApply(profile -> profile.map(GameProfile::getName).orElse(accountId))
                .exceptionally(ex -> accountId);
    }

    /**
     * Runs on the server thread once the names are resolved. result, page and names must all
     * describe the same slice.
     */
    private static void sendBaltop(class_2168 source, Storage.TopBalances result, int page, List<String> names) {
        long total = result.totalAccounts();
        // Ceiling division with a floor of 1. For 25 accounts, (25 + 9) / 10 = 3 pages, and 0
        // accounts still count as one page, so the header never reads page 1/0.
        int totalPages = total == 0 ? 1 : (int) ((total + BALTOP_PAGE_SIZE - 1) / BALTOP_PAGE_SIZE);
        // An empty slice means either there are no accounts at all or the page is past the end,
        // and total tells the two apart. Asking for page 5 when there are 3 pages reports out of
        // range (1-3).
        if (result.entries().isEmpty()) {
            if (total == 0) {
                source.method_9226(() -> Texts.label("No accounts yet"), false);
            } else {
                source.method_9213(class_2561.method_43470(
                        "Page " + page + " is out of range (1-" + totalPages + ")"));
            }
            return;
        }
        // Recomputed from page because only page is passed in. It matches the offset used for the
        // query, so ranks continue across pages.
        int offset = (page - 1) * BALTOP_PAGE_SIZE;
        class_5250 message = class_2561.method_43473()
                .method_10852(Texts.header("Top balances (page " + page + "/" + totalPages + ")"));
        for (int i = 0; i < result.entries().size(); i++) {
            Storage.BalanceEntry entry = result.entries().get(i);
            // Rank counts across the whole leaderboard, not per page: entry 0 on page 2 is rank
            // 11.
            int rank = offset + i + 1;
            // names.get(i) relies on resolveNames keeping the same order and size as
            // result.entries().
            message.method_10852(Texts.label("\n" + rank + ". "))
                    .method_10852(Texts.player(names.get(i)))
                    .method_10852(Texts.label(": ")).method_10852(Texts.money(entry.balance()));
        }
        // The prefix ends in a space, so appending the page number gives a command that can be
        // run.
        appendPaginationFooter(message, "/simpleeconomy baltop ", page, totalPages);
        source.method_9226(() -> message, false);
    }

    /**
     * Appends a clickable {@code [<< Prev]   [Next >>]} page navigator to a paged
     * response. Nothing is added when the response fits on a single page; a
     * side collapses away when there is no further page in that direction.
     *
     * @param commandPrefix the command up to and including the trailing space,
     *                      e.g. {@code "/simpleeconomy baltop "}; the target
     *                      page number is appended to it on click.
     */
    private static void appendPaginationFooter(class_5250 message, String commandPrefix,
                                               int page, int totalPages) {
        // Page 1 of 3 shows only Next, page 2 shows both buttons, and page 3 shows only Prev. With
        // a single page both flags are false and nothing is added.
        boolean hasPrev = page > 1;
        boolean hasNext = page < totalPages;
        if (!hasPrev && !hasNext) {
            return;
        }
        // The footer starts with a newline, so it sits on its own line below the last entry.
        class_5250 footer = class_2561.method_43470("\n");
        if (hasPrev) {
            footer.method_10852(navButton("<< Prev", commandPrefix, page - 1));
        }
        // The gap goes between the two buttons only when both are present, so a lone button has no
        // trailing spaces.
        if (hasPrev && hasNext) {
            footer.method_10852(class_2561.method_43470("   "));
        }
        if (hasNext) {
            footer.method_10852(navButton("Next >>", commandPrefix, page + 1));
        }
        message.method_10852(footer);
    }

    private static class_2561 navButton(String label, String commandPrefix, int targetPage) {
        // Clicking runs commandPrefix followed by the target page, and hovering shows which page
        // that is. The clicked command passes through the dispatcher again, so its requirements
        // are checked again too.
        return class_2561.method_43470("[" + label + "]")
                .method_27694(style -> style
                        .method_10977(class_124.field_1075)
                        .method_10958(new class_2558(class_2558.class_2559.field_11750,
                                commandPrefix + targetPage))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                class_2561.method_43470("Go to page " + targetPage))));
    }

    /** Handles {@code /se admin log <player> [page]}. */
    private static int logForProfile(CommandContext<class_2168> ctx, int page) throws CommandSyntaxException {
        // withSingleProfile rejects a selector that matches several players before any query is
        // made. The resolved name becomes subjectName for the header and the footer links.
        return withSingleProfile(ctx, (source, accountId, name) -> transactionLog(source, accountId, name, page));
    }

    /**
     * Shows the transaction ledger, either server-wide ({@code accountId} and
     * {@code subjectName} are {@code null}) or for a single account.
     */
    private static int transactionLog(class_2168 source, @Nullable String accountId,
                                      @Nullable String subjectName, int page) {
        MinecraftServer server = source.method_9211();
        // Same offset arithmetic as the leaderboard, but with LOG_PAGE_SIZE. A null accountId asks
        // storage for the server-wide ledger.
        int offset = (page - 1) * LOG_PAGE_SIZE;
        // As in baltop, the callback may run off the server thread, so the reply is scheduled back
        // onto it, and a second time after the name lookups.
        CommonClass.STORAGE.getTransactions(accountId, offset, LOG_PAGE_SIZE).whenComplete((result, ex) -> {
            if (ex != null) {
                source.method_9213(class_2561.method_43470("Failed to fetch transactions: " + ex.getMessage()));
                return;
            }
            // Name resolution and the reply run on the server thread.
            server.execute(() -> {
                // Only the server-wide view needs a name on each line, because its entries belong
                // to different accounts. The per-player view already names its subject in the
                // header and passes null names.
                if (accountId == null) {
                    resolveNames(server,
                            result.entries().stream()
                                    .map(Storage.LedgerEntry::accountId)
                                    .toList())
                            .thenAccept(names -> server.execute(
                                    () -> sendTransactionLog(source, subjectName, result, page, names)));
                } else {
                    sendTransactionLog(source, subjectName, result, page, null);
                }
            });
        });
        return 1;
    }

    /**
     * @param names resolved account names aligned with {@code result.entries()},
     *              or {@code null} for a single-account view where the name is in
     *              the header.
     */
    private static void sendTransactionLog(class_2168 source, @Nullable String subjectName,
                                           Storage.TransactionLog result, int page,
                                           @Nullable List<String> names) {
        long total = result.totalEntries();
        // Same ceiling division with a floor of 1 as the leaderboard: 11 entries give 2 pages, and
        // 0 entries give 1.
        int totalPages = total == 0 ? 1 : (int) ((total + LOG_PAGE_SIZE - 1) / LOG_PAGE_SIZE);
        // An empty page means either nothing is recorded in this scope or the page is past the
        // end, and the total decides which message is shown.
        if (result.entries().isEmpty()) {
            if (total == 0) {
                source.method_9226(() -> subjectName == null
                        ? Texts.label("No transactions recorded")
                        : Texts.label("No transactions for ").method_10852(Texts.player(subjectName)), false);
            } else {
                source.method_9213(class_2561.method_43470(
                        "Page " + page + " is out of range (1-" + totalPages + ")"));
            }
            return;
        }
        class_5250 message = class_2561.method_43473()
                .method_10852(subjectName == null
                        ? Texts.header("Transactions (page " + page + "/" + totalPages + ")")
                        : Texts.header("Transactions for " + subjectName + " (page " + page + "/" + totalPages + ")"));
        List<Storage.LedgerEntry> entries = result.entries();
        for (int i = 0; i < entries.size(); i++) {
            Storage.LedgerEntry entry = entries.get(i);
            // Each line starts with the timestamp exactly as storage returns it, in brackets.
            class_5250 line = Texts.label("\n[" + entry.timestamp() + "] ");
            // names is non-null only in the server-wide view, where the account's name is printed
            // before the amount.
            if (names != null) {
                line.method_10852(Texts.player(names.get(i))).method_10852(Texts.label(": "));
            }
            line.method_10852(Texts.delta(entry.amount()));
            // Null or blank reasons are left out instead of printing empty parentheses.
            if (entry.reason() != null && !entry.reason().isBlank()) {
                line.method_10852(Texts.label(" (" + entry.reason() + ")"));
            }
            // balanceAfter can be null, and then the line shows only the change.
            if (entry.balanceAfter() != null) {
                line.method_10852(Texts.label(" → "))
                        .method_10852(Texts.money(entry.balanceAfter()));
            }
            message.method_10852(line);
        }
        // Page navigation keeps the same scope (server-wide or per player) as the command.
        String commandPrefix = subjectName == null
                ? "/simpleeconomy admin log "
                : "/simpleeconomy admin log " + subjectName + " ";
        // In the per-player view the name goes into the command, so a clicked page link resolves
        // that player again through the player argument.
        appendPaginationFooter(message, commandPrefix, page, totalPages);
        source.method_9226(() -> message, false);
    }

    /**
     * Validates the target and records a pending request. No money moves until confirmPay runs.
     */
    private static int requestPay(class_2168 source, Collection<GameProfile> profiles, long amount,
                                  @Nullable String reason) throws CommandSyntaxException {
        // Resolved before any other check, so if it throws, no message is sent and no request is
        // created.
        class_3222 sender = source.method_9207();
        // As in withSingleProfile, any count other than exactly one matched profile is refused
        // with result 0.
        if (profiles.size() != 1) {
            source.method_9213(class_2561.method_43470("Please specify a single player to pay"));
            return 0;
        }
        GameProfile target = profiles.iterator().next();
        String targetId = target.getId().toString();
        String targetName = nameOf(target);
        // The check compares account IDs, so it also catches the caller when they are named
        // through a selector such as @s.
        if (targetId.equals(sender.method_5845())) {
            source.method_9213(class_2561.method_43470("You cannot pay yourself"));
            return 0;
        }
        // When no reason is given, a default note naming the sender is fixed now, at request time,
        // and is used when the transfer runs.
        String storedReason = reason != null ? reason : "Payment from " + sender.method_5477().getString();

        // Verify up front that the recipient has an account.
        CommonClass.STORAGE.getBalance(targetId).whenComplete((targetBalance, ex) -> {
            // The recipient check runs before any token exists, so a missing account or a failed
            // lookup never leaves a pending request behind.
            if (ex != null) {
                source.method_9213(class_2561.method_43470("Payment failed: " + ex.getMessage()));
                return;
            }
            if (targetBalance.isEmpty()) {
                source.method_9213(Texts.player(targetName)
                        .method_10852(class_2561.method_43470(" does not have an account")));
                return;
            }
            // Drop this sender's superseded request plus anything expired.
            long now = System.currentTimeMillis();
            // Before adding the new request, the sender's earlier request and every expired
            // request are dropped. A new pay therefore replaces an older unconfirmed one, and
            // abandoned requests do not pile up in the map.
            PENDING.values().removeIf(p -> p.senderId().equals(sender.method_5845()) || now >= p.expiresAt());
            // The token is a random UUID string. Its letters, digits and hyphens are accepted by
            // StringArgumentType.word, so the confirm command can parse it.
            String token = UUID.randomUUID().toString();
            // expiresAt is an absolute wall-clock time. With PAYMENT_TIMEOUT_MS at 60000, a
            // request made at now = 1000 lapses once the clock reaches 61000.
            PENDING.put(token, new PendingPayment(
                    sender.method_5845(), targetId, targetName, amount, storedReason, now + PAYMENT_TIMEOUT_MS));

            // Clicking the link runs the confirm command with the token. The hover text repeats
            // the amount and recipient as one plain string, built with Texts.currency.
            class_2561 message = Texts.label("You are about to pay ")
                    .method_10852(Texts.money(amount))
                    .method_10852(Texts.label(" to "))
                    .method_10852(Texts.player(targetName))
                    .method_10852(Texts.label(". "))
                    .method_10852(class_2561.method_43470("[Click here to confirm]")
                            .method_27694(style -> style
                                    .method_10977(class_124.field_1060)
                                    .method_10982(true)
                                    .method_10958(new class_2558(class_2558.class_2559.field_11750,
                                            "/simpleeconomy pay confirm " + token))
                                    .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                            class_2561.method_43470(
                                                    "Confirm paying " + Texts.currency(amount)
                                                            + " to " + targetName)))));
            source.method_9226(() -> message, false);
        });
        return 1;
    }

    /**
     * Completes a request made by requestPay, using the values stored then rather than anything
     * typed now.
     */
    private static int confirmPay(class_2168 source, String token) throws CommandSyntaxException {
        // Only a player can confirm, and the token has to belong to that same player.
        class_3222 sender = source.method_9207();
        // Reject the click before charging anything.
        PendingPayment pending = PENDING.remove(token);
        // The token is removed before it is checked, so it works at most once even if the link is
        // clicked twice quickly. Expiry is checked at click time, so a request that outlived its
        // timeout but was never cleaned up is still refused.
        if (pending == null
                || !pending.senderId().equals(sender.method_5845())
                || System.currentTimeMillis() >= pending.expiresAt()) {
            source.method_9213(class_2561.method_43470("This payment request has expired or is no longer valid"));
            return 0;
        }

        long amount = pending.amount();
        String targetName = pending.targetName();
        // The transfer uses the amount and recipient stored when the request was made. The
        // sender's balance may have changed since then, and the InsufficientFunds case reports
        // that.
        CommonClass.STORAGE.transfer(pending.senderId(), pending.targetAccountId(), amount, pending.reason())
                .whenComplete((result, ex) -> {
                    if (ex != null) {
                        source.method_9213(class_2561.method_43470("Payment failed: " + ex.getMessage()));
                        return;
                    }
                    // The switch has no default, so it compiles only because these three cases
                    // cover every Transaction result. A new result type would have to be added
                    // here.
                    switch (result) {
                        case Transaction.Success success -> source.method_9226(() ->
                                Texts.label("Paid ").method_10852(Texts.money(amount))
                                        .method_10852(Texts.label(" to "))
                                        .method_10852(Texts.player(targetName))
                                        .method_10852(Texts.label(". Your balance is now "))
                                        .method_10852(Texts.money(success.newBalance())), false);
                        // required and available come from the storage result, not from amount, so
                        // the message shows the figures storage actually checked.
                        case Transaction.InsufficientFunds funds ->
                                source.method_9213(Texts.label("Insufficient funds: you need ")
                                        .method_10852(Texts.money(funds.required()))
                                        .method_10852(Texts.label(" but only have "))
                                        .method_10852(Texts.money(funds.available())));
                        case Transaction.Failure failure ->
                                source.method_9213(class_2561.method_43470("Payment failed: " + failure.reason()));
                    }
                });
        return 1;
    }

    private static void adminDeposit(class_2168 source, String accountId, String displayName,
                                     long amount, @Nullable String reason) {
        // Without a typed reason, the stored note records the name of whoever ran the command.
        String storedReason = reason != null ? reason : "Admin adjustment by " + source.method_9214();
        CommonClass.STORAGE.deposit(accountId, amount, storedReason).whenComplete((result, ex) -> {
            if (ex != null) {
                source.method_9213(class_2561.method_43470("Failed to add money: " + ex.getMessage()));
                return;
            }
            switch (result) {
                // Admin success replies pass true here, while the player-facing replies in this
                // class pass false.
                case Transaction.Success success -> source.method_9226(() ->
                        Texts.label("Added ").method_10852(Texts.money(amount))
                                .method_10852(Texts.label(" to "))
                                .method_10852(Texts.player(displayName))
                                .method_10852(Texts.label(". New balance: "))
                                .method_10852(Texts.money(success.newBalance())), true);
                case Transaction.Failure failure ->
                        source.method_9213(Texts.player(displayName)
                                .method_10852(class_2561.method_43470(" — failed to add money: " + failure.reason())));
                // This case is kept so the switch covers every result type, and it only reports a
                // generic failure.
                case Transaction.InsufficientFunds ignored ->
                        source.method_9213(Texts.player(displayName)
                                .method_10852(class_2561.method_43470(" — failed to add money")));
            }
        });
    }

    private static void adminWithdraw(class_2168 source, String accountId, String displayName,
                                      long amount, @Nullable String reason) {
        // Same default-note rule as adminDeposit.
        String storedReason = reason != null ? reason : "Admin adjustment by " + source.method_9214();
        CommonClass.STORAGE.withdraw(accountId, amount, storedReason).whenComplete((result, ex) -> {
            if (ex != null) {
                source.method_9213(class_2561.method_43470("Failed to deduct money: " + ex.getMessage()));
                return;
            }
            switch (result) {
                case Transaction.Success success -> source.method_9226(() ->
                        Texts.label("Deducted ").method_10852(Texts.money(amount))
                                .method_10852(Texts.label(" from "))
                                .method_10852(Texts.player(displayName))
                                .method_10852(Texts.label(". New balance: "))
                                .method_10852(Texts.money(success.newBalance())), true);
                // Unlike deposit, a withdrawal can be refused for lack of funds, and the reply
                // quotes the needed and available figures from storage.
                case Transaction.InsufficientFunds funds ->
                        source.method_9213(Texts.player(displayName)
                                .method_10852(Texts.label(" has insufficient funds: needs "))
                                .method_10852(Texts.money(funds.required()))
                                .method_10852(Texts.label(" but only has "))
                                .method_10852(Texts.money(funds.available())));
                case Transaction.Failure failure ->
                        source.method_9213(Texts.player(displayName)
                                .method_10852(class_2561.method_43470(" — failed to deduct money: " + failure.reason())));
            }
        });
    }

    private static String nameOf(GameProfile profile) {
        // A profile from the argument may have no name, and then its UUID string is used as the
        // display name, just as resolveName falls back to the raw ID.
        return profile.getName() != null ? profile.getName() : profile.getId().toString();
    }

    /** An outstanding {@code /se pay} request awaiting confirmation. */
    private record PendingPayment(String senderId, String targetAccountId, String targetName,
                                  long amount, String reason, long expiresAt) {
    }

    /** Callback for commands that operate on a single resolved player profile. */
    @FunctionalInterface
    private interface ProfileAction {
        /**
         * accountId is the profile UUID as a string, and name is filled in by nameOf, both as
         * withSingleProfile supplies them.
         */
        void run(class_2168 source, String accountId, String name);
    }

    /** Callback for the admin deposit/withdraw commands. */
    @FunctionalInterface
    private interface AdminAction {
        /**
         * reason is null when none was typed, and each implementation swaps in its own default
         * note.
         */
        void run(class_2168 source, String accountId, String name, long amount, @Nullable String reason);
    }
}
