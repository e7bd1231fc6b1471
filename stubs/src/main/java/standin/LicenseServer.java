// Stand-in for the FinExBans licence server (not the real one): refuses every activation.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** POST (or anything) to .../activate: 200 {"ok":false,"error":...}; any other path: 404. */
public final class LicenseServer {

    private final HttpServer server;

    /** Binds 127.0.0.1:port (0 = any free port); start() serves. */
    public LicenseServer(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::answer);
    }

    public void start() {
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange ex) throws IOException {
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
        Http.reply(ex, status, body);
    }

    /** java -cp velocity-standin-1.0.0-proxy.jar standin.LicenseServer [port, default 8090] */
    public static void main(String[] args) {
        LicenseServer s = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        s.start();
        System.out.println("http://127.0.0.1:" + s.port() + "/api/license");
        System.out.flush();
    }
}
