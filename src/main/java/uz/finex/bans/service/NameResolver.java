/*
 * Turns a player name into a UUID and canonical name without the player having joined. Offline
 * servers derive the UUID from the name locally, while online servers ask a profile lookup service
 * over HTTP. An invalid name, a non-200 answer or any failure yields null, and failures are
 * logged.
 */
package uz.finex.bans.service;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import uz.finex.bans.core.BansCore;

/** Finds the UUID of a player who never joined: off-line UUID, or the profile lookup in online mode. */
public class NameResolver {

    /**
     * Allows 3 to 16 letters, digits or underscores, so the name needs no escaping when placed in
     * the lookup path.
     */
    private static final Pattern VALID = Pattern.compile("[A-Za-z0-9_]{3,16}");

    private final BansCore core;
    /**
     * Shared client whose 5-second limit covers connecting; the per-request limit in resolve
     * covers the whole exchange.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public NameResolver(BansCore core) {
        this.core = core;
    }

    public record Resolved(UUID uuid, String name) {}

    /** @return the player's UUID and name, or null when the name is invalid or not found. */
    public Resolved resolve(String name) {
        if (name == null || !VALID.matcher(name).matches()) return null;
        if (!core.platform().onlineMode()) {
            // Builds a name-based UUID from the prefixed name; the returned name keeps the
            // caller's casing.
            return new Resolved(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        }
        // Trailing slashes on the configured base are removed, so appending "/users/..." leaves a
        // single slash.
        String base = core.config().getString("profile-lookup", "https://api.mojang.com").replaceAll("/+$", "");
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/users/profiles/minecraft/" + name))
                    .timeout(Duration.ofSeconds(8)).GET().build();
            HttpResponse<String> r = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) return null;
            JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
            String id = o.get("id").getAsString();
            // The id is expected as 32 hex digits without dashes and is regrouped 8-4-4-4-12. For
            // example, 0123456789abcdef0123456789abcdef becomes
            // 01234567-89ab-cdef-0123-456789abcdef, the form UUID.fromString reads.
            UUID uuid = UUID.fromString(id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
            return new Resolved(uuid, o.get("name").getAsString());
        } catch (Exception e) {
            core.log().warn("Profile lookup for {} failed: {}", name, e.toString());
            return null;
        }
    }
}
