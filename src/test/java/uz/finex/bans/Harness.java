package uz.finex.bans;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import standin.LicenseServer;
import standin.StandInProxy;
import uz.finex.bans.velocity.FinExBans;

/** The plug-in on the stand-in proxy, started as the proxy starts it, with what it prints. */
public class Harness implements AutoCloseable {

    public final Path root;
    public final Path data;
    public final StandInProxy proxy;
    /**
     * Started before config.yml is written, since the file embeds its port().
     */
    private final LicenseServer license = new LicenseServer(0);
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private int mark;

    /** Boots with a config.yml of these lines, the licence server pointed at the stand-in. */
    public Harness(String config) throws Exception {
        // Off-line mode, so joining players get the UUIDs that uuid(name) computes.
        this(config, false);
    }

    public Harness(String config, boolean onlineMode) throws Exception {
        root = Files.createTempDirectory("finexbans");
        data = root.resolve("plugins/finexbans");
        Files.createDirectories(data);
        license.start();
        // The test's config follows the licence section, so it must start with top-level keys; an
        // empty string leaves only that section.
        Files.writeString(data.resolve("config.yml"),
                "license:\n  server: \"http://127.0.0.1:" + license.port() + "/api/license\"\n" + config);
        proxy = new StandInProxy(root, onlineMode, new PrintStream(printed, true, StandardCharsets.UTF_8));
        proxy.load(FinExBans.class);
        proxy.start();
    }

    /** One line typed at the proxy's console. */
    public Harness run(String line) {
        // The mark is taken before the command runs, so its own output, even when printed at once,
        // falls within since().
        mark = printed.toString(StandardCharsets.UTF_8).length();
        proxy.handle(line);
        return this;
    }

    /** Everything printed since the last {@link #run}. */
    public String since() {
        return printed.toString(StandardCharsets.UTF_8).substring(mark);
    }

    /** Waits until the output since the last run holds the text, and returns that output. */
    public String await(String text) throws InterruptedException {
        // Output can arrive after run returns, so this polls every 20 ms for up to 10 s.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!since().contains(text)) {
            if (System.nanoTime() > end) fail("no '" + text + "' in:\n" + since());
            Thread.sleep(20);
        }
        return since();
    }

    /** The off-line UUID the stand-in proxy gives a player of this name. */
    public static UUID uuid(String name) {
        // Version 3 UUID of "OfflinePlayer:" plus the name; case matters, so "steve" and "Steve"
        // differ.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        proxy.shutdown();
        license.stop();
    }
}
