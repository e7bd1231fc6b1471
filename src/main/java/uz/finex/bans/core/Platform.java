package uz.finex.bans.core;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;

/**
 * The surface the shared code needs from a platform.
 */
public interface Platform {

    Log log();

    Path dataDir();

    /** Bundled resource. */
    InputStream resource(String path);

    /**
     * Also sent in the license request body and User-Agent.
     */
    String version();

    /** Run on the thread that is safe for the platform API. */
    void sync(Runnable task);

    /** Schedule a repeating asynchronous task. */
    void repeatAsync(Runnable task, long period);

    Collection<? extends OnlinePlayer> onlinePlayers();

    /**
     * Returns null when that player is not online; Permissions.has relies on this.
     */
    OnlinePlayer player(UUID uuid);

    /** Exact-name lookup of an online player. */
    OnlinePlayer playerExact(String name);

    /** The console sender. */
    Sender console();

    boolean luckPermsInstalled();

    boolean onlineMode();
}
