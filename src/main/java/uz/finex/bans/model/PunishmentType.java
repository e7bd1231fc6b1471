package uz.finex.bans.model;

/** Kinds of punishment; the names are stored in the database. */
public enum PunishmentType {
    /**
     * Renaming a constant strands the rows already stored under the old name.
     */
    BAN, IPBAN, MUTE, KICK, WARN;

    /** True for the types that stay in force over time; a kick is over once it happened. */
    public boolean isPersistent() {
        return this != KICK;
    }

    /** True for the types that refuse a login. */
    public boolean blocksLogin() {
        return this == BAN || this == IPBAN;
    }
}
