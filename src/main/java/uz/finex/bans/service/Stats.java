/*
 * Keeps a snapshot of how many unexpired punishments of each lasting type are active, as counted
 * in the database. As a punishment listener, it schedules a full recount on the service workers
 * after each punish or pardon. count reads the last snapshot without blocking.
 */
package uz.finex.bans.service;

import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import uz.finex.bans.api.PunishmentListener;
import uz.finex.bans.core.BansCore;
import uz.finex.bans.model.Punishment;
import uz.finex.bans.model.PunishmentType;

/** Counts of active punishments, re-counted when one is issued or lifted. */
public class Stats implements PunishmentListener {

    private final BansCore core;
    /**
     * Replaced whole on each refresh, so a reader never sees a half-filled map.
     */
    private volatile Map<PunishmentType, Integer> counts = new EnumMap<>(PunishmentType.class);

    public Stats(BansCore core) {
        this.core = core;
    }

    public void refresh() throws SQLException {
        Map<PunishmentType, Integer> fresh = new EnumMap<>(PunishmentType.class);
        long now = System.currentTimeMillis();
        for (PunishmentType t : PunishmentType.values()) {
            // KICK is skipped, so count(KICK) is always 0.
            if (t.isPersistent()) fresh.put(t, core.service().db().countActive(t, now));
        }
        counts = fresh;
    }

    /** Active, unexpired punishments of this type at the last count. */
    public int count(PunishmentType type) {
        return counts.getOrDefault(type, 0);
    }

    @Override
    public void onPunish(Punishment punishment) {
        recount();
    }

    @Override
    public void onPardon(PunishmentType type, UUID uuid, String ip, long id,
                         UUID operator, String operatorName, String reason) {
        recount();
    }

    private void recount() {
        // Runs off the caller's thread; async logs any failure, and the old counts stay in place.
        core.service().async(() -> { refresh(); return null; });
    }
}
