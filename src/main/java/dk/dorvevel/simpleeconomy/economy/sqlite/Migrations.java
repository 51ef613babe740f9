/*
 * Brings a SQLite database up to the current schema, using a one-row version table to decide which
 * steps still need to run.
 */
package dk.dorvevel.simpleeconomy.economy.sqlite;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

class Migrations {
    public static void migrate(Connection conn) {
        try (Statement stmt = conn.createStatement()) {
            // The CHECK on id allows only id 1, so this table never holds more than one version
            // row.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS schema_version (
                        id INTEGER NOT NULL CHECK (id = 1) PRIMARY KEY,
                        version INTEGER NOT NULL CHECK (version >= 0)
                    );
                    """);

            ResultSet schemaVersionResult = stmt.executeQuery("SELECT version FROM schema_version WHERE id = 1");
            // A missing row means a fresh database, treated as version 0 so every step runs.
            int currentVersion = 0;
            if (schemaVersionResult.next()) {
                currentVersion = schemaVersionResult.getInt("version");
            }

            if (currentVersion < 1) {
                stmt.execute("""
                        CREATE TABLE simple_economy_accounts (
                            account_id VARCHAR(255) PRIMARY KEY,
                            balance INTEGER NOT NULL,
                            last_reward_day INTEGER,
                            last_seen_tx_id INTEGER NOT NULL DEFAULT 0
                        );
                        """);
                // AUTOINCREMENT keeps ledger ids strictly increasing and never reused, which the
                // newest-first ordering and the claim boundary rely on.
                stmt.execute("""
                        CREATE TABLE simple_economy_transactions (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            account_id VARCHAR(255) NOT NULL,
                            amount INTEGER NOT NULL,
                            reason TEXT,
                            correlation_id VARCHAR(255),
                            timestamp DATETIME DEFAULT CURRENT_TIMESTAMP,
                            FOREIGN KEY (account_id) REFERENCES simple_economy_accounts(account_id)
                        );
                        """);
                // Covers lookups by account ordered by id, the shape of the account-scoped ledger
                // queries.
                stmt.execute("CREATE INDEX idx_transactions_account ON simple_economy_transactions(account_id, id);");

                // Written after the tables; the upsert sets the version whether or not a row
                // already exists.
                stmt.execute("""
                        INSERT INTO schema_version (id, version) VALUES (1, 1)
                            ON CONFLICT(id) DO UPDATE SET version = excluded.version;
                        """);
            }

        } catch (Exception e) {
            // Any SQL error reaches the caller as an unchecked exception.
            throw new RuntimeException("Failed to migrate database", e);
        }
    }
}
