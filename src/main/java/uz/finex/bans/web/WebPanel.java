/*
 * Serves a read-only HTML view of the punishment records on the JDK HTTP server, bound to the
 * configured host and port. start registers two contexts that both go through handle. handle
 * checks the exact path, runs ledger or player, and turns any exception into a 500 page. Both
 * pages render their rows through table and wrap the body through send. Labels come from the
 * language's web section, and stored or language text is passed through esc or text before it is
 * written.
 */
package uz.finex.bans.web;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import uz.finex.bans.core.BansCore;
import uz.finex.bans.db.Database;
import uz.finex.bans.model.Punishment;
import uz.finex.bans.model.PunishmentType;

/**
 * Read-only HTML panel on the JDK's built-in HTTP server: the stats and the punishment
 * ledger at {@code /}, one player's record at {@code /player?name=}.
 */
public class WebPanel {

    /**
     * KICK is left out because Stats never counts kicks.
     */
    private static final PunishmentType[] COUNTED =
            {PunishmentType.BAN, PunishmentType.IPBAN, PunishmentType.MUTE, PunishmentType.WARN};

    private final BansCore core;
    /**
     * Both stay null until start; stop checks them, so it can run even if start never ran or
     * failed.
     */
    private HttpServer server;
    private ExecutorService executor;

    public WebPanel(BansCore core) {
        this.core = core;
    }

    public void start() throws IOException {
        String host = core.config().getString("web.host", "127.0.0.1");
        int port = core.config().getInt("web.port", 8585);
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        // Two daemon threads, so pending requests cannot keep the JVM alive on shutdown.
        executor = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "FinExBans-Web");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        // Contexts match by path prefix, so "/" also receives any path not under "/player";
        // handle's exact check answers those with 404.
        server.createContext("/", ex -> handle(ex, false));
        server.createContext("/player", ex -> handle(ex, true));
        server.start();
        core.log().info("Web panel on http://{}:{}/", host, port);
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for running exchanges.
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    // ───── pages ─────

    private void handle(HttpExchange ex, boolean player) throws IOException {
        // Closing the exchange here ends it even when sending fails.
        try (ex) {
            Map<String, String> labels = core.lang().section(null, "web");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            try {
                if (!path.equals(player ? "/player" : "/")) {
                    send(ex, 404, labels, "<p>404</p>");
                } else if (player) {
                    player(ex, labels, query.getOrDefault("name", ""));
                } else {
                    ledger(ex, labels, query.get("page"));
                }
            } catch (Exception e) {
                core.log().warn("Web panel request {} failed: {}", path, e.toString());
                send(ex, 500, labels, "<p>Error: " + esc(e.getClass().getSimpleName()) + "</p>");
            }
        }
    }

    private void ledger(HttpExchange ex, Map<String, String> l, String pageParam) throws Exception {
        // Keeps at least one row per page even if the setting is 0 or negative.
        int per = Math.max(1, core.config().getInt("list-per-page", 10));
        int page = 1;
        try {
            // Integer.parseInt throws NumberFormatException for null too, so a missing page
            // parameter also lands in the catch. A page of 0 or below is raised to 1.
            page = Math.max(1, Integer.parseInt(pageParam));
        } catch (NumberFormatException e) {
            // Missing or malformed: first page.
        }
        // Asks for one row more than it shows, to learn whether a next page exists. With per 10
        // and page 3, the offset is 20 and the limit 11; if 11 rows come back, a Next link appears
        // and only the first 10 are shown.
        List<Punishment> rows = core.service().db().listRecent(per + 1, (page - 1) * per);
        boolean more = rows.size() > per;
        if (more) rows = rows.subList(0, per);

        StringBuilder out = new StringBuilder("<h2>").append(label(l, "stats")).append("</h2><table><tr>");
        for (PunishmentType t : COUNTED) out.append("<th>").append(text(core.lang().typeName(null, t))).append("</th>");
        out.append("</tr><tr>");
        // Counts come from the last Stats snapshot, not from a fresh query.
        for (PunishmentType t : COUNTED) out.append("<td>").append(core.stats().count(t)).append("</td>");
        out.append("</tr></table><h2>").append(label(l, "ledger")).append("</h2>");
        table(out, l, rows);
        out.append("<p>");
        // Previous appears from page 2 on; Next appears only when the extra row came back.
        if (page > 1) out.append("<a href=\"/?page=").append(page - 1).append("\">")
                .append(label(l, "previous")).append("</a> ");
        if (more) out.append("<a href=\"/?page=").append(page + 1).append("\">")
                .append(label(l, "next")).append("</a>");
        send(ex, 200, l, out.append("</p>"));
    }

    private void player(HttpExchange ex, Map<String, String> l, String name) throws Exception {
        // A blank name skips the lookup and gives the 404 page.
        Database.PlayerInfo info = name.isBlank() ? null : core.service().db().playerInfo(name);
        if (info == null) {
            // The label is escaped first and the name is escaped before substitution, so neither
            // can add markup.
            send(ex, 404, l, "<p>" + label(l, "not-found").replace("{player}", esc(name)) + "</p>");
            return;
        }
        int limit = core.config().getInt("history-limit", 15);
        // Fetches history by both UUID and stored name, capped at history-limit rows (15 by
        // default).
        List<Punishment> history = core.service().db().history(info.uuid(), info.name(), limit);

        StringBuilder out = new StringBuilder("<h2>").append(esc(info.name())).append("</h2><table>");
        row(out, label(l, "uuid"), esc(info.uuid()));
        row(out, label(l, "first-seen"), esc(seen(info.firstSeen())));
        row(out, label(l, "last-seen"), esc(seen(info.lastSeen())));
        row(out, label(l, "addresses"), esc(info.ipCount()));
        out.append("</table><h2>").append(label(l, "history")).append("</h2>");
        table(out, l, history);
        send(ex, 200, l, out);
    }

    /** Punishment rows the way /history shows them. */
    private void table(StringBuilder out, Map<String, String> l, List<Punishment> rows) {
        // An empty list shows the empty label instead of a header-only table.
        if (rows.isEmpty()) {
            out.append("<p>").append(label(l, "empty")).append("</p>");
            return;
        }
        out.append("<table><tr>");
        for (String k : List.of("id", "type", "player", "reason", "operator", "date", "duration", "state")) {
            out.append("<th>").append(label(l, k)).append("</th>");
        }
        out.append("</tr>");
        long now = System.currentTimeMillis();
        for (Punishment p : rows) {
            // Three states: in force; still flagged active but past its end, shown as expired; or
            // no longer flagged active, shown as removed.
            String state = p.isCurrentlyActive(now) ? "state.active" : p.isActive() ? "state.expired" : "state.removed";
            // The duration column shows the full length from creation to end, not the time left.
            // For example, created at 1000 and ending at 61000 gives 60000 ms.
            String duration = p.isPermanent() ? core.lang().raw(null, "time.permanent")
                    : core.lang().duration(null, Math.max(0, p.getExpiresAt() - p.getCreatedAt()));
            String name = p.getTargetName();
            // The name is URL-encoded for the link and then HTML-escaped for the attribute; a null
            // name leaves the cell empty.
            String player = name == null ? "" : "<a href=\"/player?name="
                    + esc(URLEncoder.encode(name, StandardCharsets.UTF_8)) + "\">" + esc(name) + "</a>";
            out.append("<tr><td>").append(p.getId())
                    .append("</td><td>").append(text(core.lang().typeName(null, p.getType())))
                    .append("</td><td>").append(player)
                    .append("</td><td>").append(esc(p.getReason()))
                    .append("</td><td>").append(esc(p.getOperatorName()))
                    .append("</td><td>").append(esc(date(p.getCreatedAt())))
                    .append("</td><td>").append(text(duration))
                    .append("</td><td>").append(text(core.lang().raw(null, state)))
                    .append("</td></tr>");
        }
        out.append("</table>");
    }

    // ───── plumbing ─────

    private void send(HttpExchange ex, int status, Map<String, String> l, CharSequence body) throws IOException {
        String title = label(l, "title");
        // The title is already escaped by label, and body is expected to be finished HTML.
        byte[] bytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
                + "<style>body{font-family:sans-serif;margin:2em}table{border-collapse:collapse}"
                + "td,th{border:1px solid #ccc;padding:4px 8px;text-align:left}</style></head><body>"
                + "<h1><a href=\"/\">" + title + "</a></h1>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // The content length is the UTF-8 byte count, not the character count, so non-ASCII text
        // is not cut short.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void row(StringBuilder out, String key, String value) {
        out.append("<tr><th>").append(key).append("</th><td>").append(value).append("</td></tr>");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            // Keys and values are URL-decoded. putIfAbsent keeps the first of repeated keys, so
            // "name=a&name=b" gives a, and a bare "name" gives an empty string.
            out.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private String date(long millis) {
        // Builds a new formatter per call because SimpleDateFormat keeps mutable state and the two
        // request threads may format at once. The pattern and time zone are read from config each
        // time.
        SimpleDateFormat fmt = new SimpleDateFormat(core.config().getString("date-format", "dd.MM.yyyy HH:mm"));
        fmt.setTimeZone(TimeZone.getTimeZone(core.config().getString("timezone", "UTC")));
        return fmt.format(new Date(millis));
    }

    /** Names stored without a login carry 0 as their seen times. */
    private String seen(long millis) {
        return millis <= 0 ? "-" : date(millis);
    }

    private static String label(Map<String, String> l, String key) {
        return text(l.getOrDefault(key, key));
    }

    /** A language string: colour codes stripped, then escaped. */
    private static String text(String s) {
        // Drops & followed by one colour or format character, so "&cBanned" becomes "Banned", then
        // escapes the rest; null gives "".
        return s == null ? "" : esc(s.replaceAll("&[0-9a-fk-orA-FK-OR]", ""));
    }

    private static String esc(Object o) {
        // Null prints as empty rather than "null". Both kinds of quote are escaped, so the output
        // can go inside attribute values.
        if (o == null) return "";
        String s = String.valueOf(o);
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
