/*
 * Drives FinExBansAPI and console commands on a booted Harness to check refused logins for player
 * and address bans, alt detection from recorded logins, listener calls, name lookup in offline and
 * online mode, history and list paging, staff-only messages, and sync of rows written straight to
 * the database. api and done are shared with other test classes; done caps each async call at ten
 * seconds and surfaces a failed future as ExecutionException.
 */
package uz.finex.bans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.finex.bans.api.FinExBansAPI.PERMANENT;
import static uz.finex.bans.model.PunishmentType.BAN;
import static uz.finex.bans.model.PunishmentType.WARN;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.ProfileServer;
import uz.finex.bans.api.FinExBansAPI;
import uz.finex.bans.api.PunishmentListener;
import uz.finex.bans.model.Punishment;
import uz.finex.bans.model.PunishmentType;

class PunishmentTest {

    /**
     * The offline UUIDs the proxy gives these names, so API calls and joins refer to the same
     * players.
     */
    static final UUID STEVE = Harness.uuid("Steve");
    static final UUID ALEX = Harness.uuid("Alex");

    static FinExBansAPI api() {
        return FinExBansAPI.get();
    }

    static <T> T done(CompletableFuture<T> f) throws Exception {
        return f.get(10, TimeUnit.SECONDS);
    }

    @Test
    void bannedAndIpBannedLoginsAreRefusedAndLoginsRecordedForAlts() throws Exception {
        try (Harness h = new Harness("")) {
            // Steve and Alex join from the same two addresses, so they share two entries in the
            // login history.
            h.run("@join Steve 10.0.0.3").run("@quit Steve").run("@join Alex 10.0.0.3").run("@quit Alex");
            h.run("@join Steve 10.0.0.1").run("@quit Steve").run("@join Alex 10.0.0.1").run("@quit Alex");
            // Renaming Alex's older row checks that alts groups by UUID and shows the current
            // name, not the name stored on each row.
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + h.data.resolve("bans.db"))) {
                // Alex had another name when on 10.0.0.3
                c.createStatement().executeUpdate("UPDATE finexbans_ip_history SET name='OldAlex' WHERE ip='10.0.0.3' AND name='Alex'");
            }
            String alts = h.run("alts Steve").await("[Console] - Alex (2 shared");
            assertFalse(alts.contains("OldAlex"), alts);
            // A one-hour ban; some milliseconds pass before the login, so the screen shows 59 min,
            // the remainder rounded down.
            done(api().ban(STEVE, "cheating", 3_600_000, null, "Mod", false));
            String screen = h.run("@join Steve 10.0.0.7").await("[Steve] denied: You are banned from this network.");
            assertTrue(screen.contains("[Steve] Reason: cheating\n[Steve] Banned by: Mod\n[Steve] Expires in: 59 min"), screen);
            // The IP ban takes Alex's last recorded address; Carl, a new name there, is refused,
            // while Dave on an address never banned gets in.
            done(api().ipBan(ALEX, "alts", PERMANENT, null, null, false));
            h.run("@join Carl 10.0.0.1").await("[Carl] denied: Your address is banned from this network.");
            h.run("@join Dave 10.0.0.2").await("[Console] Dave joined");
        }
    }

    @Test
    void apiPunishesPardonsAndTellsListeners() throws Exception {
        try (Harness h = new Harness("")) {
            // A thread-safe list, as listener calls may come from threads other than the test's.
            List<String> heard = new CopyOnWriteArrayList<>();
            api().addListener(new PunishmentListener() {
                @Override public void onPunish(Punishment p) { heard.add(p.getType() + " " + p.getTargetName()); }
                @Override public void onPardon(PunishmentType type, UUID uuid, String ip, long id,
                                               UUID operator, String operatorName, String reason) {
                    heard.add("lifted " + type + " " + uuid);
                }
            });
            h.run("@join Steve 10.0.0.1").run("@join Alex 10.0.0.2");
            done(api().warn(STEVE, "language", null, "Mod", false));
            h.await("[Steve] You were warned by Mod: language");
            done(api().mute(STEVE, "spam", 60_000, null, null, false));
            assertTrue(api().isMuted(STEVE));
            done(api().kick(ALEX, "afk", null, null, false));
            h.await("[Alex] kicked: You were kicked.");
            done(api().ban(STEVE, "grief", PERMANENT, null, null, false));
            h.await("[Steve] kicked: You are banned from this network.");
            // In offline mode an unseen but valid name gets the UUID derived from it, so the ban
            // is stored for a player who never joined.
            assertEquals(Harness.uuid("Newbie"),
                    done(api().punishByName(BAN, "Newbie", "alt", PERMANENT, null, null, false)).getTarget());
            // A name with spaces cannot be a player name, so the future fails.
            assertThrows(ExecutionException.class,
                    () -> done(api().punishByName(BAN, "no such name", "x", PERMANENT, null, null, false)));
            // Newbie never joined, so no address is known to ban.
            assertThrows(ExecutionException.class,
                    () -> done(api().ipBan(Harness.uuid("Newbie"), "no address known", PERMANENT, null, null, false)));
            // pardon returns how many punishments it lifted: 1 the first time, 0 once none is
            // left.
            assertEquals(1, done(api().pardon(BAN, STEVE, null, null, null)));
            assertEquals(0, done(api().pardon(BAN, STEVE, null, null, null)));
            assertFalse(done(api().activeBan(STEVE)).isPresent());
            assertTrue(done(api().activeBan(Harness.uuid("Newbie"))).isPresent());
            // Failed calls and the empty second pardon add nothing to the listener's record.
            assertEquals(List.of("WARN Steve", "MUTE Steve", "KICK Alex", "BAN Steve", "BAN Newbie",
                    "lifted BAN " + STEVE), heard);
        }
    }

    @Test
    void onlineModeResolvesNamesThroughTheProfileLookup() throws Exception {
        UUID notch = UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5");
        // Online mode resolves names through profile-lookup; 'notch' finding 'Notch' means the
        // lookup ignores case and returns the stored spelling.
        ProfileServer profiles = new ProfileServer(0, Map.of("Notch", notch));
        profiles.start();
        try (Harness h = new Harness("profile-lookup: \"http://127.0.0.1:" + profiles.port() + "\"\n", true)) {
            Punishment p = done(api().punishByName(BAN, "notch", "x", PERMANENT, null, null, false));
            assertEquals(notch, p.getTarget());
            assertEquals("Notch", p.getTargetName());
            assertThrows(ExecutionException.class,
                    () -> done(api().punishByName(BAN, "Nobody", "x", PERMANENT, null, null, false)));
        } finally {
            // Stopped in finally so the profile server also stops when the Harness fails to start.
            profiles.stop();
        }
    }

    @Test
    void historyShowsActiveExpiredAndRemovedAndListsPage() throws Exception {
        // One entry per page makes the list order visible page by page.
        try (Harness h = new Harness("list-per-page: 1\n")) {
            h.run("@join Steve 10.0.0.1").run("@quit Steve").run("@join Alex 10.0.0.2").run("@quit Alex");
            done(api().warn(STEVE, "rude", null, "Mod", false));
            done(api().pardon(WARN, STEVE, null, "Admin", "sorry"));
            // A 1 ms mute has ended before history runs, so it shows 0sec, expired.
            done(api().mute(STEVE, "spam", 1, null, "Mod", false));
            done(api().ban(STEVE, "grief", PERMANENT, null, "Mod", false));
            done(api().ban(ALEX, "hacks", PERMANENT, null, "Mod", false));
            done(api().mute(ALEX, "caps", 3_600_000, null, "Mod", false));
            h.run("history Steve").await("Punishments of Steve (3):");
            // The warning is the oldest of Steve's three entries; waiting for it makes sure the
            // whole history has printed before the matches.
            String history = h.await("warning");
            assertTrue(history.matches("(?s).*#\\d+ ban \\S+ \\S+ grief by Mod, permanent, active.*"), history);
            assertTrue(history.matches("(?s).*#\\d+ mute \\S+ \\S+ spam by Mod, 0sec, expired.*"), history);
            assertTrue(h.since().matches("(?s).*#\\d+ warning \\S+ \\S+ rude by Mod, permanent, removed.*"), h.since());
            String check = h.run("checkban Steve").await("grief");
            assertTrue(check.contains("Punishments of Steve (1):") && !check.contains("spam"), check);
            // Alex's ban is newer, so page 1 holds hacks and Steve's grief moves to page 2.
            assertTrue(h.run("banlist").await("Active bans, page 1:").contains("hacks") && !h.since().contains("grief"));
            h.run("banlist 2").await("grief");
            // Steve's mute has expired, so only Alex's one-hour mute lists.
            h.run("mutelist").await("caps by Mod, 1 h");
            h.run("history Nobody").await("[Console] No player named Nobody is known.");
        }
    }

    @Test
    void staffChatAndSilentPunishmentsReachStaffOnly() throws Exception {
        try (Harness h = new Harness("")) {
            // The fourth @join token grants a permission; '-' fills the locale slot.
            h.run("@join Alex 10.0.0.2 - finexbans.staff").run("@join Steve 10.0.0.1").run("@join Carl 10.0.0.3");
            h.run("@cmd Alex sc hello team").await("[Console] [Staff] Alex: hello team");
            assertTrue(h.since().contains("[Alex] [Staff] Alex: hello team") && !h.since().contains("[Steve] [Staff]"));
            h.run("@cmd Steve sc hi").await("[Steve] You do not have permission to do that.");
            done(api().warn(Harness.uuid("Carl"), "spam", null, "Mod", false));
            h.await("[Steve] Carl was warned by Mod: spam");
            // An empty console line only moves the output mark, so since below no longer sees the
            // first warning.
            h.run("");
            // A silent warning reaches the console and staff but not Steve.
            done(api().warn(Harness.uuid("Carl"), "quiet", null, "Mod", true));
            h.await("[Console] Carl was warned by Mod: quiet");
            assertTrue(h.since().contains("[Alex] Carl was warned by Mod: quiet") && !h.since().contains("[Steve] Carl"));
        }
    }

    @Test
    void syncKicksABanAndEndsAMuteWrittenByAnotherServer() throws Exception {
        // The plug-in rereads the database every two seconds.
        try (Harness h = new Harness("sync:\n  enabled: true\n  interval-seconds: 2\n")) {
            h.run("@join Alex 10.0.0.2").run("@quit Alex");
            // Alex is muted while offline, so the mute must be loaded when he joins.
            done(api().mute(ALEX, "spam", PERMANENT, null, null, false));
            h.run("@join Steve 10.0.0.1").run("@join Alex 10.0.0.2").await("[Alex] You are muted");
            Thread.sleep(1500); // past lateInit's re-read of online mutes
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + h.data.resolve("bans.db"))) {
                // Written as another server would: a ban that leaves active to the column default
                // and is expected to count as active, and every mute switched off.
                c.createStatement().executeUpdate("INSERT INTO finexbans_punishments (type, uuid, name, reason,"
                        + " operator_name, created_at, expires_at, server) VALUES ('BAN', '" + STEVE
                        + "', 'Steve', 'elsewhere', 'Mod', " + System.currentTimeMillis() + ", -1, 'lobby')");
                c.createStatement().executeUpdate("UPDATE finexbans_punishments SET active=0 WHERE type='MUTE'");
            }
            // The ten-second wait covers several two-second sync rounds, which must both kick
            // Steve and end Alex's mute.
            h.run("").await("[Steve] kicked: You are banned from this network.");
            h.await("[Alex] You are no longer muted.");
        }
    }
}
