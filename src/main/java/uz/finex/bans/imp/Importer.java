/*
 * Base for one-shot migrations: a subclass's run opens its source with open, maps each record to a
 * Punishment and passes it to save, which records the target's name, inserts the punishment into
 * this plugin's database and counts it. imported and skipped are plain counters that subclasses
 * and save raise during run and that callers read afterwards. open builds a JDBC connection from
 * one config section, and resolve anchors relative file paths at the server root.
 */
package uz.finex.bans.imp;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Locale;

import uz.finex.bans.core.BansCore;
import uz.finex.bans.core.Settings;
import uz.finex.bans.db.Dialect;
import uz.finex.bans.model.Punishment;

/** Base for migration from other punishment plugins. */
public abstract class Importer {

    protected final BansCore core;
    /**
     * Neither counter is ever reset here, so a second run on the same instance adds to the first
     * run's totals.
     */
    protected int imported;
    protected int skipped;

    protected Importer(BansCore core) {
        this.core = core;
    }

    public abstract String name();

    public abstract void run() throws Exception;

    public int imported() {
        return imported;
    }

    public int skipped() {
        return skipped;
    }

    /**
     * The name is remembered only when there is a target UUID, so address-only entries skip it;
     * imported is raised only after insert returns without throwing.
     */
    protected void save(Punishment p) throws Exception {
        if (p.getTarget() != null) {
            core.service().db().rememberName(p.getTarget(), p.getTargetName());
        }
        core.service().db().insert(p);
        imported++;
    }

    // ---------- source database connection ----------

    protected Connection open(String section) throws Exception {
        Settings c = core.config();
        Dialect d = Dialect.parse(c.getString(section + ".type", ""));
        // Loading the driver by name throws if it is not on the classpath, before any connection
        // is tried.
        Class.forName(d.driverClass());
        if (d == Dialect.SQLITE) {
            Path f = resolve(c.getString(section + ".file", ""));
            return DriverManager.getConnection("jdbc:sqlite:" + f);
        }
        if (d == Dialect.H2) {
            Path f = resolve(c.getString(section + ".file", ""));
            String file = f.toString();
            // H2 URLs name the database without the six-character ".mv.db" suffix, so
            // "data/bans.mv.db" becomes "data/bans"; IFEXISTS=TRUE stops H2 creating an empty
            // database and ACCESS_MODE_DATA=r opens it read-only.
            if (file.toLowerCase(Locale.ROOT).endsWith(".mv.db")) {
                file = file.substring(0, file.length() - 6);
            }
            return DriverManager.getConnection(
                    "jdbc:h2:" + file + ";IFEXISTS=TRUE;ACCESS_MODE_DATA=r");
        }
        // Any dialect other than SQLite and H2 falls through to a MariaDB URL, with defaults
        // localhost, 3306 and user root.
        String url = "jdbc:mariadb://" + c.getString(section + ".host", "localhost") + ":"
                + c.getInt(section + ".port", 3306) + "/"
                + c.getString(section + ".database", "");
        return DriverManager.getConnection(url,
                c.getString(section + ".username", "root"),
                c.getString(section + ".password", ""));
    }

    protected Path resolve(String path) {
        Path p = Path.of(path);
        if (p.isAbsolute()) {
            return p;
        }
        // Going up two levels from the data folder, e.g. plugins/Bans with "banned-players.json",
        // gives the server folder plus that file; with no grandparent it stops at the parent, and
        // with no parent the relative path is returned as is.
        Path root = core.platform().dataDir().toAbsolutePath().getParent(); // plugins/
        if (root != null && root.getParent() != null) {
            root = root.getParent(); // server root
        }
        return root == null ? p : root.resolve(p);
    }

    /**
     * Null, empty and whitespace-only values all take the default.
     */
    protected static String nz(String s, String def) {
        return s == null || s.isBlank() ? def : s;
    }
}
