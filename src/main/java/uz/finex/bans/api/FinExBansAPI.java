/*
 * Exposes punishment issuing, pardoning, lookups and listener registration through one static
 * instance that install sets and get and available read. Every issuing method funnels into punish,
 * which resolves the target and builds a Punishment inside core.service().async. It then hands the
 * record to core.service().punish, announces the saved result and applies enforcement through
 * core.platform().sync. Most queries wrap a database read in core.service().async and return a
 * future, while isMuted and cachedMute read the service's mute cache directly. Listeners sit in a
 * copy-on-write list that firePunish and firePardon iterate.
 */
package uz.finex.bans.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import uz.finex.bans.core.BansCore;
import uz.finex.bans.core.OnlinePlayer;
import uz.finex.bans.db.Database;
import uz.finex.bans.model.Punishment;
import uz.finex.bans.model.PunishmentType;
import uz.finex.bans.service.NameResolver;

/**
 * Public developer API for FinExBans.
 *
 * <pre>{@code
 * if (FinExBansAPI.available()) {
 *     Optional<Punishment> mute = FinExBansAPI.get().activeMute(playerUuid).join();
 * }
 * }</pre>
 */
public final class FinExBansAPI {

    /** Duration value meaning "never expires". */
    public static final long PERMANENT = -1L;

    /**
     * Null until install runs; get throws while it is null and available reports whether it is
     * set.
     */
    private static FinExBansAPI instance;

    private final BansCore core;
    /**
     * Copy-on-write means the fire methods iterate a snapshot, so a listener that adds or removes
     * listeners during a callback does not break the loop.
     */
    private final List<PunishmentListener> listeners = new CopyOnWriteArrayList<>();

    private FinExBansAPI(BansCore core) {
        this.core = core;
    }

    /* ---------- lifecycle ---------- */

    /** Installs the API instance. Internal use only. */
    public static void install(BansCore core) {
        // Each call replaces the previous instance, and listeners registered on the old instance
        // are not carried over because the list belongs to the instance.
        instance = new FinExBansAPI(core);
    }

    /** @return the running API instance. @throws IllegalStateException if the plugin is not enabled */
    public static FinExBansAPI get() {
        if (instance == null) {
            throw new IllegalStateException("FinExBans is not enabled");
        }
        return instance;
    }

    /** @return true when the plugin is up and the API can be used. */
    public static boolean available() {
        return instance != null;
    }

    /* ---------- issuing punishments ---------- */

    public CompletableFuture<Punishment> ban(UUID target, String reason, long duration,
                                             UUID operator, String operatorName, boolean silent) {
        return punish(PunishmentType.BAN, target, null, reason, duration, operator, operatorName, silent);
    }

    public CompletableFuture<Punishment> ipBan(UUID target, String reason, long duration,
                                               UUID operator, String operatorName, boolean silent) {
        return punish(PunishmentType.IPBAN, target, null, reason, duration, operator, operatorName, silent);
    }

    public CompletableFuture<Punishment> mute(UUID target, String reason, long duration,
                                              UUID operator, String operatorName, boolean silent) {
        return punish(PunishmentType.MUTE, target, null, reason, duration, operator, operatorName, silent);
    }

    public CompletableFuture<Punishment> warn(UUID target, String reason,
                                              UUID operator, String operatorName, boolean silent) {
        // Warnings and kicks always pass PERMANENT, so their stored expiry is -1.
        return punish(PunishmentType.WARN, target, null, reason, PERMANENT, operator, operatorName, silent);
    }

    public CompletableFuture<Punishment> kick(UUID target, String reason,
                                              UUID operator, String operatorName, boolean silent) {
        return punish(PunishmentType.KICK, target, null, reason, PERMANENT, operator, operatorName, silent);
    }

    /** Punish a player by name; offline players are looked up in the database or resolved by name. */
    public CompletableFuture<Punishment> punishByName(PunishmentType type, String name, String reason,
                                                      long duration, UUID operator, String operatorName,
                                                      boolean silent) {
        // Passes a null UUID, so punish tries an exact online name match first, then a database
        // lookup, then the name resolver.
        return punish(type, null, name, reason, duration, operator, operatorName, silent);
    }

    private CompletableFuture<Punishment> punish(PunishmentType type, UUID uuid, String name,
                                                 String reason, long duration, UUID operator,
                                                 String operatorName, boolean silent) {
        // Defaults are filled in on the calling thread before the async stage: a null operator
        // name becomes the console-name text, and a null or blank reason becomes default-reason.
        final String op = operatorName == null ? core.lang().raw(null, "console-name") : operatorName;
        final String rs = (reason == null || reason.isBlank())
                ? core.lang().raw(null, "default-reason") : reason;

        return core.service().async(() -> {
            Database.StoredPlayer target = null;
            // Resolution order: a UUID looks up the online player by UUID, otherwise a name looks
            // up the online player by exact name. An offline name is tried in the database, then
            // the resolver; an offline UUID is looked up in the database. An online player
            // supplies the current IP.
            OnlinePlayer online = uuid != null ? core.platform().player(uuid)
                    : name != null ? core.platform().playerExact(name) : null;
            if (online != null) {
                target = new Database.StoredPlayer(online.uuid(), online.name(), online.ip());
            } else if (name != null) {
                target = core.service().db().lookup(name);
                if (target == null) {
                    NameResolver.Resolved r = core.names().resolve(name);
                    if (r != null) {
                        // Stores the resolved UUID and name so later database lookups by this name
                        // succeed without the resolver; the resolver gives no IP, so this target's
                        // IP is null.
                        core.service().db().rememberName(r.uuid(), r.name());
                        target = new Database.StoredPlayer(r.uuid(), r.name(), null);
                    }
                }
            } else {
                target = core.service().db().lookupUuid(uuid);
            }
            // Thrown inside the async stage, so the following thenCompose and thenApply stages do
            // not run and nothing is stored, announced or enforced.
            if (target == null) throw new IllegalArgumentException("unknown player");
            // An IP is recorded only for IPBAN, or for MUTE when mute.ip-scope is true (the
            // default). Any target that came from the resolver has no IP, so an IPBAN on it fails
            // just below.
            boolean muteIp = type == PunishmentType.MUTE
                    && core.config().getBoolean("mute.ip-scope", true);
            String ip = (type == PunishmentType.IPBAN || muteIp) ? target.ip() : null;
            if (type == PunishmentType.IPBAN && ip == null) {
                throw new IllegalArgumentException("no known IP for " + target.name());
            }

            // Expiry is -1 for PERMANENT, otherwise now plus duration; for example, duration
            // 3600000 at now 1000 gives 3601000.
            long now = System.currentTimeMillis();
            return new Punishment(type, target.uuid(), target.name(), ip, rs, operator,
                    op, now, duration == PERMANENT ? -1 : now + duration, silent, core.serverName());
        }).thenCompose(core.service()::punish).thenApply(saved -> {
            core.alerts().announce(saved);
            core.platform().sync(() -> core.enforcer().apply(saved));
            return saved;
        });
    }

    /* ---------- pardon ---------- */

    public CompletableFuture<Integer> pardon(PunishmentType type, UUID target,
                                             UUID operator, String operatorName, String reason) {
        // Unlike punish, only a null reason gets the default here; a blank reason is kept as
        // given.
        String op = operatorName == null ? core.lang().raw(null, "console-name") : operatorName;
        String rs = reason == null ? core.lang().raw(null, "default-pardon-reason") : reason;
        // Passes a null IP, so this pardons by UUID only. Online mutes are refreshed whenever at
        // least one record was lifted, whatever the type.
        return core.service().pardon(type, target, null, operator, op, rs)
                .thenApply(n -> {
                    if (n > 0) core.platform().sync(core.service()::refreshOnlineMutes);
                    return n;
                });
    }

    /* ---------- queries ---------- */

    /** @return true if the player currently has an active mute (fast, in-memory). */
    public boolean isMuted(UUID uuid) {
        // No database read; the answer depends entirely on the service's mute cache.
        return core.service().cachedMute(uuid) != null;
    }

    /** @return the cached active mute for the player, if any (fast, in-memory). */
    public Optional<Punishment> cachedMute(UUID uuid) {
        return Optional.ofNullable(core.service().cachedMute(uuid));
    }

    public CompletableFuture<Optional<Punishment>> activeBan(UUID uuid) {
        return active(PunishmentType.BAN, uuid);
    }

    public CompletableFuture<Optional<Punishment>> activeMute(UUID uuid) {
        return active(PunishmentType.MUTE, uuid);
    }

    public CompletableFuture<Optional<Punishment>> active(PunishmentType type, UUID uuid) {
        // The time is taken when the method is called, not when the query runs, so activeness is
        // judged at the moment of the call.
        long now = System.currentTimeMillis();
        return core.service().async(() ->
                Optional.ofNullable(core.service().db().findActive(type, uuid, null, now)));
    }

    public CompletableFuture<Optional<Punishment>> activeIpBan(String ip) {
        long now = System.currentTimeMillis();
        return core.service().async(() ->
                Optional.ofNullable(core.service().db().findActive(PunishmentType.IPBAN, null, ip, now)));
    }

    /** @return up to {@code limit} entries of a player's punishment history. */
    public CompletableFuture<List<Punishment>> history(UUID uuid, int limit) {
        // Passes an empty string as the name argument of history.
        return core.service().async(() -> core.service().db().history(uuid, "", limit));
    }

    /** @return the number of a player's active warnings since the given time. */
    public CompletableFuture<Integer> warnings(UUID uuid, long since) {
        return core.service().async(() -> core.service().db().countActiveWarns(uuid, since));
    }

    /** @return accounts sharing an IP with the player (offline alt detection). */
    public CompletableFuture<List<Database.Alt>> alts(UUID uuid) {
        return core.service().async(() -> core.service().db().altsOf(uuid));
    }

    /* ---------- listeners ---------- */

    public void addListener(PunishmentListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PunishmentListener listener) {
        listeners.remove(listener);
    }

    /** Notify listeners of a new punishment. Internal use only. */
    public void firePunish(Punishment p) {
        // Each listener has its own try/catch on Throwable, so one failing listener is logged and
        // the rest are still notified.
        for (PunishmentListener l : listeners) {
            try {
                l.onPunish(p);
            } catch (Throwable t) {
                core.log().warn("Punishment listener {} threw: {}", l.getClass().getName(), t.toString());
            }
        }
    }

    /** Notify listeners of lifted punishments. Internal use only. */
    public void firePardon(PunishmentType type, UUID uuid, String ip, long id,
                           UUID operator, String operatorName, String reason) {
        // Same isolation as firePunish: a throwing listener is logged and skipped.
        for (PunishmentListener l : listeners) {
            try {
                l.onPardon(type, uuid, ip, id, operator, operatorName, reason);
            } catch (Throwable t) {
                core.log().warn("Punishment listener {} threw: {}", l.getClass().getName(), t.toString());
            }
        }
    }
}
