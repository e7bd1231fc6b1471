/*
 * Starts the web panel on a free port, issues three punishments through the API and reads the HTML
 * pages: the ledger with its stats row and paging, a player page, and the not-found reply for an
 * unknown name.
 */
package uz.finex.bans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uz.finex.bans.Harness.uuid;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import uz.finex.bans.api.FinExBansAPI;

class WebPanelTest {

    @Test
    void ledgerPagesAndPlayerPagesShowApiPunishments() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port that is free for the panel, unless
        // another process takes it first.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        try (Harness h = new Harness("web:\n  enabled: true\n  port: " + port + "\nlist-per-page: 2\n")) {
            h.run("@join Steve 10.0.0.1").run("@quit Steve").run("@join Alex 10.0.0.2").run("@quit Alex");
            FinExBansAPI api = FinExBansAPI.get();
            api.ban(uuid("Steve"), "grief", FinExBansAPI.PERMANENT, null, null, false).get(10, TimeUnit.SECONDS);
            // The pauses give each punishment a distinct creation time, so the newest-first ledger
            // order is fixed: mute, warning, ban.
            Thread.sleep(5);
            api.warn(uuid("Steve"), "rude", null, "Mod", false).get(10, TimeUnit.SECONDS);
            Thread.sleep(5);
            api.mute(uuid("Alex"), "spam", 3_600_000, null, null, false).get(10, TimeUnit.SECONDS);

            HttpClient http = HttpClient.newHttpClient();
            String base = "http://127.0.0.1:" + port;
            HttpResponse<String> r = null;
            // Stats (ban, IP ban, mute, warning) are recounted asynchronously.
            for (int i = 0; i < 200 && (r == null || !r.body().contains("<td>1</td><td>0</td><td>1</td><td>1</td>")); i++) {
                Thread.sleep(r == null ? 0 : 50);
                r = http.send(HttpRequest.newBuilder(URI.create(base + "/")).build(), HttpResponse.BodyHandlers.ofString());
            }
            String first = r.body();
            assertEquals(200, r.statusCode());
            assertTrue(first.contains("<td>1</td><td>0</td><td>1</td><td>1</td>"), first);
            // Two per page: the newest two, spam and rude, on page 1, and the ban on page 2 with
            // no Next link.
            assertTrue(first.contains(">spam<") && first.contains(">rude<") && !first.contains(">grief<"), first);
            assertTrue(first.contains("<a href=\"/?page=2\">Next</a>"), first);

            String second = http.send(HttpRequest.newBuilder(URI.create(base + "/?page=2")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(second.contains(">grief<") && !second.contains(">spam<") && !second.contains("Next"), second);
            assertTrue(second.contains("<a href=\"/?page=1\">Previous</a>"), second);

            // The lowercase name still finds Steve, and the page lists only his entries.
            String steve = http.send(HttpRequest.newBuilder(URI.create(base + "/player?name=steve")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(steve.contains("<h2>Steve</h2>") && steve.contains(uuid("Steve").toString()), steve);
            assertTrue(steve.contains(">grief<") && steve.contains(">rude<") && !steve.contains(">spam<"), steve);

            HttpResponse<String> nobody = http.send(HttpRequest.newBuilder(URI.create(base + "/player?name=Nobody")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // An unknown name gets 404 and no table.
            assertEquals(404, nobody.statusCode());
            assertFalse(nobody.body().contains("<table>"), nobody.body());
        }
    }
}
