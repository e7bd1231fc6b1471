/*
 * Runs one ban-and-login check on each storage type, with a table prefix from nanoTime so repeated
 * runs on a shared MariaDB database never see earlier tables. The ban carries no operator name, so
 * history must list it as by Console.
 */
package uz.finex.bans;

import static uz.finex.bans.PunishmentTest.api;
import static uz.finex.bans.PunishmentTest.done;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import uz.finex.bans.api.FinExBansAPI;

class StorageTest {

    /** MariaDB is the server .ci/run starts on 127.0.0.1 with this database and user. */
    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "h2", "mariadb"})
    void banIssuedThroughTheApiRefusesTheLogin(String type) throws Exception {
        String prefix = "t" + System.nanoTime() + "_";
        try (Harness h = new Harness("storage:\n  type: " + type + "\n  table-prefix: " + prefix
                + "\n  host: 127.0.0.1\n  database: finexbans_test\n  username: finexbans\n  password: finexbans\n")) {
            h.run("@join Steve 10.0.0.1").run("@quit Steve");
            done(api().ban(Harness.uuid("Steve"), "grief", FinExBansAPI.PERMANENT, null, null, false));
            h.run("@join Steve 10.0.0.1").await("[Steve] denied: You are banned from this network.");
            h.run("history Steve").await("grief by Console, permanent, active");
        }
    }
}
