/*
 * Reads AdvancedBan's current and history punishment tables from the source database configured
 * under import.advancedban and stores each row as a Punishment through the base class's save. run
 * opens one connection and reads Punishments before PunishmentHistory, and the seen set keeps only
 * the first copy of each punishment, so an entry in both tables is kept from the active table and
 * its history copy is dropped. A row that fails to map or parse raises the skipped count and is
 * logged. A table that can't be queried is logged and left out.
 */
package uz.finex.bans.imp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import uz.finex.bans.core.BansCore;
import uz.finex.bans.model.Punishment;
import uz.finex.bans.model.PunishmentType;

/** Importer for the AdvancedBan plugin. */
public class AdvancedBanImporter extends Importer {

    /** Active punishments also stand in the history table; each is imported once, as active. */
    private final Set<String> seen = new HashSet<>();

    public AdvancedBanImporter(BansCore core) {
        super(core);
    }

    @Override
    public String name() {
        return "AdvancedBan";
    }

    @Override
    public void run() throws Exception {
        try (Connection c = open("import.advancedban")) {
            // Punishments must come first so that seen already holds the active entries when their
            // history copies arrive.
            table(c, "Punishments", true);
            table(c, "PunishmentHistory", false);
        }
    }

    private void table(Connection c, String table, boolean active) throws Exception {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
            while (rs.next()) {
                // The per-row try lets one malformed row fail without ending the table, while an
                // SQLException from the query or cursor falls to the outer catch and only logs a
                // warning.
                try {
                    row(rs, active);
                } catch (Exception e) {
                    skipped++;
                    core.log().warn("{} row skipped: {}", table, e.toString());
                }
            }
        } catch (SQLException e) {
            core.log().warn("{} not read: {}", table, e.getMessage());
        }
    }

    private void row(ResultSet rs, boolean active) throws Exception {
        // Stripping TEMP_ maps temporary and permanent kinds to one type, so "temp_mute" becomes
        // "MUTE"; any kind the switch does not list gives null and is counted as skipped.
        String t = rs.getString("punishmentType").toUpperCase(Locale.ROOT).replace("TEMP_", "");
        PunishmentType type = switch (t) {
            case "BAN" -> PunishmentType.BAN;
            case "IP_BAN" -> PunishmentType.IPBAN;
            case "MUTE" -> PunishmentType.MUTE;
            case "WARNING" -> PunishmentType.WARN;
            case "KICK" -> PunishmentType.KICK;
            default -> null;
        };
        if (type == null) {
            skipped++;
            return;
        }
        String id = rs.getString("uuid");
        // The key joins target, stripped type and start time, and HashSet.add returns false for a
        // repeat, which is dropped without counting as skipped.
        if (!seen.add(id + "|" + t + "|" + rs.getLong("start"))) return;
        UUID uuid = null;
        String ip = null;
        // For IP bans the uuid column's value is used as the address. Otherwise a 32-character id
        // gets dashes in 8-4-4-4-12 groups; an already dashed id does not match the pattern, is
        // left unchanged and still parses.
        if (type == PunishmentType.IPBAN) {
            ip = id;
        } else {
            uuid = UUID.fromString(id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
        }
        // Any negative end is stored as -1, and other values are kept as they are.
        long end = rs.getLong("end");
        Punishment p = new Punishment(type, uuid,
                nz(rs.getString("name"), "?"),
                ip,
                nz(rs.getString("reason"), "Imported from AdvancedBan"),
                null,
                nz(rs.getString("operator"), "Console"),
                rs.getLong("start"),
                end < 0 ? -1 : end,
                false,
                "advancedban");
        // History rows and types whose isPersistent is false are always stored inactive.
        p.setActive(active && type.isPersistent());
        save(p);
    }
}
