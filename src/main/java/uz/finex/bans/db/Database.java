/*
 * Persists punishments, player names and per-address login history in a relational store reached
 * through a HikariCP pool, with the engine chosen from settings. The constructor builds the pool
 * and then creates the three tables and their indexes, so every query method can assume the schema
 * exists. Each query method borrows a pooled connection, runs one or a few parameterised
 * statements and hands the connection back through try-with-resources. Rows read from the
 * punishments table all pass through one mapper that rebuilds Punishment objects. Lifting a
 * punishment only flips its active flag and fills the removal columns, so the row stays in the
 * ledger for history lookups.
 */
package uz.finex.bans.db;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import uz.finex.bans.core.Log;
import uz.finex.bans.core.Settings;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import uz.finex.bans.model.Punishment;
import uz.finex.bans.model.PunishmentType;

/**
 * Storage backend.
 *
 * <p>Three tables, one prefix:
 * <ul>
 *   <li><b>punishments</b> — the ledger. Active AND lifted; lifted rows carry the removal
 *       details.</li>
 *   <li><b>players</b> — every name seen, keyed by UUID, with the most recent IP.</li>
 *   <li><b>ip_history</b> — which accounts used which address and when. Drives alt
 *       detection.</li>
 * </ul>
 *
 * <p>Dialect differences are confined to {@link #createTables} and the {@link Dialect}
 * helpers. Everything else is plain SQL the backends agree on.
 */
public class Database implements AutoCloseable {

    /**
     * Shared by every query method; each borrow is returned when its try block ends, and close()
     * shuts the whole pool down.
     */
    private final HikariDataSource pool;
    /**
     * Fixed at construction; it decides the JDBC URL, the driver class and the column types used
     * in the DDL.
     */
    private final Dialect dialect;
    /**
     * Prepended to every table name by t() and to every index name by index(), so all SQL in this
     * class goes through it.
     */
    private final String prefix;
    private final Log log;

    /**
     * Any failure while building the pool or creating tables propagates out of the constructor, so
     * a Database that was constructed always has its schema in place.
     */
    public Database(Path dataDir, Settings config, Log log) throws Exception {
        this.log = log;
        // Dialect.parse maps any unrecognised or missing value to SQLITE, so a typo in
        // storage.type silently selects the embedded file store.
        this.dialect = Dialect.parse(config.getString("storage.type", "sqlite"));
        this.prefix = config.getString("storage.table-prefix", "finexbans_");

        // Runs for every dialect, so the data directory exists even when the rows live on a remote
        // server.
        Files.createDirectories(dataDir);
        HikariConfig hc = new HikariConfig();
        hc.setPoolName("FinExBans");
        hc.setDriverClassName(dialect.driverClass());

        // MYSQL and MARIADB have no case of their own and both fall to default, which always
        // builds a MariaDB URL using the MariaDB driver.
        switch (dialect) {
            case SQLITE -> {
                // WAL journaling lets readers proceed while a write is in progress, and
                // synchronous=NORMAL trades some durability on power loss for fewer disk syncs.
                hc.setJdbcUrl("jdbc:sqlite:" + dataDir.resolve("bans.db").toAbsolutePath()
                        + "?journal_mode=WAL&synchronous=NORMAL");
                // One connection serialises every statement against the single database file,
                // which avoids lock contention between pooled connections.
                hc.setMaximumPoolSize(1);
            }
            case H2 -> {
                // MODE=MySQL lets H2 accept the AUTO_INCREMENT column syntax that Dialect.idColumn
                // emits for non-SQLite engines.
                hc.setJdbcUrl("jdbc:h2:" + dataDir.resolve("bans").toAbsolutePath() + ";MODE=MySQL");
                hc.setMaximumPoolSize(1);
            }
            default -> {
                String host = config.getString("storage.host", "localhost");
                int port = config.getInt("storage.port", 3306);
                String db = config.getString("storage.database", "finexbans");
                // Appended verbatim as the URL query string; for example "useSSL=false" yields
                // ".../finexbans?useSSL=false", while a blank value adds no '?'.
                String extra = config.getString("storage.properties", "");
                hc.setJdbcUrl("jdbc:mariadb://" + host + ":" + port + "/" + db
                        + (extra.isBlank() ? "" : "?" + extra));
                hc.setUsername(config.getString("storage.username", "root"));
                hc.setPassword(config.getString("storage.password", ""));
                // Clamped so that a configured size of 0 or below still yields a pool of one
                // connection.
                hc.setMaximumPoolSize(Math.max(1, config.getInt("storage.pool-size", 4)));
                hc.addDataSourceProperty("useUnicode", "true");
                hc.addDataSourceProperty("characterEncoding", "utf8");
            }
        }
        // Values are milliseconds: a borrow waits at most 10 s, each connection is retired after
        // 25 min, and idle connections are pinged every 5 min.
        hc.setConnectionTimeout(10_000);
        hc.setMaxLifetime(1_500_000);
        hc.setKeepaliveTime(300_000);

        // The pool must exist before createTables, which borrows its first connection from it.
        this.pool = new HikariDataSource(hc);
        createTables();
    }

    public Dialect dialect() {
        return dialect;
    }

    /**
     * With the default prefix, t("punishments") gives "finexbans_punishments".
     */
    private String t(String name) {
        return prefix + name;
    }

    // ───── schema ─────

    private void createTables() throws SQLException {
        // CREATE TABLE IF NOT EXISTS makes this safe on every start, but CREATE INDEX has no such
        // guard here, so index() has to tolerate indexes that already exist.
        try (Connection c = pool.getConnection(); Statement st = c.createStatement()) {
            // expires_at holds -1 for permanent punishments, which every expiry filter below tests
            // explicitly. active and silent store 0/1, and uuid may be NULL, in which case
            // deactivate locates rows by ip instead. On SQLite every varchar becomes TEXT, so only
            // clip() keeps reasons within 512 characters there.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("punishments") + " ("
                    + "id " + dialect.idColumn() + ","
                    + "type " + dialect.varchar(8) + " NOT NULL,"
                    + "uuid " + dialect.varchar(36) + ","
                    + "name " + dialect.varchar(64) + " NOT NULL,"
                    + "ip " + dialect.varchar(45) + ","
                    + "reason " + dialect.varchar(512) + " NOT NULL,"
                    + "operator_uuid " + dialect.varchar(36) + ","
                    + "operator_name " + dialect.varchar(64) + " NOT NULL,"
                    + "created_at BIGINT NOT NULL,"
                    + "expires_at BIGINT NOT NULL,"
                    + "active INT NOT NULL DEFAULT 1,"
                    + "silent INT NOT NULL DEFAULT 0,"
                    + "server " + dialect.varchar(64) + ","
                    + "removed_by " + dialect.varchar(36) + ","
                    + "removed_name " + dialect.varchar(64) + ","
                    + "removed_at BIGINT,"
                    + "removed_reason " + dialect.varchar(512)
                    + ")");
            index(st, "idx_p_uuid", "punishments", "uuid");
            index(st, "idx_p_ip", "punishments", "ip");
            // Composite index matching the active=1 AND type=? filter shared by findActive,
            // listActive and countActive.
            index(st, "idx_p_active", "punishments", "type, active");
            index(st, "idx_p_name", "punishments", "name");

            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("players") + " ("
                    + "uuid " + dialect.varchar(36) + " PRIMARY KEY,"
                    + "name " + dialect.varchar(64) + " NOT NULL,"
                    + "ip " + dialect.varchar(45) + ","
                    + "first_seen BIGINT NOT NULL,"
                    + "last_seen BIGINT NOT NULL"
                    + ")");
            // Supports the case-insensitive name lookups, although LOWER(name) comparisons may not
            // use a plain index on every engine.
            index(st, "idx_pl_name", "players", "name");
            index(st, "idx_pl_ip", "players", "ip");

            // Keyed on (uuid, ip): one account may use many addresses and one address many accounts.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + t("ip_history") + " ("
                    + "uuid " + dialect.varchar(36) + " NOT NULL,"
                    + "name " + dialect.varchar(64) + " NOT NULL,"
                    + "ip " + dialect.varchar(45) + " NOT NULL,"
                    + "first_seen BIGINT NOT NULL,"
                    + "last_seen BIGINT NOT NULL,"
                    + "logins INT NOT NULL DEFAULT 1,"
                    + "PRIMARY KEY (uuid, ip)"
                    + ")");
            // Lets altsOf find every account on an address without scanning the whole history
            // table.
            index(st, "idx_ih_ip", "ip_history", "ip");
            index(st, "idx_ih_name", "ip_history", "name");
        }
    }

    /**
     * Failures are never thrown from here, so a missing index only costs speed and never stops
     * startup.
     */
    private void index(Statement st, String name, String table, String cols) {
        try {
            st.executeUpdate("CREATE INDEX " + prefix + name + " ON " + t(table) + " (" + cols + ")");
        } catch (SQLException e) {
            // An index that already exists is not worth a warning.
            String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
            // Engines word this error differently, so it is matched on message text; e.g. a
            // message containing "already exists" is ignored, whereas a syntax error is logged.
            if (!m.contains("exist") && !m.contains("duplicate")) log.warn("Index {} not created: {}", name, e.getMessage());
        }
    }

    // ───── punishments ─────

    /** Inserts a punishment and fills its id. */
    public void insert(Punishment p) throws SQLException {
        // The column list mirrors the setter order below; placeholder 15 is removed_at and 16 is
        // removed_reason.
        String sql = "INSERT INTO " + t("punishments") + " (type, uuid, name, ip, reason, "
                + "operator_uuid, operator_name, created_at, expires_at, active, silent, server, "
                + "removed_by, removed_name, removed_at, removed_reason) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // RETURN_GENERATED_KEYS asks the driver for the auto-increment id so the caller's object
        // can be updated.
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, p.getType().name());
            // A null target is stored as SQL NULL, which is the case deactivate's ip branch is
            // written for.
            ps.setString(2, p.getTarget() == null ? null : p.getTarget().toString());
            ps.setString(3, p.getTargetName());
            ps.setString(4, p.getIp());
            // Truncated to the 512-character column width, for example a 600-character reason
            // keeps its first 512.
            ps.setString(5, clip(p.getReason(), 512));
            ps.setString(6, p.getOperator() == null ? null : p.getOperator().toString());
            ps.setString(7, p.getOperatorName());
            ps.setLong(8, p.getCreatedAt());
            ps.setLong(9, p.getExpiresAt());
            ps.setInt(10, p.isActive() ? 1 : 0);
            ps.setInt(11, p.isSilent() ? 1 : 0);
            ps.setString(12, p.getServer());
            ps.setString(13, p.getRemovedBy() == null ? null : p.getRemovedBy().toString());
            ps.setString(14, p.getRemovedByName());
            // removed_at stays NULL when the punishment was not lifted.
            if (p.getRemovedByName() == null) ps.setNull(15, Types.BIGINT); else ps.setLong(15, p.getRemovedAt());
            ps.setString(16, clip(p.getRemovedReason(), 512));
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // If the driver returns no key row, the id on p is simply left as it was.
                if (keys.next()) p.setId(keys.getLong(1));
            }
        }
    }

    /**
     * Deactivates every active punishment of this type on the UUID, or on the IP when no
     * UUID is given. Returns the count.
     */
    public int deactivate(PunishmentType type, UUID uuid, String ip, UUID by, String byName, long at, String reason) throws SQLException {
        // uuid takes precedence: when it is non-null, the ip argument is ignored entirely. Every
        // match is lifted, so two active bans on one UUID return 2.
        String sql = "UPDATE " + t("punishments") + " SET active=0, removed_by=?, removed_name=?, removed_at=?, removed_reason=? "
                + "WHERE active=1 AND type=? AND " + (uuid != null ? "uuid=?" : "ip=?");
        try (Connection c = pool.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, by == null ? null : by.toString());
            ps.setString(2, byName);
            ps.setLong(3, at);
            ps.setString(4, clip(reason, 512));
            ps.setString(5, type.name());
            // Binds the single placeholder chosen above, either the UUID string or the address.
            ps.setString(6, uuid != null ? uuid.toString() : ip);
            return ps.executeUpdate();
        }
    }

    /**
     * Lifts the most recent active punishment of this type on this UUID.
     *
     * @return the number of rows lifted, or 0 if nothing matched
     */
    public int deactivateLatest(PunishmentType type, UUID uuid, UUID by, String byName, long at, String reason) throws SQLException {
        // Both steps share one connection, but they are not wrapped in a transaction; the UPDATE
        // re-checks active=1, so if another caller lifted the row in between, this returns 0.
        try (Connection c = pool.getConnection()) {
            long id;
            try (PreparedStatement find = c.prepareStatement(
                    "SELECT id FROM " + t("punishments") + " WHERE active=1 AND type=? AND uuid=? "
                            + "ORDER BY created_at DESC LIMIT 1")) {
                find.setString(1, type.name());
                find.setString(2, uuid.toString());
                try (ResultSet rs = find.executeQuery()) {
                    if (!rs.next()) return 0;
                    id = rs.getLong(1);
                }
            }
            // Delegates to the private overload so the same connection is reused instead of
            // borrowing a second one.
            return deactivateById(c, type, id, by, byName, at, reason);
        }
    }

    /** Lifts exactly one punishment of this type by id. Releases the connection on return. */
    public int deactivateById(PunishmentType type, long id, UUID by, String byName, long at, String reason) throws SQLException {
        // Borrows its own connection, unlike deactivateLatest, which passes in the one it already
        // holds.
        try (Connection c = pool.getConnection()) { return deactivateById(c, type, id, by, byName, at, reason); }
    }

    /**
     * The WHERE clause repeats type and active=1, so an id of another type or an already lifted
     * row updates nothing and returns 0.
     */
    private int deactivateById(Connection c, PunishmentType type, long id, UUID by, String byName, long at, String reason) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("UPDATE " + t("punishments")
                + " SET active=0, removed_by=?, removed_name=?, removed_at=?, removed_reason=? WHERE id=? AND active=1 AND type=?")) {
            ps.setString(1, by == null ? null : by.toString());
            ps.setString(2, byName);
            ps.setLong(3, at);
            ps.setString(4, clip(reason, 512));
            ps.setLong(5, id);
            ps.setString(6, type.name());
            return ps.executeUpdate();
        }
    }

    // ───── players ─────

    /** Records a login: updates or creates the player row and, when an IP is known, its history entry. */
    public void touchPlayer(UUID uuid, String name, String ip, long now) throws SQLException {
        // An update-then-insert sequence serves as an upsert that works on every dialect without
        // engine-specific syntax.
        try (Connection c = pool.getConnection()) {
            int n;
            try (PreparedStatement ps = c.prepareStatement("UPDATE " + t("players")
                    + " SET name=?, ip=?, last_seen=? WHERE uuid=?")) {
                ps.setString(1, name);
                ps.setString(2, ip);
                ps.setLong(3, now);
                ps.setString(4, uuid.toString());
                // n is the number of rows updated; 0 means this UUID has no players row yet.
                n = ps.executeUpdate();
            }
            // Only reached for a UUID never seen before, which then gets first_seen and last_seen
            // both set to now.
            if (n == 0) {
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + t("players")
                        + " (uuid, name, ip, first_seen, last_seen) VALUES (?,?,?,?,?)")) {
                    ps.setString(1, uuid.toString());
                    ps.setString(2, name);
                    ps.setString(3, ip);
                    ps.setLong(4, now);
                    ps.setLong(5, now);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    // A concurrent login may have inserted the row first.
                    if (!isDuplicate(e)) throw e;
                }
            }
            // Without an address there is nothing to key ip_history on, so the method stops after
            // the players row.
            if (ip == null) return;
            try (PreparedStatement ps = c.prepareStatement("UPDATE " + t("ip_history")
                    + " SET name=?, last_seen=?, logins=logins+1 WHERE uuid=? AND ip=?")) {
                ps.setString(1, name);
                ps.setLong(2, now);
                ps.setString(3, uuid.toString());
                ps.setString(4, ip);
                n = ps.executeUpdate();
            }
            if (n == 0) {
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + t("ip_history")
                        + " (uuid, name, ip, first_seen, last_seen, logins) VALUES (?,?,?,?,?,1)")) {
                    ps.setString(1, uuid.toString());
                    ps.setString(2, name);
                    ps.setString(3, ip);
                    ps.setLong(4, now);
                    ps.setLong(5, now);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    // Same tolerance as the players insert: a duplicate (uuid, ip) written by a
                    // concurrent login is ignored.
                    if (!isDuplicate(e)) throw e;
                }
            }
        }
    }

    /** Stores a name for a UUID if the player is not known yet; existing rows are left alone. */
    public void rememberName(UUID uuid, String name) throws SQLException {
        // first_seen and last_seen are 0 for these name-only rows, so any row written by a real
        // login sorts ahead of them in lookup and playerInfo.
        try (Connection c = pool.getConnection(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO " + t("players") + " (uuid, name, ip, first_seen, last_seen) VALUES (?,?,NULL,0,0)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.executeUpdate();
        } catch (SQLException e) {
            // An existing row for the UUID triggers a key violation, which is how "already known"
            // is detected and silently skipped.
            if (!isDuplicate(e)) throw e;
        }
    }

    // ───── lookups ─────

    /**
     * The active punishment that should stop this connection.
     *
     * <p>Matched on UUID <b>or</b> IP; permanent punishments win, then the latest expiry.
     */
    public Punishment findActive(PunishmentType type, UUID uuid, String ip, long now) throws SQLException {
        // With both a UUID and an IP, either one matching is enough; with only one given, only
        // that column is tested.
        String where = uuid != null && ip != null ? "(uuid=? OR ip=?)"
                : uuid != null ? "uuid=?" : "ip=?";
        String sql = "SELECT * FROM " + t("punishments") + " WHERE active=1 AND type=? AND " + where
                + " AND (expires_at=-1 OR expires_at>?) ORDER BY (expires_at=-1) DESC, expires_at DESC LIMIT 1";
        try (Connection c = pool.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            // Placeholder positions shift with the WHERE shape: with both uuid and ip, now is
            // parameter 4; with only one of them, it is parameter 3.
            int i = 1;
            ps.setString(i++, type.name());
            if (uuid != null) ps.setString(i++, uuid.toString());
            if (ip != null) ps.setString(i++, ip);
            ps.setLong(i, now);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? read(rs) : null; }
        }
    }

    /**
     * All still-enforceable bans, IP bans and mutes touching any of these UUIDs or IPs.
     */
    public List<Punishment> activeFor(Collection<UUID> uuids, Collection<String> ips, long now) throws SQLException {
        // With nothing to match on, no query runs, because "IN ()" is not valid SQL.
        if (uuids.isEmpty() && ips.isEmpty()) return List.of();
        StringBuilder sql = new StringBuilder("SELECT * FROM " + t("punishments")
                + " WHERE active=1 AND type IN ('BAN','IPBAN','MUTE') AND (expires_at=-1 OR expires_at>?) AND (");
        List<String> params = new ArrayList<>();
        if (!uuids.isEmpty()) {
            // For three UUIDs, "?,".repeat(3) gives "?,?,?,", and trimming the last character
            // leaves "?,?,?".
            sql.append("uuid IN (").append("?,".repeat(uuids.size())); sql.setLength(sql.length() - 1); sql.append(")");
            for (UUID u : uuids) params.add(u.toString());
        }
        if (!ips.isEmpty()) {
            if (!uuids.isEmpty()) sql.append(" OR ");
            sql.append("ip IN (").append("?,".repeat(ips.size())); sql.setLength(sql.length() - 1); sql.append(")");
            // Addresses follow the UUIDs in params, matching the order their placeholders were
            // appended.
            params.addAll(ips);
        }
        sql.append(")");
        try (Connection c = pool.getConnection(); PreparedStatement ps = c.prepareStatement(sql.toString())) {
            // now is parameter 1, so the list values start at index 2.
            ps.setLong(1, now);
            for (int i = 0; i < params.size(); i++) ps.setString(i + 2, params.get(i));
            return readAll(ps);
        }
    }

    /** Everything this account or name has ever had against it, newest first. */
    public List<Punishment> history(UUID uuid, String name, int limit) throws SQLException {
        // Matching on the stored name as well as the UUID also returns rows recorded under that
        // name, ignoring letter case.
        String sql = "SELECT * FROM " + t("punishments") + " WHERE uuid=? OR LOWER(name)=LOWER(?) ORDER BY created_at DESC LIMIT ?";
        try (Connection c = pool.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, uuid == null ? "" : uuid.toString());
            ps.setString(2, name);
            ps.setInt(3, limit);
            return readAll(ps);
        }
    }

    /** Active, unexpired punishments of one type, newest first. */
    public List<Punishment> listActive(PunishmentType type, int limit, int offset) throws SQLException {
        String sql = "SELECT * FROM " + t("punishments")
                + " WHERE active=1 AND type=? AND (expires_at=-1 OR expires_at>?) ORDER BY created_at DESC LIMIT ? OFFSET ?";
        try (Connection c = pool.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, type.name());
            // Uses the current clock instead of a caller-supplied time, so expired rows drop out
            // even while still flagged active.
            ps.setLong(2, System.currentTimeMillis());
            // Offset paging: limit 10 with offset 20 returns the third page of ten.
            ps.setInt(3, limit);
            ps.setInt(4, offset);
            return readAll(ps);
        }
    }

    /** Every punishment in the ledger, active or not, newest first. */
    public List<Punishment> listRecent(int limit, int offset) throws SQLException {
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT * FROM " + t("punishments")
                     + " ORDER BY created_at DESC LIMIT ? OFFSET ?")) {
            ps.setInt(1, limit);
            ps.setInt(2, offset);
            return readAll(ps);
        }
    }

    // ───── warnings ─────

    public int countActiveWarns(UUID uuid, long since) throws SQLException {
        // since is inclusive, and expires_at is not checked, so a warning counts as long as it is
        // active and recent enough.
        String sql = "SELECT COUNT(*) FROM " + t("punishments")
                + " WHERE type='WARN' AND active=1 AND uuid=? AND created_at>=?";
        try (Connection c = pool.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, since);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
        }
    }

    // ───── alts ─────

    /** Up to 25 accounts that have shared an address with this one, most connected first. */
    public List<Alt> altsOf(UUID uuid) throws SQLException {
        // h1 holds this account's addresses and h2 every other account seen on the same addresses.
        // COUNT(DISTINCT h2.ip) is how many addresses they share, and MAX(last_seen) is the latest
        // time the other account used one of them. If A used ip1 and ip2 and B used ip1, ip2 and
        // ip3, then B scores 2. The join on players drops accounts with no players row.
        String sql = "SELECT p.name, COUNT(DISTINCT h2.ip) AS shared_ips, MAX(h2.last_seen) AS last_seen"
                + " FROM " + t("ip_history") + " h1"
                + " JOIN " + t("ip_history") + " h2 ON h1.ip = h2.ip AND h2.uuid <> h1.uuid"
                + " JOIN " + t("players") + " p ON p.uuid = h2.uuid"
                + " WHERE h1.uuid = ?"
                + " GROUP BY h2.uuid, p.name"
                + " ORDER BY shared_ips DESC, last_seen DESC LIMIT 25";
        try (Connection c = pool.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            List<Alt> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(new Alt(rs.getString(1), rs.getInt(2), rs.getLong(3)));
            }
            return out;
        }
    }

    /** Up to 25 addresses an account has used, most recently seen first. */
    public List<IpRecord> ipsOf(UUID uuid) throws SQLException {
        // Each row is one (uuid, ip) pair, so an address appears at most once per account.
        try (Connection c = pool.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT ip, first_seen, last_seen, logins FROM "
                     + t("ip_history") + " WHERE uuid=? ORDER BY last_seen DESC LIMIT 25")) {
            ps.setString(1, uuid.toString());
            List<IpRecord> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(new IpRecord(rs.getString(1), rs.getLong(2), rs.getLong(3), rs.getInt(4)));
            }
            return out;
        }
    }

    /** One row of an alt lookup — another account and how much they have in common. */
    public record Alt(String name, int sharedIps, long lastSeen) {}

    /** One address an account has logged in from. */
    public record IpRecord(String ip, long firstSeen, long lastSeen, int logins) {}

    /** Resolves a name to the UUID we last saw wearing it. Null if we've never seen them. */
    public StoredPlayer lookup(String name) throws SQLException {
        // Several UUIDs can carry the same name, so the most recently seen one wins; rows from
        // rememberName have last_seen 0 and lose to any real login.
        try (Connection c = pool.getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT uuid, name, ip FROM " + t("players") + " WHERE LOWER(name)=LOWER(?) ORDER BY last_seen DESC LIMIT 1")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                // UUID.fromString throws if the stored uuid text is malformed.
                return new StoredPlayer(UUID.fromString(rs.getString("uuid")), rs.getString("name"), rs.getString("ip"));
            }
        }
    }

    /** The name and last seen address for a UUID. Null if we've never seen them. */
    public StoredPlayer lookupUuid(UUID uuid) throws SQLException {
        try (Connection c = pool.getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT uuid, name, ip FROM " + t("players") + " WHERE uuid=?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // The UUID comes from the argument rather than the column, since the primary key
                // guarantees they are equal.
                return rs.next() ? new StoredPlayer(uuid, rs.getString("name"), rs.getString("ip")) : null;
            }
        }
    }

    // ───── statistics ─────

    /** Number of active, unexpired punishments of one type. */
    public int countActive(PunishmentType type, long now) throws SQLException {
        // Uses the same active, type and expiry filter as listActive, but takes the time from the
        // caller.
        try (Connection c = pool.getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT COUNT(*) FROM " + t("punishments") + " WHERE active=1 AND type=? AND (expires_at=-1 OR expires_at>?)")) {
            ps.setString(1, type.name());
            ps.setLong(2, now);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
        }
    }

    /** A known player row: who this name currently is, and where they were last seen from. */
    public record StoredPlayer(UUID uuid, String name, String ip) {}

    /** Everything a player record knows, plus how many addresses it has used. */
    public record PlayerInfo(UUID uuid, String name, long firstSeen, long lastSeen, int ipCount) {}

    /** The full record for one name, or null if we've never seen them. */
    public PlayerInfo playerInfo(String name) throws SQLException {
        // The correlated subquery counts ip_history rows for the player, and because (uuid, ip) is
        // the key, that equals the number of distinct addresses used.
        String sql = "SELECT p.uuid, p.name, p.first_seen, p.last_seen,"
                + " (SELECT COUNT(*) FROM " + t("ip_history") + " h WHERE h.uuid = p.uuid) AS ips"
                + " FROM " + t("players") + " p WHERE LOWER(p.name)=LOWER(?) ORDER BY p.last_seen DESC LIMIT 1";
        try (Connection c = pool.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new PlayerInfo(UUID.fromString(rs.getString(1)), rs.getString(2),
                        rs.getLong(3), rs.getLong(4), rs.getInt(5));
            }
        }
    }

    // ───── plumbing ─────

    private List<Punishment> readAll(PreparedStatement ps) throws SQLException {
        List<Punishment> out = new ArrayList<>();
        // Executes the already-bound statement and maps every row, so callers must set all
        // parameters first.
        try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(read(rs)); }
        return out;
    }

    /**
     * Reads columns by name, so it works for any SELECT that includes every punishments column, as
     * SELECT * does.
     */
    private Punishment read(ResultSet rs) throws SQLException {
        String uuidStr = rs.getString("uuid");
        String opStr = rs.getString("operator_uuid");
        Punishment p = new Punishment(
                PunishmentType.valueOf(rs.getString("type")),
                uuidStr == null ? null : UUID.fromString(uuidStr),
                rs.getString("name"),
                rs.getString("ip"),
                rs.getString("reason"),
                opStr == null ? null : UUID.fromString(opStr),
                rs.getString("operator_name"),
                rs.getLong("created_at"),
                rs.getLong("expires_at"),
                rs.getInt("silent") == 1,
                rs.getString("server"));
        p.setId(rs.getLong("id"));
        // Set after construction because the constructor call above takes no active flag.
        p.setActive(rs.getInt("active") == 1);
        String removedBy = rs.getString("removed_by");
        // Removal details are restored only when removed_name is set, the same test insert uses to
        // decide whether removed_at is written; if removed_at is NULL, getLong returns 0.
        if (rs.getString("removed_name") != null) {
            p.restoreRemoval(removedBy == null ? null : UUID.fromString(removedBy),
                    rs.getString("removed_name"), rs.getLong("removed_at"), rs.getString("removed_reason"));
        }
        return p;
    }

    /**
     * The caller owns the returned connection and must close it to give it back to the pool.
     */
    public Connection connection() throws SQLException { return pool.getConnection(); }

    /**
     * Exposes the prefixed name so that outside SQL addresses the same tables as this class.
     */
    public String table(String name) { return t(name); }

    /**
     * Engines word key violations differently, so the message is scanned for any of three words;
     * other failures count as real errors.
     */
    private static boolean isDuplicate(SQLException e) {
        String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
        return m.contains("unique") || m.contains("duplicate") || m.contains("primary key");
    }

    /**
     * Returns s unchanged when it fits, and otherwise its first max UTF-16 chars; null stays null.
     */
    private static String clip(String s, int max) {
        return s == null ? null : (s.length() <= max ? s : s.substring(0, max));
    }

    @Override
    public void close() {
        // After this, the pool rejects new borrows, so every query method fails with an
        // SQLException.
        pool.close();
    }
}
