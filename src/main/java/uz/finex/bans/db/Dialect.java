package uz.finex.bans.db;

import java.util.Locale;

/** The JDBC dialect in use: DDL differences and the driver class. */
public enum Dialect {
    SQLITE, MYSQL, MARIADB, H2;

    /**
     * Null, blank or unrecognised values fall back to SQLITE, so a misspelled type silently
     * selects the file database.
     */
    public static Dialect parse(String s) {
        return switch (s == null ? "" : s.trim().toLowerCase(Locale.ROOT)) {
            case "mysql" -> MYSQL;
            case "mariadb" -> MARIADB;
            case "h2" -> H2;
            default -> SQLITE;
        };
    }

    /** True for the embedded, file-backed engines. */
    public boolean isFile() {
        return this == SQLITE || this == H2;
    }

    /** Auto-incrementing integer primary key column definition. */
    public String idColumn() {
        return this == SQLITE ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGINT AUTO_INCREMENT PRIMARY KEY";
    }

    public String varchar(int len) {
        // SQLite ignores declared lengths, so every string column becomes TEXT there.
        return this == SQLITE ? "TEXT" : "VARCHAR(" + len + ")";
    }

    public String driverClass() {
        return switch (this) {
            // MySQL is served by the MariaDB driver as well.
            case MYSQL, MARIADB -> "org.mariadb.jdbc.Driver";
            case H2 -> "org.h2.Driver";
            default -> "org.sqlite.JDBC";
        };
    }
}
