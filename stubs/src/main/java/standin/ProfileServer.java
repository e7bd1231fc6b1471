// Stand-in for Mojang's profile lookup (not the real service): answers from a fixed list of accounts.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** GET /users/profiles/minecraft/NAME: 200 {"id":"<32 hex>","name":"<Name>"} or 404 {"errorMessage":...}. */
public final class ProfileServer extends Http {

    private static final String PREFIX = "/users/profiles/minecraft/";

    private final Map<String, Map.Entry<String, UUID>> accounts = new LinkedHashMap<>();

    /** Binds 127.0.0.1:port (0 = any free port); accounts are name to UUID, names matched case-insensitively. */
    public ProfileServer(int port, Map<String, UUID> accounts) {
        super(port);
        accounts.forEach((name, id) -> this.accounts.put(name.toLowerCase(Locale.ROOT), Map.entry(name, id)));
    }

    @Override
    void answer(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        JsonObject body = new JsonObject();
        if (!ex.getRequestMethod().equals("GET") || !path.startsWith(PREFIX)) {
            body.addProperty("errorMessage", "Not Found");
            reply(ex, 404, body);
            return;
        }
        String name = path.substring(PREFIX.length());
        Map.Entry<String, UUID> found = accounts.get(name.toLowerCase(Locale.ROOT));
        if (found == null) {
            body.addProperty("errorMessage", "Couldn't find any profile with name " + name);
            reply(ex, 404, body);
            return;
        }
        body.addProperty("id", found.getValue().toString().replace("-", ""));
        body.addProperty("name", found.getKey());
        reply(ex, 200, body);
    }

    /** java -cp velocity-standin-1.0.0-proxy.jar standin.ProfileServer PORT [Name=uuid ...] (uuid with or without dashes) */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        Map<String, UUID> accounts = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq <= 0) throw new IllegalArgumentException("expected Name=uuid, got " + args[i]);
            String id = args[i].substring(eq + 1);
            if (id.length() == 32) {
                id = id.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
            }
            accounts.put(args[i].substring(0, eq), UUID.fromString(id));
        }
        ProfileServer s = new ProfileServer(port, accounts);
        s.start();
        System.out.println("http://127.0.0.1:" + s.port());
        System.out.flush();
    }
}
