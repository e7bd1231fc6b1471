/*
 * Activates this server instance against a remote license service and keeps the verdict in
 * volatile fields that other threads read. load() must run first: it reads or creates a persistent
 * instance id, restores the last verdict from license.json, and lets a key from config.yml replace
 * the cached one. check() posts the key, instance, server name, version and platform as JSON to
 * the activate endpoint. A 200 reply is parsed with regexes into the live fields and cached with a
 * fetch time; any failure goes through offline(), which keeps the previous verdict for up to a
 * week after the last successful check.
 */
package uz.finex.bans.core;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activation and entitlements against the licensing server.
 *
 * <p>The last good check is cached and trusted for a week while the server
 * is unreachable.
 */
public class License {

    /**
     * Six hours, 21,600,000 ms; nothing here schedules it, it is only handed out by
     * heartbeatMillis().
     */
    private static final long HEARTBEAT = 6L * 60 * 60 * 1000;
    /**
     * Seven days, 604,800,000 ms; bounds both the offline grace period and how old a cached
     * verdict may be when loaded.
     */
    private static final long CACHE_TTL = 7L * 24 * 60 * 60 * 1000;

    private final BansCore core;
    /**
     * Each request also sets its own 10 s overall timeout on top of this 8 s connect timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    private final Path cacheFile;
    private final Path instanceFile;

    /**
     * Set only by load(); str() sends a null as an empty JSON string if check() runs earlier.
     */
    private String instance;

    // Live state, shared across threads.
    private volatile String key = "";
    private volatile boolean ok;
    private volatile String plan = "";
    private volatile String error = "unchecked";
    private volatile long expires;
    private volatile int slotsUsed;
    private volatile int slotsTotal;
    /**
     * Epoch millis of the last successful check, or the value restored from cache; 0 means never,
     * which offline() treats as having no cache.
     */
    private volatile long checked;

    public License(BansCore core) {
        this.core = core;
        this.cacheFile = core.platform().dataDir().resolve("license.json");
        this.instanceFile = core.platform().dataDir().resolve(".instance");
    }

    public void load() {
        try {
            if (Files.exists(instanceFile)) instance = Files.readString(instanceFile).trim();
            // A file shorter than 8 characters after trimming counts as missing; the fresh UUID is
            // written back so the id survives restarts.
            if (instance == null || instance.length() < 8) {
                instance = UUID.randomUUID().toString();
                Files.writeString(instanceFile, instance);
            }
        } catch (Exception e) {
            // If the file cannot be read or written, a random id is used for this run only, so the
            // next start may report a different instance.
            instance = UUID.randomUUID().toString();
        }
        try {
            // With fromCache set, parse() also restores checked and voids an entry older than a
            // week.
            if (Files.exists(cacheFile)) parse(Files.readString(cacheFile), true);
        } catch (Exception e) {
            core.log().warn("license.json could not be read: {}", e.toString());
        }
        // A key set in config.yml wins over the cache and replaces it.
        String configured = core.config().getString("license.key", "").trim().toUpperCase(Locale.ROOT);
        // The comparison is after upper-casing, so the cached key in a different case keeps its
        // verdict; a new key only clears ok, leaving plan, expiry and slots from the cache until
        // check() answers.
        if (!configured.isEmpty() && !configured.equals(key)) {
            key = configured;
            ok = false;
        }
    }

    /** One round-trip to the license server. */
    public void check() {
        // Trailing slashes are stripped so a base ending in "/" still yields a single slash before
        // "activate".
        String base = core.config().getString("license.server", "https://keys.example/api/license")
                .replaceAll("/+$", "");
        // Built by hand; str() escapes only backslashes and quotes, port is always 0, and platform
        // is the lower-cased simple class name of the Platform implementation.
        String body = "{"
                + "\"key\":" + str(key)
                + ",\"instance\":" + str(instance)
                + ",\"host\":" + str(core.serverName())
                + ",\"port\":0"
                + ",\"version\":" + str(core.platform().version())
                + ",\"platform\":" + str(core.platform().getClass().getSimpleName().toLowerCase(Locale.ROOT))
                + "}";

        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/activate"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "FinExBans/" + core.platform().version())
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> r = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Any non-200 status is handled like a network failure, so a rejected key must arrive
            // as a 200 reply with ok false to take effect.
            if (r.statusCode() != 200) {
                offline("HTTP " + r.statusCode());
                return;
            }
            parse(r.body(), false);
            // Set after parse() (which leaves checked alone when not from cache) so save() stamps
            // this fetch time into the cache.
            checked = System.currentTimeMillis();
            save(r.body());
            report();
        } catch (Exception e) {
            offline(e.getMessage());
        }
    }

    /** Keep the previous verdict while unreachable, up to a week. */
    private void offline(String why) {
        // Example: last check two days ago gives age 172,800,000 ms, under the TTL, and
        // (604,800,000 − 172,800,000) / 86,400,000 + 1 = 6 days reported.
        long age = System.currentTimeMillis() - checked;
        if (checked > 0 && age < CACHE_TTL) {
            core.log().warn("License server unreachable ({}) - using cached license for {} more day(s).",
                    why, (CACHE_TTL - age) / 86_400_000L + 1);
        } else {
            // Only ok and error are reset; plan, expiry and slot counts keep their last values.
            ok = false;
            error = "offline";
            core.log().warn("License server unreachable ({}) and no valid cache - punishments disabled until it is reachable.", why);
        }
    }

    private void report() {
        if (ok) {
            // An expires of 0 means no end date.
            String until = expires == 0 ? "lifetime" : "until " + new Date(expires);
            core.log().info("License OK - {} ({}), slot {}/{}.", plan, until, slotsUsed, slotsTotal);
            if (plan.equals("trial")) {
                // Days left round down and never go below 0.
                long left = expires - System.currentTimeMillis();
                core.log().warn("TRIAL: {} day(s) left. Get a key at https://shop.example and set license.key in config.yml.",
                        Math.max(0, left / 86_400_000L));
            }
        } else {
            core.log().warn("License NOT valid ({}) - new punishments are disabled. Existing bans still apply.", error);
        }
    }

    // ---- minimal JSON handling ----

    private static final Pattern OK = Pattern.compile("\"ok\"\\s*:\\s*(true|false)");
    /**
     * The patterns match these keys anywhere in the text, nested objects included; in the loops
     * below the last match wins, string values stop at the first quote, and numbers must be
     * unsigned integers.
     */
    private static final Pattern STR = Pattern.compile("\"(key|plan|error)\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern NUM = Pattern.compile("\"(expires|used|total|checked)\"\\s*:\\s*(\\d+)");

    private void parse(String json, boolean fromCache) {
        Matcher m = OK.matcher(json);
        // A reply without an ok field counts as invalid.
        boolean o = m.find() && m.group(1).equals("true");
        // Absent key or plan keeps the current value, absent error becomes empty, and absent
        // numbers become 0, so a missing expires means lifetime.
        String k = key, p = plan, e = "";
        long exp = 0, used = 0, total = 0, ch = 0;

        Matcher s = STR.matcher(json);
        while (s.find()) {
            switch (s.group(1)) {
                case "key" -> k = s.group(2);
                case "plan" -> p = s.group(2);
                case "error" -> e = s.group(2);
            }
        }
        Matcher n = NUM.matcher(json);
        while (n.find()) {
            switch (n.group(1)) {
                case "expires" -> exp = Long.parseLong(n.group(2));
                case "used" -> used = Long.parseLong(n.group(2));
                case "total" -> total = Long.parseLong(n.group(2));
                case "checked" -> ch = Long.parseLong(n.group(2));
            }
        }

        // A cached "valid" past its week of trust is treated as invalid.
        if (fromCache) {
            // A cache without checked restores 0, which is always older than the TTL, so it loads
            // as "cache expired".
            checked = ch;
            if (System.currentTimeMillis() - ch > CACHE_TTL) { o = false; e = "cache expired"; }
        }
        // Expiry is checked locally too, so an expired cache cannot keep working.
        if (o && exp > 0 && exp < System.currentTimeMillis()) { o = false; e = "expired"; }

        key = k == null ? "" : k;
        plan = p == null ? "" : p;
        // error is cleared whenever the verdict is valid.
        error = o ? "" : e;
        expires = exp;
        slotsUsed = (int) used;
        slotsTotal = (int) total;
        // Written last, so a reader that reads ok first, as valid() does, also sees the other
        // fields of this parse.
        ok = o;
    }

    private void save(String serverJson) {
        try {
            // Insert `checked` before the closing brace so the cache records when it was fetched.
            String json = serverJson.replaceFirst("\\}\\s*$", ",\"checked\":" + checked + "}");
            Files.writeString(cacheFile, json);
        } catch (Exception e) {
            core.log().warn("license.json could not be written: {}", e.toString());
        }
    }

    private static String str(String s) {
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled.
        return s == null ? "\"\"" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ---- accessors ----

    public boolean valid() { return ok && (expires == 0 || expires > System.currentTimeMillis()); }
    public String key() { return key; }
    public String plan() { return plan; }
    public String error() { return error; }
    public long expires() { return expires; }
    public int slotsUsed() { return slotsUsed; }
    public int slotsTotal() { return slotsTotal; }
    public String instance() { return instance; }
    public long heartbeatMillis() { return HEARTBEAT; }

    /** Applies a new key at runtime and re-checks it. */
    public void setKey(String newKey) {
        // Normalised the same way as load(); valid() stays false until check() returns, and
        // check() blocks the caller for up to the request timeouts.
        key = newKey.trim().toUpperCase(Locale.ROOT);
        ok = false;
        check();
    }
}
