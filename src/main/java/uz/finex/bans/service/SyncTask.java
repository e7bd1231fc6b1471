/*
 * Periodically reconciles online players with the active punishments in the database, keeping the
 * service's mute cache current and enforcing bans issued while players are online. run snapshots
 * each player's UUID and IP on the platform's sync path, queries the database off-thread with that
 * snapshot, and hands the returned rows back to apply on the sync path. apply first refreshes
 * mutes, then announces mutes that are gone, then kicks players whose bans matched.
 */
package uz.finex.bans.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import uz.finex.bans.core.BansCore;
import uz.finex.bans.core.OnlinePlayer;
import uz.finex.bans.model.Punishment;
import uz.finex.bans.model.PunishmentType;

/** Re-checks online players against active punishments: caches new mutes, announces lifted ones and kicks banned players. */
public class SyncTask implements Runnable {

    private final BansCore core;

    public SyncTask(BansCore core) {
        this.core = core;
    }

    @Override
    public void run() {
        core.platform().sync(() -> {
            Map<UUID, String> online = new HashMap<>();
            for (OnlinePlayer p : core.platform().onlinePlayers()) {
                online.put(p.uuid(), p.ip());
            }
            // With nobody online there is nothing to match, so no query is issued.
            if (online.isEmpty()) return;

            Set<String> ips = new HashSet<>();
            // Players without a known address can only be matched by UUID.
            for (String ip : online.values()) if (ip != null) ips.add(ip);

            // Fixed before the async hop and passed into the query together with the snapshot.
            long now = System.currentTimeMillis();
            core.service().async(() -> core.service().db().activeFor(online.keySet(), ips, now))
                .thenAccept(rows -> core.platform().sync(() -> apply(online, rows)));
        });
    }

    /**
     * Cross-checks every returned row against every snapshot player, so one address-based row can
     * hit several players sharing that IP. Players who left since the snapshot are skipped because
     * player() then returns null, and players who joined since are not considered until the next
     * run.
     */
    private void apply(Map<UUID, String> online, List<Punishment> rows) {
        Set<UUID> mutedNow = new HashSet<>();
        List<OnlinePlayer> toKick = new ArrayList<>();
        List<Punishment> kickWith = new ArrayList<>();

        for (Punishment p : rows) {
            for (Map.Entry<UUID, String> e : online.entrySet()) {
                boolean byUuid = p.getTarget() != null && p.getTarget().equals(e.getKey());
                boolean byIp = p.getIp() != null && p.getIp().equals(e.getValue());
                if (!byUuid && !byIp) continue;
                if (p.getType() == PunishmentType.MUTE) {
                    mutedNow.add(e.getKey());
                    Punishment cached = core.service().cachedMute(e.getKey());
                    // The cache is rewritten only when the active mute differs by id, so an
                    // unchanged mute keeps its cached object.
                    if (cached == null || cached.getId() != p.getId()) core.service().cacheMute(e.getKey(), p);
                } else if (p.getType().blocksLogin()) {
                    OnlinePlayer pl = core.platform().player(e.getKey());
                    // A non-IP ban matched only through a shared address does not kick; for
                    // example, player B on A's address stays online when A gets a UUID ban, but an
                    // IPBAN row kicks both.
                    if (pl != null && (byUuid || p.getType() == PunishmentType.IPBAN)) {
                        toKick.add(pl);
                        kickWith.add(p);
                    }
                }
            }
        }

        // An online player who still has a cached mute but matched no MUTE row in this run has had
        // the mute lifted or expired, so the cache entry is dropped and the player is told.
        for (UUID uuid : online.keySet()) {
            if (!mutedNow.contains(uuid) && core.service().cachedMute(uuid) != null) {
                core.service().forget(uuid);
                OnlinePlayer pl = core.platform().player(uuid);
                if (pl != null) pl.send(core.lang().msg(pl, "unmuted"));
            }
        }
        // Kicks run after both loops, using the parallel lists: index i of kickWith is the
        // punishment shown on player i's screen.
        for (int i = 0; i < toKick.size(); i++) {
            toKick.get(i).kick(core.enforcer().screen(toKick.get(i), kickWith.get(i)));
        }
    }
}
