/*
 * Boots the plug-in and checks what start leaves behind: language files, three storage tables,
 * registered commands and tab completion, and that the API stops answering once the Harness
 * closes. A second test checks that a refused licence blocks every punishing and lifting command
 * while history still answers; a third covers argument completion.
 */
package uz.finex.bans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import uz.finex.bans.api.FinExBansAPI;

class PluginTest {

    @Test
    void startMakesFilesTablesAndCommandsAndShutdownClosesThem() throws Exception {
        // Held in a variable so the API can be called after try-with-resources has closed the
        // Harness.
        Harness h = new Harness("");
        try (h) {
            assertTrue(Files.exists(h.data.resolve("language_en.yml")));
            assertTrue(Files.readString(h.data.resolve("language_uz.yml")).contains("Konsol"));
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + h.data.resolve("bans.db"));
                 ResultSet rs = c.createStatement().executeQuery(
                         "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name LIKE 'finexbans_%'")) {
                assertEquals(3, rs.getInt(1));
            }
            h.run("fbans info").await("[Console] FinExBans 1.0.0");
            // Every alias starting with f, in sorted order.
            h.run("@tab f").await("tab: fban, fbans, finexbans, fkick, fmute");
            h.run("@tab punishments").await("tab: punishments");
            h.run("@tab sc").await("tab: sc");
        }
        // After close the API call must fail rather than answer from a closed store.
        assertThrows(Exception.class, () -> FinExBansAPI.get().history(Harness.uuid("Steve"), 5).join());
    }

    @Test
    void licenceRefusedStopsEveryPunishmentCommand() throws Exception {
        try (Harness h = new Harness("")) {
            // With no key set the status is already not valid.
            h.run("finexbans license").await("[Console] Licence not valid");
            // The reply shows the key upper-cased, so the key is normalised before it is checked.
            h.run("finexbans license somekey")
                    .await("Licence not valid: licence refused by the stand-in licence server (key SOMEKEY).");
            h.run("@join Steve 10.0.0.1");
            for (String cmd : List.of("ban Steve grief", "tempban Steve 1d grief", "ipban Steve grief",
                    "mute Steve spam", "tempmute Steve 1h spam", "fkick Steve x", "warn Steve x",
                    "unban Steve", "unipban 10.0.0.1", "unmute Steve", "unwarn Steve")) {
                // Each of the eleven commands, punishing or lifting, must get the same refusal.
                h.run(cmd).await("[Console] The licence is not valid (licence refused by the stand-in licence server)");
            }
            // Nothing was written, so Steve's history stays empty.
            h.run("history Steve").await("Punishments of Steve (0):");
            assertFalse(FinExBansAPI.get().isMuted(Harness.uuid("Steve")));
        }
    }

    @Test
    void tabCompletesPlayersDurationsAndSubcommands() throws Exception {
        try (Harness h = new Harness("")) {
            h.run("@join Steve 10.0.0.1").run("@join Alex 10.0.0.2");
            h.run("@tab ban S").await("tab: Steve");
            h.run("@tab tempban Steve ").await("tab: 10m, 1h, 6h, 1d, 7d, 30d, perm");
            // A bare 'tab:' line means an empty suggestion list: fkick takes no duration and
            // banlist offers no page numbers.
            h.run("@tab fkick Steve ").await("tab:\n");
            h.run("@tab fbans import ").await("tab: litebans, advancedban, vanilla");
            h.run("@tab banlist ").await("tab:\n");
        }
    }
}
