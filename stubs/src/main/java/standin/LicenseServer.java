// Stand-in for the FinExBans licence server (not the real one): refuses every activation.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/** POST (or anything) to .../activate: 200 {"ok":false,"error":...}; any other path: 404. */
public final class LicenseServer extends Http {

    /** Binds 127.0.0.1:port (0 = any free port); start() serves. */
    public LicenseServer(int port) {
        super(port);
    }

    @Override
    void answer(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        JsonObject body = new JsonObject();
        int status;
        if (ex.getRequestURI().getPath().endsWith("/activate")) {
            status = 200;
            body.addProperty("ok", false);
            body.addProperty("error", "licence refused by the stand-in licence server");
        } else {
            status = 404;
            body.addProperty("ok", false);
            body.addProperty("error", "not found");
        }
        reply(ex, status, body);
    }

    /** java -cp velocity-standin-1.0.0-proxy.jar standin.LicenseServer [port, default 8090] */
    public static void main(String[] args) {
        LicenseServer s = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        s.start();
        System.out.println("http://127.0.0.1:" + s.port() + "/api/license");
        System.out.flush();
    }
}
