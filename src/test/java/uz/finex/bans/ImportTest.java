/*
 * Fills source databases or JSON files with another ban plug-in's layout, runs the import console
 * command on a booted Harness, and checks the reported counts, the history lines and that imported
 * bans refuse logins. Each source is written under h.root, where the configured import file is
 * looked for, and the checks then read console output through run and await. IP bans are checked
 * by joining a new name from the banned address, so they must apply to the address and not only to
 * the banned player.
 */
package uz.finex.bans;

import static uz.finex.bans.Harness.uuid;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class ImportTest {

    /** 01.01.2024 00:00 UTC. */
    static final long T = 1704067200000L;

    /**
     * Runs each statement in order on one connection; the JDBC URL picks the driver, so one helper
     * builds both the SQLite and the H2 sources.
     */
    static void sql(String url, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            for (String s : statements) st.executeUpdate(s);
        }
    }

    @Test
    void liteBansImportsEveryTableWithIpBansAndLiftedBans() throws Exception {
        // The config names the file relative to the proxy root, which is why the database is
        // created at h.root and not in h.data.
        try (Harness h = new Harness("import:\n  litebans:\n    type: sqlite\n    file: litebans.db\n")) {
            // The four punishment tables share one layout, so one column string serves every
            // CREATE.
            String cols = "(uuid TEXT, ip TEXT, ipban INT, time BIGINT, until BIGINT, banned_by_uuid TEXT,"
                    + " banned_by_name TEXT, reason TEXT, silent INT, active INT, removed_by_uuid TEXT,"
                    + " removed_by_name TEXT, removed_by_date TIMESTAMP, removed_by_reason TEXT)";
            String ins = " (uuid, ip, ipban, time, until, banned_by_name, reason, silent, active,"
                    + " removed_by_name, removed_by_reason) VALUES ";
            // Seven punishment rows in all: four bans, one mute, one warning and one kick. The
            // expected 6 imported and 1 skipped leaves one out, and the '#offline#' row, with no
            // player UUID and no real address, is the only one that fits. litebans_history lets
            // the importer put names to the UUIDs.
            sql("jdbc:sqlite:" + h.root.resolve("litebans.db"),
                    "CREATE TABLE litebans_history (uuid TEXT, name TEXT, date TIMESTAMP)",
                    "INSERT INTO litebans_history VALUES ('" + uuid("Steve") + "', 'Steve', 1),"
                            + " ('" + uuid("Alex") + "', 'Alex', 1), ('" + uuid("Bob") + "', 'Bob', 1)",
                    "CREATE TABLE litebans_bans " + cols, "CREATE TABLE litebans_mutes " + cols,
                    "CREATE TABLE litebans_warnings " + cols, "CREATE TABLE litebans_kicks " + cols,
                    "INSERT INTO litebans_bans" + ins
                            + "('" + uuid("Steve") + "', '10.0.0.1', 0, " + T + ", -1, 'Mod', 'grief', 0, 1, NULL, NULL),"
                            + "('" + uuid("Alex") + "', '10.0.0.2', 0, " + T + ", -1, 'Mod', 'hacks', 0, 0, 'Admin', 'appeal'),"
                            + "('" + uuid("Bob") + "', '10.0.0.9', 1, " + T + ", -1, 'Mod', 'alts', 0, 1, NULL, NULL),"
                            + "('#offline#', '#', 0, " + T + ", -1, 'Mod', 'no ip', 0, 1, NULL, NULL)",
                    "INSERT INTO litebans_mutes" + ins
                            + "('" + uuid("Alex") + "', '10.0.0.2', 0, " + T + ", -1, 'Mod', 'spam', 0, 1, NULL, NULL)",
                    "INSERT INTO litebans_warnings" + ins
                            + "('" + uuid("Steve") + "', NULL, 0, " + T + ", -1, 'Mod', 'rude', 0, 1, NULL, NULL)",
                    "INSERT INTO litebans_kicks" + ins
                            + "('" + uuid("Steve") + "', NULL, 0, " + T + ", 0, 'Mod', 'afk', 0, 0, NULL, NULL)");
            // Steve should end with three entries: ban, warning and kick; the kick has until 0 and
            // active 0 yet still counts as history.
            h.run("finexbans import litebans").await("[Console] Imported 6 punishment(s) from LiteBans, 1 skipped.");
            h.run("history Steve").await("[Console] Punishments of Steve (3):");
            h.await("ban 01.01.2024 00:00 grief by Mod, permanent, active");
            // Alex's ban has active 0 and a remover, so it must list as removed, not active.
            h.run("history Alex").await("ban 01.01.2024 00:00 hacks by Mod, permanent, removed");
            h.await("mute 01.01.2024 00:00 spam by Mod, permanent, active");
            // Steve joins from his own row's address with ipban 0, so this checks the player ban.
            h.run("@join Steve 10.0.0.1").await("[Steve] denied: You are banned from this network.");
            // Carl has no punishments of his own; he is refused only because Bob's row has ipban 1
            // on this address.
            h.run("@join Carl 10.0.0.9").await("[Carl] denied: Your address is banned from this network.");
        }
    }

    @Test
    void advancedBanImportsActiveAndPastPunishmentsFromH2() throws Exception {
        // H2 adds .mv.db to a jdbc:h2 path, so the database created at ab/storage is the file the
        // config names.
        try (Harness h = new Harness("import:\n  advancedban:\n    type: h2\n    file: ab/storage.mv.db\n")) {
            String cols = "(id INT AUTO_INCREMENT, name VARCHAR(16), uuid VARCHAR(64), reason VARCHAR(100),"
                    + " operator VARCHAR(16), punishmentType VARCHAR(16), start BIGINT, \"end\" BIGINT)";
            String ins = " (name, uuid, reason, operator, punishmentType, start, \"end\") VALUES ";
            String steve = uuid("Steve").toString().replace("-", ""); // AdvancedBan keeps UUIDs undashed
            // Punishments holds what is in force and PunishmentHistory what was ever issued, so
            // Steve's ban sits in both. Six rows give 4 imported and 1 skipped, so the doubled ban
            // must count once; Bob's row keeps the address in the uuid column.
            sql("jdbc:h2:" + h.root.resolve("ab/storage"),
                    "CREATE TABLE Punishments " + cols, "CREATE TABLE PunishmentHistory " + cols,
                    "INSERT INTO Punishments" + ins
                            + "('Steve', '" + steve + "', 'grief', 'Mod', 'BAN', " + T + ", -1),"
                            + "('Bob', '10.0.0.9', 'alts', 'Mod', 'TEMP_IP_BAN', " + T + ", 4102444800000)",
                    "INSERT INTO PunishmentHistory" + ins
                            + "('Steve', '" + steve + "', 'grief', 'Mod', 'BAN', " + T + ", -1),"
                            + "('Steve', '" + steve + "', 'spam', 'Mod', 'TEMP_MUTE', " + T + ", " + (T + 3600_000) + "),"
                            + "('Steve', '" + steve + "', 'rude', 'Mod', 'WARNING', " + T + ", -1),"
                            + "('Steve', '" + steve + "', 'x', 'Mod', 'NOTE', " + T + ", -1)");
            // Steve's history of three (ban, mute, warning) leaves the NOTE row out, which makes
            // it the skipped one.
            h.run("finexbans import advancedban").await("[Console] Imported 4 punishment(s) from AdvancedBan, 1 skipped.");
            h.run("history Steve").await("[Console] Punishments of Steve (3):");
            // The mute exists only in PunishmentHistory and ends an hour after T, so it lists with
            // a 1 h length as removed.
            h.await("mute 01.01.2024 00:00 spam by Mod, 1 h, removed");
            h.await("ban 01.01.2024 00:00 grief by Mod, permanent, active");
            h.run("@join Steve 10.0.0.1").await("[Steve] denied: You are banned from this network.");
            h.run("@join Carl 10.0.0.9").await("[Carl] denied: Your address is banned from this network.");
        }
    }

    @Test
    void vanillaImportsBannedPlayersAndIps() throws Exception {
        // Vanilla import needs no settings; the two JSON files are read from the proxy root.
        try (Harness h = new Harness("")) {
            // Shared created and source fields; source becomes the operator shown in history.
            String d = "\"created\": \"2024-01-01 00:00:00 +0000\", \"source\": \"Op\"";
            // The second entry's UUID does not parse, which accounts for the 1 skipped out of
            // three entries.
            Files.writeString(h.root.resolve("banned-players.json"), "[{\"uuid\": \"" + uuid("Steve")
                    + "\", \"name\": \"Steve\", " + d + ", \"expires\": \"forever\", \"reason\": \"grief\"},"
                    + " {\"uuid\": \"not-a-uuid\", \"name\": \"Bad\", " + d + ", \"expires\": \"forever\"}]");
            Files.writeString(h.root.resolve("banned-ips.json"), "[{\"ip\": \"10.0.0.9\", " + d
                    + ", \"expires\": \"forever\", \"reason\": \"alts\"}]");
            h.run("finexbans import vanilla").await("[Console] Imported 2 punishment(s) from vanilla, 1 skipped.");
            h.run("history Steve").await("[Console] Punishments of Steve (1):");
            h.await("ban 01.01.2024 00:00 grief by Op, permanent, active");
            h.run("@join Steve 10.0.0.1").await("[Steve] denied: You are banned from this network.");
            h.run("@join Carl 10.0.0.9").await("[Carl] denied: Your address is banned from this network.");
        }
    }
}
