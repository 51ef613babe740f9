package dk.dorvevel.simpleeconomy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;

import net.minecraft.server.MinecraftServer;

/**
 * The stand-in server with the mod loaded from its fabric.mod.json, started once per test run (the
 * mod's events are static) in a temporary folder, its database in that folder too.
 */
final class TestServer {
    static final Path DIR;
    static final Path CONFIG;
    static final String DATABASE;
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static MinecraftServer server;

    static {
        try {
            DIR = Files.createTempDirectory("simpleeconomy");
            CONFIG = DIR.resolve("world/serverconfig/simpleeconomy-server.toml");
            DATABASE = "\"jdbc:sqlite:" + DIR.resolve("economy.db") + "\"";
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, "storageConnectionString = " + DATABASE + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        start();
    }

    static void start() {
        server = new MinecraftServer(DIR, new PrintStream(OUT, true, StandardCharsets.UTF_8));
        server.start();
    }

    /** Runs a console line and waits, without ticks, until {@code expected} is printed. */
    static String run(String line, String expected) {
        return after(() -> server.runLine(line), expected, false);
    }

    /** As {@link #run}, ticking meanwhile, for replies sent from the server thread. */
    static String ticked(String line, String expected) {
        return after(() -> server.runLine(line), expected, true);
    }

    /** Returns all printed from {@code action} until {@code expected} shows. */
    static String after(Runnable action, String expected, boolean tick) {
        int mark = OUT.toString(StandardCharsets.UTF_8).length();
        action.run();
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            String printed = OUT.toString(StandardCharsets.UTF_8).substring(mark);
            if (printed.contains(expected)) {
                return printed;
            }
            assertTrue(System.currentTimeMillis() < deadline, "expected \"" + expected + "\", printed: " + printed);
            if (tick) {
                server.tick();
            }
            LockSupport.parkNanos(1_000_000);
        }
    }

    static String id(String name) {
        return server.method_3793().findByName(name).orElseThrow().getId().toString();
    }

    /** Joins a player and waits until the account exists and the join's storage work is done. */
    static void join(String name) {
        server.runLine("join " + name);
        long deadline = System.currentTimeMillis() + 5000;
        while (CommonClass.STORAGE.getBalance(id(name)).join().isEmpty()) {
            assertTrue(System.currentTimeMillis() < deadline, "no account for " + name);
        }
        // The storage runs its work in order: two more round trips pass what the join queued.
        CommonClass.STORAGE.getBalance("").join();
        CommonClass.STORAGE.getBalance("").join();
    }

    /** Sets a value in the config file, then runs the ticks in which the server reads it again. */
    static void config(String key, String value) {
        try {
            Files.writeString(CONFIG, Files.readString(CONFIG).replaceAll("(?m)^" + key + " = .*$",
                    Matcher.quoteReplacement(key + " = " + value)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (int i = 0; i < 20; i++) {
            server.tick();
        }
    }

    /** The token of the last confirm link in {@code printed}. */
    static String token(String printed) {
        return printed.substring(printed.lastIndexOf("pay confirm ") + 12, printed.lastIndexOf(')'));
    }
}
