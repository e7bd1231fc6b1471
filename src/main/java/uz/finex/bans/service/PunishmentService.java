package uz.finex.bans.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import uz.finex.bans.api.FinExBansAPI;
import uz.finex.bans.core.BansCore;
import uz.finex.bans.core.OnlinePlayer;
import uz.finex.bans.db.Database;
import uz.finex.bans.model.Punishment;
import uz.finex.bans.model.PunishmentType;

/** Storage work off the caller's thread, and the cache of online players' mutes. */
public class PunishmentService {

    private final BansCore core;
    private final Database db;
    /**
     * Keyed by player UUID. An IP mute can sit here under several UUIDs at once.
     */
    private final Map<UUID, Punishment> mutes = new ConcurrentHashMap<>();
    private final ExecutorService workers;

    public PunishmentService(BansCore core, Database db) {
        this.core = core;
        this.db = db;
        AtomicInteger n = new AtomicInteger();
        // Four daemon threads, so pending work never keeps the JVM alive on exit.
        this.workers = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "FinExBans-worker-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public Database db() {
        return db;
    }

    /** Runs a task on the plugin's workers; a task that throws is logged and completes exceptionally. */
    public <T> CompletableFuture<T> async(Callable<T> task) {
        CompletableFuture<T> f = new CompletableFuture<>();
        workers.execute(() -> {
            try {
                // Completes on the worker thread, so non-async callbacks chained on f run there
                // too.
                f.complete(task.call());
            } catch (Throwable t) {
                core.log().warn("Background task failed: {}", t.toString());
                f.completeExceptionally(t);
            }
        });
        return f;
    }

    /** Stores a new punishment and tells the API listeners. */
    public CompletableFuture<Punishment> punish(Punishment p) {
        return async(() -> {
            // Stored before the listeners fire, because Stats recounts from storage.
            db.insert(p);
            FinExBansAPI.get().firePunish(p);
            return p;
        });
    }

    /** Lifts every active punishment of this type on the UUID (or IP); completes with the count. */
    public CompletableFuture<Integer> pardon(PunishmentType type, UUID uuid, String ip,
                                             UUID operator, String operatorName, String reason) {
        return async(() -> {
            int n = db.deactivate(type, uuid, ip, operator, operatorName, System.currentTimeMillis(), reason);
            // Clears only this UUID's entry.
            if (type == PunishmentType.MUTE && uuid != null) cacheMute(uuid, null);
            // An IP pardon drops every cached mute issued on that address, whatever UUID holds it.
            if (type == PunishmentType.MUTE && uuid == null && ip != null) mutes.values().removeIf(m -> ip.equals(m.getIp()));
            // The id is -1 because a pardon can lift several rows at once.
            if (n > 0) FinExBansAPI.get().firePardon(type, uuid, ip, -1, operator, operatorName, reason);
            return n;
        });
    }

    // ───── mute cache ─────

    public void cacheMute(UUID uuid, Punishment mute) {
        if (mute == null) mutes.remove(uuid);
        else mutes.put(uuid, mute);
    }

    /** The cached active mute, or null once it has expired. */
    public Punishment cachedMute(UUID uuid) {
        // A null UUID never has a mute.
        Punishment p = uuid == null ? null : mutes.get(uuid);
        return p != null && p.isCurrentlyActive(System.currentTimeMillis()) ? p : null;
    }

    public void forget(UUID uuid) {
        mutes.remove(uuid);
    }

    /** Re-reads the active mute of everyone online, by UUID and, for IP-scoped mutes, by address. */
    public void refreshOnlineMutes() {
        for (OnlinePlayer p : core.platform().onlinePlayers()) {
            UUID uuid = p.uuid();
            String ip = p.ip();
            // UUID and address are taken now, so the lookup still works if the player leaves
            // before it runs.
            async(() -> db.findActive(PunishmentType.MUTE, uuid, ip, System.currentTimeMillis()))
                    .thenAccept(mute -> cacheMute(uuid, mute));
        }
    }

    /** Drops expired mutes and tells their players who are online. */
    public void sweep() {
        long now = System.currentTimeMillis();
        mutes.forEach((uuid, mute) -> {
            // ConcurrentHashMap allows removal during forEach.
            if (mute.isCurrentlyActive(now)) return;
            // Two-argument remove spares a newer mute cached for the same UUID meanwhile.
            mutes.remove(uuid, mute);
            OnlinePlayer p = core.platform().player(uuid);
            // The message goes out on the platform's main thread.
            if (p != null) core.platform().sync(() -> p.send(core.lang().msg(p, "unmuted")));
        });
    }

    public void shutdown() {
        workers.shutdown();
        try {
            // Waits up to 5 s for queued storage work before the database closes.
            workers.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        db.close();
    }
}
