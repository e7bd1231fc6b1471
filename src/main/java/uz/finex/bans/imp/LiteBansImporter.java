/*
 * Migrates LiteBans bans, mutes, warnings and kicks from the database configured under
 * import.litebans, with each table name made from the configured prefix. run first loads a
 * UUID-to-name map from the history table, then reads the four punishment tables in turn on the
 * same connection. row uses the map to name targets, turns a ban on an address-only entry or with
 * ipban set into an IP ban, and copies removal details onto inactive entries. Failing rows count
 * as skipped and are logged, and a table that can't be queried is logged and left out; row depends
 * on run having filled the map first.
 */
package uz.finex.bans.imp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import uz.finex.bans.core.BansCore;
import uz.finex.bans.model.Punishment;
import uz.finex.bans.model.PunishmentType;

/** Importer for the LiteBans plugin. */
public class LiteBansImporter extends Importer {

    /**
     * Maps a UUID string to a player name; it is filled only by run, before any table is read.
     */
    private final Map<String, String> names = new HashMap<>();

    public LiteBansImporter(BansCore core) {
        super(core);
    }

    @Override
    public String name() {
        return "LiteBans";
    }

    @Override
    public void run() throws Exception {
        String prefix = core.config().getString("import.litebans.table-prefix", "litebans_");
        try (Connection c = open("import.litebans")) {
            // name cache from history, latest name per UUID wins
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT uuid, name FROM " + prefix
                         + "history ORDER BY date ASC")) {
                // Rows come oldest first, so a later put overwrites an earlier one and the most
                // recent name for each UUID remains.
                while (rs.next()) {
                    names.put(rs.getString(1), rs.getString(2));
                }
            }
            table(c, prefix + "bans", PunishmentType.BAN);
            table(c, prefix + "mutes", PunishmentType.MUTE);
            table(c, prefix + "warnings", PunishmentType.WARN);
            table(c, prefix + "kicks", PunishmentType.KICK);
        }
    }

    private void table(Connection c, String table, PunishmentType baseType) throws Exception {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
            while (rs.next()) {
                try {
                    row(rs, baseType);
                } catch (Exception e) {
                    skipped++;
                    core.log().warn("{} row skipped: {}", table, e.toString());
                }
            }
        } catch (SQLException e) {
            core.log().warn("{} not read: {}", table, e.getMessage());
        }
    }

    private void row(ResultSet rs, PunishmentType baseType) throws Exception {
        String uuidStr = rs.getString("uuid");
        String ip = rs.getString("ip");
        // A null uuid or one starting with "#" is taken as an entry with no player, targeting only
        // the address.
        boolean ipOnly = uuidStr == null || uuidStr.startsWith("#");

        UUID uuid = ipOnly ? null : UUID.fromString(uuidStr);
        PunishmentType type = baseType;
        // Only bans can become IP bans; mutes, warnings and kicks keep their base type even when
        // they are address-only.
        if (baseType == PunishmentType.BAN && (ipOnly || rs.getInt("ipban") == 1)) {
            type = PunishmentType.IPBAN;
        }
        // An IP ban needs a real address, so a missing or "#"-prefixed ip skips the row and counts
        // it.
        if (type == PunishmentType.IPBAN && (ip == null || ip.startsWith("#"))) {
            skipped++;
            return;
        }

        // Address-only entries are named by their address, or "?" if it is blank; players get
        // their latest history name, falling back to the first eight characters of the UUID
        // string, e.g. "1a2b3c4d".
        String name = uuid == null ? nz(ip, "?") : names.getOrDefault(uuidStr, uuidStr.substring(0, 8));
        long time = rs.getLong("time");
        long until = rs.getLong("until"); // absolute end; <=0 means permanent
        long expires = until <= 0 ? -1 : until;
        String opUuid = rs.getString("banned_by_uuid");
        UUID operator = null;
        try {
            // The operator UUID is optional: a "#" value or one that is not a UUID leaves it null,
            // while the operator's name is still kept.
            operator = opUuid != null && !opUuid.startsWith("#") ? UUID.fromString(opUuid) : null;
        } catch (IllegalArgumentException ignored) {
            // operator id is not a UUID
        }

        Punishment p = new Punishment(type, uuid,
                name,
                type == PunishmentType.IPBAN || type == PunishmentType.MUTE ? ip : null,
                nz(rs.getString("reason"), "Imported from LiteBans"),
                operator,
                nz(rs.getString("banned_by_name"), "Console"),
                time,
                expires,
                rs.getInt("silent") == 1,
                "litebans");

        // Only rows flagged active with a type whose isPersistent is true stay active.
        boolean active = rs.getInt("active") == 1 && type.isPersistent();
        p.setActive(active);
        // Removal details are copied only for inactive rows with a remover name; a missing removal
        // date falls back to the punishment's start time, and a missing reason becomes an empty
        // string.
        if (!active && rs.getString("removed_by_name") != null) {
            String rb = rs.getString("removed_by_uuid");
            UUID rbu = null;
            try {
                rbu = rb != null && !rb.startsWith("#") ? UUID.fromString(rb) : null;
            } catch (IllegalArgumentException ignored) {
                // non-uuid remover
            }
            p.restoreRemoval(rbu,
                    rs.getString("removed_by_name"),
                    rs.getTimestamp("removed_by_date") == null ? time
                            : rs.getTimestamp("removed_by_date").getTime(),
                    nz(rs.getString("removed_by_reason"), ""));
        }
        save(p);
    }
}
